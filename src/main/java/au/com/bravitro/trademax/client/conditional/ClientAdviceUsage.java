/*
 * Wraps a protocol advice-usage message in an immutable value object. The constructor reads each
 * field through its has-flag and a mapping helper, so an absent field is stored as null. The
 * protocol advice type is converted to the nested enum, and getters return the stored values
 * unchanged.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCAdviceType;
import com.dionglobal.trademax.client.protocol.TCAdviseUsageData;

public class ClientAdviceUsage {
   private final Integer adviceCategoryId;
   private final AdviceType adviceType;
   private final String comments;

   public ClientAdviceUsage(TCAdviseUsageData data) {
      this.adviceType = this.mapAdviceType(data.hasAdviceType(), data.getAdviceType());
      this.comments = this.mapString(data.hasComments(), data.getComments());
      this.adviceCategoryId = this.mapInteger(data.hasAdviceCategoryId(), data.getAdviceCategoryId());
   }

   /**
    * An absent field returns null. Each listed protocol constant maps to the enum constant of the
    * same meaning, and any unlisted constant falls to UNKNOWN.
    */
   private AdviceType mapAdviceType(boolean hasValue, TCAdviceType value) {
      if(!hasValue) {
         return null;
      } else {
         switch(value) {
         case ADVICE_TYPE_UNKNOWN:
            return AdviceType.UNKNOWN;
         case ADVICE_TYPE_PERSONAL_ADVICE:
            return AdviceType.PERSONAL_ADVICE;
         case ADVICE_TYPE_GENERAL_ADVICE:
            return AdviceType.GENERAL_ADVICE;
         case ADVICE_TYPE_DISCLOSURE:
            return AdviceType.DISCLOSURE;
         default:
            return AdviceType.UNKNOWN;
         }
      }
   }

   public ClientAdviceUsage.AdviceType getAdviceType() {
      return this.adviceType;
   }

   public String getComments() {
      return this.comments;
   }

   public Integer getAdviceCategoryId() {
      return this.adviceCategoryId;
   }

   /**
    * Boxes the int only when it is present, so an absent category reads as null instead of the
    * getter's value.
    */
   private Integer mapInteger(boolean hasValue, int value) {
      return hasValue?Integer.valueOf(value):null;
   }

   private String mapString(boolean hasValue, String value) {
      return hasValue?value:null;
   }

   public static enum AdviceType {
      UNKNOWN,
      PERSONAL_ADVICE,
      GENERAL_ADVICE,
      DISCLOSURE;

      private AdviceType() {
      }
   }
}
