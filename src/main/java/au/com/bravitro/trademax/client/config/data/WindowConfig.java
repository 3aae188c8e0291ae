package au.com.bravitro.trademax.client.config.data;

import au.com.bravitro.trademax.client.config.ConfigBase;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for WindowConfig complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="WindowConfig">
 *   &lt;complexContent>
 *     &lt;extension base="{}ConfigBase">
 *       &lt;sequence>
 *         &lt;element name="Desktop" type="{}DesktopConfig" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="originX" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       &lt;attribute name="originY" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       &lt;attribute name="width" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       &lt;attribute name="height" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       &lt;attribute name="tickerVisible" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="tickerPricesVisible" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="indexCode" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WindowConfig", propOrder = { "desktops" })
@XmlRootElement(name = "WindowConfig")
public class WindowConfig extends ConfigBase
{

  // Each desktop is written as a repeated Desktop element. required is not checked on unmarshal
  // without a schema, so a window may arrive with no desktops, and the getter then returns an
  // empty list.
  @XmlElement(name = "Desktop", required = true)
  protected List<DesktopConfig> desktops;
  // The four geometry attributes are Double wrappers named after their fields, for example
  // originX. Any one absent from the file stays null, and unboxing it throws NullPointerException.
  // No range or sign is checked here.
  @XmlAttribute
  protected Double originX;
  @XmlAttribute
  protected Double originY;
  @XmlAttribute
  protected Double width;
  @XmlAttribute
  protected Double height;
  // An absent attribute means null, which callers must tell apart from false. The same holds for
  // tickerPricesVisible.
  @XmlAttribute
  protected Boolean tickerVisible;
  @XmlAttribute
  protected Boolean tickerPricesVisible;
  // A free string attribute, and no format is checked here.
  @XmlAttribute
  protected String indexCode;

  /**
   * Gets the value of the desktops property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the desktops property.
   * 
   * 
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getDesktops().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link DesktopConfig }
   * 
   * 
   */
  public List<DesktopConfig> getDesktops() {
    // Lazy creation keeps this getter from returning null. The returned list is the live one, so
    // adding or removing entries changes what is marshalled.
    if (desktops == null) {
      desktops = new ArrayList<DesktopConfig>();
    }
    return this.desktops;
  }

  /**
   * Gets the value of the originX property.
   * 
   * @return possible object is {@link Double }
   * 
   */
  public Double getOriginX() {
    return originX;
  }

  /**
   * Sets the value of the originX property.
   * 
   * @param value
   *          allowed object is {@link Double }
   * 
   */
  public void setOriginX(Double value) {
    this.originX = value;
  }

  /**
   * Gets the value of the originY property.
   * 
   * @return possible object is {@link Double }
   * 
   */
  public Double getOriginY() {
    return originY;
  }

  /**
   * Sets the value of the originY property.
   * 
   * @param value
   *          allowed object is {@link Double }
   * 
   */
  public void setOriginY(Double value) {
    this.originY = value;
  }

  /**
   * Gets the value of the width property.
   * 
   * @return possible object is {@link Double }
   * 
   */
  public Double getWidth() {
    return width;
  }

  /**
   * Sets the value of the width property.
   * 
   * @param value
   *          allowed object is {@link Double }
   * 
   */
  public void setWidth(Double value) {
    this.width = value;
  }

  /**
   * Gets the value of the height property.
   * 
   * @return possible object is {@link Double }
   * 
   */
  public Double getHeight() {
    return height;
  }

  /**
   * Sets the value of the height property.
   * 
   * @param value
   *          allowed object is {@link Double }
   * 
   */
  public void setHeight(Double value) {
    this.height = value;
  }

  /**
   * Gets the value of the tickerVisible property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public Boolean getTickerVisible() {
    return tickerVisible;
  }

  /**
   * Sets the value of the tickerVisible property.
   * 
   * @param value
   *          allowed object is {@link Boolean }
   * 
   */
  public void setTickerVisible(Boolean value) {
    this.tickerVisible = value;
  }

  /**
   * Gets the value of the tickerPricesVisible property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public Boolean getTickerPricesVisible() {
    return tickerPricesVisible;
  }

  /**
   * Sets the value of the tickerPricesVisible property.
   * 
   * @param value
   *          allowed object is {@link Boolean }
   * 
   */
  public void setTickerPricesVisible(Boolean value) {
    this.tickerPricesVisible = value;
  }

  /**
   * Gets the value of the indexCode property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getIndexCode() {
    return indexCode;
  }

  /**
   * Sets the value of the indexCode property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setIndexCode(String value) {
    this.indexCode = value;
  }

}
