package au.com.bravitro.trademax.client.config.data;

import au.com.bravitro.trademax.client.config.ConfigBase;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InstrumentCode complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="InstrumentCode">
 *   &lt;complexContent>
 *     &lt;extension base="{}ConfigBase">
 *       &lt;sequence>
 *         &lt;element name="InstrumentId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="InstrumentCodeId" type="{http://www.w3.org/2001/XMLSchema}integer" minOccurs="0"/>
 *         &lt;element name="ExchangeMarket" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="CurrencyCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InstrumentCode", propOrder = {
  "instrumentId",
  "instrumentCodeId",
  "exchangeMarket",
  "currencyCode"
})
public class InstrumentCode extends ConfigBase
{

  // All four elements are optional, and any missing one stays null after unmarshalling. Null
  // fields are left out when marshalling, so they come back as absent rather than empty. This type
  // has no root element annotation, so it only appears nested.
  @XmlElement(name = "InstrumentId")
  protected String instrumentId;
  // BigInteger matches xs:integer, which has no size limit, so large ids parse without overflow.
  // Narrowing with intValue keeps only the low 32 bits.
  @XmlElement(name = "InstrumentCodeId")
  protected BigInteger instrumentCodeId;
  // propOrder fixes the written order as InstrumentId, InstrumentCodeId, ExchangeMarket,
  // CurrencyCode, whatever the field order in the class.
  @XmlElement(name = "ExchangeMarket")
  protected String exchangeMarket;
  @XmlElement(name = "CurrencyCode")
  protected String currencyCode;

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
   * Gets the value of the instrumentCodeId property.
   * 
   * @return possible object is {@link BigInteger }
   * 
   */
  public BigInteger getInstrumentCodeId()
  {
    return instrumentCodeId;
  }

  /**
   * Sets the value of the instrumentCodeId property.
   * 
   * @param value
   *          allowed object is {@link BigInteger }
   * 
   */
  public void setInstrumentCodeId(BigInteger value)
  {
    this.instrumentCodeId = value;
  }

  /**
   * Gets the value of the exchangeMarket property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getExchangeMarket()
  {
    return exchangeMarket;
  }

  /**
   * Sets the value of the exchangeMarket property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setExchangeMarket(String value)
  {
    this.exchangeMarket = value;
  }

  /**
   * Gets the value of the currencyCode property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getCurrencyCode()
  {
    return currencyCode;
  }

  /**
   * Sets the value of the currencyCode property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setCurrencyCode(String value)
  {
    this.currencyCode = value;
  }

}
