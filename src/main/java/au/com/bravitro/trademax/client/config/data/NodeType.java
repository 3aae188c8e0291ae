package au.com.bravitro.trademax.client.config.data;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for NodeType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="NodeType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="WIDGET"/>
 *     &lt;enumeration value="SPLIT"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "NodeType")
@XmlEnum
public enum NodeType
{

  WIDGET,
  SPLIT;

  /**
   * The XML attribute text equals the constant name, so WIDGET and SPLIT cannot be renamed without
   * changing saved files.
   */
  public String value()
  {
    return name();
  }

  /**
   * valueOf throws on unknown text or on null.
   */
  public static NodeType fromValue(String v)
  {
    return valueOf(v);
  }

}
