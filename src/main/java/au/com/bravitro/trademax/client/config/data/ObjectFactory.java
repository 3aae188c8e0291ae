package au.com.bravitro.trademax.client.config.data;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the data package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

  /**
   * Create an instance of {@link NodeConfig }
   */
  public NodeConfig createNodeConfig()
  {
    // JAXB finds this class through XmlRegistry when a context is built for the package. Each
    // method returns a new instance with every field null and every list unset.
    return new NodeConfig();
  }

  /**
   * Create an instance of {@link InstrumentCode }
   */
  public InstrumentCode createInstrumentCode()
  {
    return new InstrumentCode();
  }

  /**
   * Create an instance of {@link WindowConfig }
   */
  public WindowConfig createWindowConfig()
  {
    return new WindowConfig();
  }

  /**
   * Create an instance of {@link DesktopConfig }
   */
  public DesktopConfig createDesktopConfig()
  {
    return new DesktopConfig();
  }

  /**
   * Create an instance of {@link AppConfig }
   */
  public AppConfig createAppConfig()
  {
    // AppConfig, DesktopConfig and WindowConfig carry XmlRootElement and can be document roots.
    // The other types here only appear nested inside them.
    return new AppConfig();
  }

  /**
   * Create an instance of {@link NodeChildren }
   */
  public NodeChildren createNodeChildren()
  {
    return new NodeChildren();
  }

  /**
   * Create an instance of {@link WidgetContextConfig }
   */
  public WidgetContextConfig createWidgetContextConfig()
  {
    return new WidgetContextConfig();
  }

}
