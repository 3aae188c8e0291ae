/*
 * Row model for the allocations table, pairing one order allocation with the brokerage of one
 * order leg and the settings that apply to it. Allocation-level values (account, advice, price,
 * units, placer) come from the allocation only for leg 0. Other legs get null or new empty
 * properties instead. Brokerage properties always delegate to the leg brokerage bean, and the
 * brokerage estimate is a property owned by this row.
 */
package au.com.bravitro.trademax.client.widget.allocations;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderAllocationBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageValueTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderPadBrokerageScaleTypeProxy;

import java.math.BigDecimal;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AllocationAndLegBrokerage
{
   private final OrderAllocationBeanProxy allocation;
   private final OrderPadBrokerageScaleTypeProxy scaleType;
   /**
    * Wraps the given code so table columns can bind to it; it is not linked back to the
    * allocation.
    */
   private final ObjectProperty<String> securityCodeProperty;
   /**
    * Zero marks the row that exposes the allocation's own values.
    */
   private final int legNumber;
   private final OrderLegBrokerageBeanProxy legBrokerage;
   /**
    * Starts as null and is filled in by whoever computes the estimate; nothing in this class
    * derives it.
    */
   private final ObjectProperty<BigDecimal> brokerageEstimate;
   private final boolean supportsScale;
   private final boolean supportsPercentage;
   private final String defaultBrokerageCode;

   public AllocationAndLegBrokerage(OrderAllocationBeanProxy allocation, String securityCode, int legNumber,
         OrderPadBrokerageScaleTypeProxy scaleType, OrderLegBrokerageBeanProxy legBrokerage, boolean supportsScale,
         boolean supportsPercentage, String defaultBrokerageCode)
   {
      this.allocation = allocation;
      this.scaleType = scaleType;
      this.supportsScale = supportsScale;
      this.supportsPercentage = supportsPercentage;
      this.defaultBrokerageCode = defaultBrokerageCode;
      securityCodeProperty = new SimpleObjectProperty<String>(securityCode);
      this.legNumber = legNumber;
      this.legBrokerage = legBrokerage;
      this.brokerageEstimate = new SimpleObjectProperty<BigDecimal>(null);
   }

   public OrderPadBrokerageScaleTypeProxy getScaleType()
   {
      return scaleType;
   }

   public OrderLegBrokerageBeanProxy getLegBrokerage()
   {
      return legBrokerage;
   }

   public OrderAllocationBeanProxy getAllocation()
   {
      return allocation;
   }

   public boolean supportsScale()
   {
      return supportsScale;
   }

   public boolean supportsPercentage()
   {
      return supportsPercentage;
   }

   public String getDefaultBrokerageCode()
   {
      return defaultBrokerageCode;
   }

   /**
    * Returns null for any leg other than 0, so callers and cells must handle a null property.
    */
   public ObjectProperty<AccountProxy> accountProperty()
   {
      return legNumber == 0 ? allocation.accountProperty() : null;
   }

   public ObjectProperty<String> securityCodeProperty()
   {
      return securityCodeProperty;
   }

   public ObjectProperty<AdviceBeanProxy> adviceProperty()
   {
      return legNumber == 0 ? allocation.adviceProperty() : null;
   }

   public ObjectProperty<BigDecimal> priceProperty()
   {
      // For legs other than 0, each call returns a new empty property, so a value set on it is not
      // stored and is not seen by the next call.
      return legNumber == 0 ? allocation.priceProperty() : new SimpleObjectProperty<BigDecimal>();
   }

   public ObjectProperty<BigDecimal> unitsProperty()
   {
      return legNumber == 0 ? allocation.unitsProperty() : new SimpleObjectProperty<BigDecimal>();
   }

   /**
    * Same split as price: the allocation's placer for leg 0, and a new empty property for any
    * other leg.
    */
   public StringProperty placerProperty()
   {
      return legNumber == 0 ? allocation.placerProperty() : new SimpleStringProperty();
   }

   /**
    * Brokerage fields come from the leg bean for every leg, including leg 0.
    */
   public BooleanProperty priceAveragedProperty()
   {
      return legBrokerage.priceAveragedProperty();
   }

   public StringProperty brokerageCodeProperty()
   {
      return legBrokerage.brokerageCodeProperty();
   }

   public ObjectProperty<BigDecimal> brokerageValueProperty()
   {
      return legBrokerage.brokerageValueProperty();
   }

   public ObjectProperty<BrokerageValueTypeProxy> brokerageValueTypeProperty()
   {
      return legBrokerage.brokerageValueTypeProperty();
   }

   public int getLegNumber()
   {
      return legNumber;
   }

   public ObjectProperty<BigDecimal> brokerageEstimateProperty()
   {
      return brokerageEstimate;
   }
}
