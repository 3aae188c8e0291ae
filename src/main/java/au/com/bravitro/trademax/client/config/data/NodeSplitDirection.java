package au.com.bravitro.trademax.client.config.data;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for NodeSplitDirection.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="NodeSplitDirection">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="VERTICAL"/>
 *     &lt;enumeration value="HORIZONTAL"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "NodeSplitDirection")
@XmlEnum
public enum NodeSplitDirection
{

  VERTICAL,
  HORIZONTAL;

  /**
   * Returns the constant name, which is also the XML text. Renaming a constant makes saved files
   * using the old name unreadable.
   */
  public String value()
  {
    return name();
  }

  /**
   * valueOf throws IllegalArgumentException on unknown text and NullPointerException on null.
   */
  public static NodeSplitDirection fromValue(String v)
  {
    return valueOf(v);
  }

}
