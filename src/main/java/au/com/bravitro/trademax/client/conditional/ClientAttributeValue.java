/*
 * Converts a protocol attribute entry into an immutable object holding a key name and boolean,
 * decimal, string and timestamp values. Each field is stored only when its has-flag is set and is
 * otherwise null, so callers can test which kinds the message carried. Decimal and date wire types
 * are decoded by DataTypeUtils during construction, so getters return plain Java types.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCAttributeValue;
import com.dionglobal.trademax.mdp.protocol.DTBDecimal;
import com.dionglobal.trademax.mdp.protocol.DTDate;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.Date;

public class ClientAttributeValue {
   private final String attributeKeyName;
   private final Boolean booleanValue;
   private final BigDecimal numberValue;
   private final String stringValue;
   private final Date timestampValue;

   public ClientAttributeValue(TCAttributeValue data) {
      this.attributeKeyName = this.mapString(data.hasAttributeKeyName(), data.getAttributeKeyName());
      this.booleanValue = this.mapBoolean(data.hasBooleanValue(), data.getBooleanValue());
      this.numberValue = this.mapBigDecimal(data.hasNumberValue(), data.getNumberValue());
      this.stringValue = this.mapString(data.hasStringValue(), data.getStringValue());
      this.timestampValue = this.mapDate(data.hasTimestampValue(), data.getTimestampValue());
   }

   /**
    * Decoding runs only when the flag is set, so DataTypeUtils is never called for an absent date.
    */
   private Date mapDate(boolean hasData, DTDate data) {
      return hasData?DataTypeUtils.decodeDate(data):null;
   }

   private BigDecimal mapBigDecimal(boolean hasData, DTBDecimal data) {
      return hasData?DataTypeUtils.decodeBigDecimal(data):null;
   }

   /**
    * Boxes the value so an absent flag reads as null rather than false.
    */
   private Boolean mapBoolean(boolean hasData, boolean data) {
      return hasData?Boolean.valueOf(data):null;
   }

   private String mapString(boolean hasValue, String value) {
      return hasValue?value:null;
   }

   public String getAttributeKeyName() {
      return this.attributeKeyName;
   }

   public Boolean getBooleanValue() {
      return this.booleanValue;
   }

   public BigDecimal getNumberValue() {
      return this.numberValue;
   }

   public String getStringValue() {
      return this.stringValue;
   }

   public Date getTimestampValue() {
      return this.timestampValue;
   }
}
