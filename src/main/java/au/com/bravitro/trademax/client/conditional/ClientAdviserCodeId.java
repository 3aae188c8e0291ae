/*
 * Copies the organisation and adviser codes out of a protocol adviser identifier into an immutable
 * object. Any code whose has-flag is false is stored as null rather than as the value its getter
 * returned.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCAdviserCodeId;

public class ClientAdviserCodeId {
   private final String organisationCode;
   private final String adviserCode;

   public ClientAdviserCodeId(TCAdviserCodeId data) {
      this.organisationCode = this.mapString(data.hasOrganisationCode(), data.getOrganisationCode());
      this.adviserCode = this.mapString(data.hasAdviserCode(), data.getAdviserCode());
   }

   public String getOrganisationCode() {
      return this.organisationCode;
   }

   public String getAdviserCode() {
      return this.adviserCode;
   }

   private String mapString(boolean hasValue, String value) {
      return hasValue?value:null;
   }
}
