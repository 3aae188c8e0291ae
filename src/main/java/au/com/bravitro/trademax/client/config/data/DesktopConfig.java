package au.com.bravitro.trademax.client.config.data;

import au.com.bravitro.trademax.client.config.ConfigBase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DesktopConfig complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="DesktopConfig">
 *   &lt;complexContent>
 *     &lt;extension base="{}ConfigBase">
 *       &lt;sequence>
 *         &lt;element name="Root" type="{}NodeConfig"/>
 *       &lt;/sequence>
 *       &lt;attribute name="desktopName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="active" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="desktopType" type="{}DesktopType" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DesktopConfig", propOrder = { "root" })
@XmlRootElement(name = "DesktopConfig")
public class DesktopConfig extends ConfigBase
{

  // Root is the only child element, so propOrder lists just this field. A renamed field must also
  // be renamed in propOrder, or creating the JAXB context fails.
  @XmlElement(name = "Root", required = true)
  protected NodeConfig root;
  // With no name given, the XML attribute takes the field name, so renaming this field changes the
  // attribute that is read and written.
  @XmlAttribute
  protected String desktopName;
  // This is a wrapper type, so an absent attribute leaves null. Unboxing it without a check throws
  // NullPointerException.
  @XmlAttribute
  protected Boolean active;
  // Stored as the constant's name, for example desktopType="RISK".
  @XmlAttribute
  protected DesktopType desktopType;

  /**
   * Gets the value of the root property.
   * 
   * @return possible object is {@link NodeConfig }
   * 
   */
  public NodeConfig getRoot()
  {
    return root;
  }

  /**
   * Sets the value of the root property.
   * 
   * @param value
   *          allowed object is {@link NodeConfig }
   * 
   */
  public void setRoot(NodeConfig value)
  {
    this.root = value;
  }

  /**
   * Gets the value of the desktopName property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getDesktopName()
  {
    return desktopName;
  }

  /**
   * Sets the value of the desktopName property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setDesktopName(String value)
  {
    this.desktopName = value;
  }

  /**
   * Gets the value of the active property.
   * 
   * @return possible object is {@link Boolean }
   * 
   */
  public Boolean getActive()
  {
    return active;
  }

  /**
   * Sets the value of the active property.
   * 
   * @param value
   *          allowed object is {@link Boolean }
   * 
   */
  public void setActive(Boolean value)
  {
    this.active = value;
  }

  /**
   * Gets the value of the desktopType property.
   * 
   * @return possible object is {@link DesktopType }
   * 
   */
  public DesktopType getDesktopType()
  {
    return desktopType;
  }

  /**
   * Sets the value of the desktopType property.
   * 
   * @param value
   *          allowed object is {@link DesktopType }
   * 
   */
  public void setDesktopType(DesktopType value)
  {
    this.desktopType = value;
  }

}
