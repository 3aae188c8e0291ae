package au.com.bravitro.trademax.client.config.data;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DesktopType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="DesktopType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="STANDARD"/>
 *     &lt;enumeration value="ACCOUNTS"/>
 *     &lt;enumeration value="RISK"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "DesktopType")
@XmlEnum
public enum DesktopType
{

  STANDARD,
  ACCOUNTS,
  RISK;

  /**
   * The XML text is the constant name, so renaming a constant breaks reading files saved with the
   * old name.
   */
  public String value()
  {
    return name();
  }

  /**
   * valueOf throws IllegalArgumentException for unknown text and NullPointerException for null.
   */
  public static DesktopType fromValue(String v)
  {
    return valueOf(v);
  }

}
