package au.com.bravitro.trademax.client.config.data;

import au.com.bravitro.trademax.client.config.ConfigBase;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for NodeChildren complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="NodeChildren">
 *   &lt;complexContent>
 *     &lt;extension base="{}ConfigBase">
 *       &lt;sequence>
 *         &lt;element name="NodeConfig" type="{}NodeConfig" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NodeChildren", propOrder = { "nodeConfigs" })
public class NodeChildren extends ConfigBase
{

  // Each child is written as a repeated NodeConfig element directly inside NodeChildren, with no
  // extra wrapper. NodeConfig may in turn hold a NodeChildren, so the two types nest to any depth.
  @XmlElement(name = "NodeConfig")
  protected List<NodeConfig> nodeConfigs;

  /**
   * Gets the value of the nodeConfigs property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the nodeConfigs property.
   * 
   * 
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getNodeConfigs().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link NodeConfig }
   * 
   * 
   */
  public List<NodeConfig> getNodeConfigs() {
    // This never returns null. An element with no children yields an empty list that can be filled
    // in place.
    if (nodeConfigs == null) {
      nodeConfigs = new ArrayList<NodeConfig>();
    }
    return this.nodeConfigs;
  }

}
