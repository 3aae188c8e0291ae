/*
 * Keeps exactly one of three ticker style classes on the node according to the sign of a
 * BigDecimal value: positive, negative, or neutral for zero or null.
 */
package au.com.bravitro.trademax.client.ticker.support;

import au.com.bravitro.trademax.client.support.bind.StyleManager;

import java.math.BigDecimal;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.Node;

public class TickerPriceStyleManager extends StyleManager<BigDecimal>
{
   public TickerPriceStyleManager(Node targetNode, ObservableValue<BigDecimal> observableValue)
   {
      super(targetNode, observableValue);
   }

   @Override
   protected void processStylesForChange(ObservableList<String> styleClass, BigDecimal oldValue, BigDecimal newValue)
   {
      // Removing all three first means the node never carries two sign classes at once; oldValue
      // is not consulted, so the result depends only on newValue.
      styleClass.removeAll("tickerNeutralNumber", "tickerPositiveNumber", "tickerNegativeNumber");

      // Null is treated like zero, and since signum ignores scale, a value such as 0.00 also
      // reaches the final neutral branch.
      if (newValue == null)
      {
         styleClass.add("tickerNeutralNumber");
      }
      else if (newValue.signum() > 0)
      {
         styleClass.add("tickerPositiveNumber");
      }
      else if (newValue.signum() < 0)
      {
         styleClass.add("tickerNegativeNumber");
      }
      else
      {
         styleClass.add("tickerNeutralNumber");
      }
   }
}
