/*
 * Copies the organisation and branch codes out of a protocol branch identifier into an immutable
 * object. Any code whose has-flag is false is stored as null instead of its getter's value.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCBranchId;

public class ClientBranchId {
   private final String organisationCode;
   private final String branchCode;

   public ClientBranchId(TCBranchId data) {
      this.organisationCode = this.mapString(data.hasOrganisationCode(), data.getOrganisationCode());
      this.branchCode = this.mapString(data.hasBranchCode(), data.getBranchCode());
   }

   public String getOrganisationCode() {
      return this.organisationCode;
   }

   public String getBranchCode() {
      return this.branchCode;
   }

   private String mapString(boolean hasValue, String value) {
      return hasValue?value:null;
   }
}
