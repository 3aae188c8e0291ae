package au.com.bravitro.trademax.client.config.data;

import au.com.bravitro.trademax.client.config.ConfigBase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for NodeConfig complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="NodeConfig">
 *   &lt;complexContent>
 *     &lt;extension base="{}ConfigBase">
 *       &lt;sequence>
 *         &lt;element name="NodeChildren" type="{}NodeChildren" minOccurs="0"/>
 *         &lt;element name="WidgetContext" type="{}WidgetContextConfig" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="nodeType" type="{}NodeType" />
 *       &lt;attribute name="widgetType" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="splitDirection" type="{}NodeSplitDirection" />
 *       &lt;attribute name="dividerPosition" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       &lt;attribute name="active" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NodeConfig", propOrder = {
  "nodeChildren",
  "widgetContext"
})
public class NodeConfig extends ConfigBase
{

  // Optional, and null for a node without children. NodeConfig and NodeChildren recurse into each
  // other, so code walking the tree must stop on null here.
  @XmlElement(name = "NodeChildren")
  protected NodeChildren nodeChildren;
  // Optional, and null when the node has no WidgetContext element.
  @XmlElement(name = "WidgetContext")
  protected WidgetContextConfig widgetContext;
  // Only the two element fields are listed in propOrder, not the attributes. The attribute name is
  // the field name, for example nodeType="SPLIT".
  @XmlAttribute
  protected NodeType nodeType;
  // This is a free string, not an enum, so any value is accepted on unmarshal and no allowed list
  // is checked here.
  @XmlAttribute
  protected String widgetType;
  // Written as the constant name, VERTICAL or HORIZONTAL, and null when the attribute is absent.
  @XmlAttribute
  protected NodeSplitDirection splitDirection;
  // Read as xs:double. An absent attribute gives null, so unboxing needs a null check, and no
  // range is enforced here.
  @XmlAttribute
  protected Double dividerPosition;
  // Null when absent, so treat null separately from false before unboxing.
  @XmlAttribute
  protected Boolean active;

  /**
   * Gets the value of the nodeChildren property.
   * 
   * @return possible object is {@link NodeChildren }
   * 
   */
  public NodeChildren getNodeChildren()
  {
    return nodeChildren;
  }

  /**
   * Sets the value of the nodeChildren property.
   * 
   * @param value
   *          allowed object is {@link NodeChildren }
   * 
   */
  public void setNodeChildren(NodeChildren value)
  {
    this.nodeChildren = value;
  }

  /**
   * Gets the value of the widgetContext property.
   * 
   * @return possible object is {@link WidgetContextConfig }
   * 
   */
  public WidgetContextConfig getWidgetContext()
  {
    return widgetContext;
  }

  /**
   * Sets the value of the widgetContext property.
   * 
   * @param value
   *          allowed object is {@link WidgetContextConfig }
   * 
   */
  public void setWidgetContext(WidgetContextConfig value)
  {
    this.widgetContext = value;
  }

  /**
   * Gets the value of the nodeType property.
   * 
   * @return possible object is {@link NodeType }
   * 
   */
  public NodeType getNodeType()
  {
    return nodeType;
  }

  /**
   * Sets the value of the nodeType property.
   * 
   * @param value
   *          allowed object is {@link NodeType }
   * 
   */
  public void setNodeType(NodeType value)
  {
    this.nodeType = value;
  }

  /**
   * Gets the value of the widgetType property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getWidgetType()
  {
    return widgetType;
  }

  /**
   * Sets the value of the widgetType property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setWidgetType(String value)
  {
    this.widgetType = value;
  }

  /**
   * Gets the value of the splitDirection property.
   * 
   * @return possible object is {@link NodeSplitDirection }
   * 
   */
  public NodeSplitDirection getSplitDirection()
  {
    return splitDirection;
  }

  /**
   * Sets the value of the splitDirection property.
   * 
   * @param value
   *          allowed object is {@link NodeSplitDirection }
   * 
   */
  public void setSplitDirection(NodeSplitDirection value)
  {
    this.splitDirection = value;
  }

  /**
   * Gets the value of the dividerPosition property.
   * 
   * @return possible object is {@link Double }
   * 
   */
  public Double getDividerPosition()
  {
    return dividerPosition;
  }

  /**
   * Sets the value of the dividerPosition property.
   * 
   * @param value
   *          allowed object is {@link Double }
   * 
   */
  public void setDividerPosition(Double value)
  {
    this.dividerPosition = value;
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

}
