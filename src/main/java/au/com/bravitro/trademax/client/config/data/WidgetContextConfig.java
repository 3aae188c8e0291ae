package au.com.bravitro.trademax.client.config.data;

import au.com.bravitro.trademax.client.config.ConfigBase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for WidgetContextConfig complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="WidgetContextConfig">
 *   &lt;complexContent>
 *     &lt;extension base="{}ConfigBase">
 *       &lt;sequence>
 *         &lt;element name="InstrumentId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="InstrumentCode" type="{}InstrumentCode" minOccurs="0"/>
 *         &lt;element name="URL" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Flags" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="UserData" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WidgetContextConfig", propOrder = {
  "instrumentId",
  "instrumentCode",
  "url",
  "name",
  "flags",
  "userData"
})
public class WidgetContextConfig extends ConfigBase
{

  // Every element is optional, so each getter may return null. propOrder fixes the written order
  // from InstrumentId first to UserData last, whatever the field order.
  @XmlElement(name = "InstrumentId")
  protected String instrumentId;
  // A nested InstrumentCode element. InstrumentCode has no root element annotation, so it is read
  // and written only inside an element like this one.
  @XmlElement(name = "InstrumentCode")
  protected InstrumentCode instrumentCode;
  // The XML element name URL is set explicitly, so the field name url does not affect the XML.
  @XmlElement(name = "URL")
  protected String url;
  @XmlElement(name = "Name")
  protected String name;
  // Flags and UserData are plain strings, and no format is parsed or checked here.
  @XmlElement(name = "Flags")
  protected String flags;
  @XmlElement(name = "UserData")
  protected String userData;

  /**
   * Gets the value of the instrumentId property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getInstrumentId()
  {
    return instrumentId;
  }

  /**
   * Sets the value of the instrumentId property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setInstrumentId(String value)
  {
    this.instrumentId = value;
  }

  /**
   * Gets the value of the instrumentCode property.
   * 
   * @return possible object is {@link InstrumentCode }
   * 
   */
  public InstrumentCode getInstrumentCode()
  {
    return instrumentCode;
  }

  /**
   * Sets the value of the instrumentCode property.
   * 
   * @param value
   *          allowed object is {@link InstrumentCode }
   * 
   */
  public void setInstrumentCode(InstrumentCode value)
  {
    this.instrumentCode = value;
  }

  /**
   * Gets the value of the url property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getURL()
  {
    // Accessor names do not matter to JAXB here, because field access maps the field rather than
    // getURL or setURL.
    return url;
  }

  /**
   * Sets the value of the url property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setURL(String value)
  {
    this.url = value;
  }

  /**
   * Gets the value of the name property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getName()
  {
    return name;
  }

  /**
   * Sets the value of the name property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setName(String value)
  {
    this.name = value;
  }

  /**
   * Gets the value of the flags property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getFlags()
  {
    return flags;
  }

  /**
   * Sets the value of the flags property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setFlags(String value)
  {
    this.flags = value;
  }

  /**
   * Gets the value of the userData property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getUserData()
  {
    return userData;
  }

  /**
   * Sets the value of the userData property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setUserData(String value)
  {
    this.userData = value;
  }

}
