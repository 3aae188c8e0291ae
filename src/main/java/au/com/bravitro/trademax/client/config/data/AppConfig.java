package au.com.bravitro.trademax.client.config.data;

import au.com.bravitro.trademax.client.config.ConfigBase;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AppConfig complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="AppConfig">
 *   &lt;complexContent>
 *     &lt;extension base="{}ConfigBase">
 *       &lt;sequence>
 *         &lt;element name="Window" type="{}WindowConfig" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AppConfig", propOrder = { "windows" })
@XmlRootElement(name = "AppConfig")
public class AppConfig extends ConfigBase
{

  // Field access means JAXB reads and writes this field directly, not through getWindows. It can
  // stay null after unmarshalling. required only marks the element in a derived schema and is not
  // checked on unmarshal unless a schema is set.
  @XmlElement(name = "Window", required = true)
  protected List<WindowConfig> windows;

  /**
   * Gets the value of the windows property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the windows property.
   * 
   * 
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getWindows().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link WindowConfig }
   * 
   * 
   */
  public List<WindowConfig> getWindows()
  {
    // Lazy creation means callers never get null and can add straight into the returned list.
    if (windows == null)
    {
      windows = new ArrayList<WindowConfig>();
    }
    return this.windows;
  }

}
