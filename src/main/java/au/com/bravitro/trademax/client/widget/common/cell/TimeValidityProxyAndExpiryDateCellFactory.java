/*
 * Shows an order's time validity together with its expiry date as one string. The cell hands each
 * Value's type and date to format. That method maps the proxy type onto Order.TimeValidityType by
 * constant name and leaves the wording to Order.TimeValidityType.asValidityString. An unmapped or
 * null type is passed on as null.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import java.util.Date;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * Renders the time validity together with its expiry date.
 *
 * @param <T> the type of the TableView generic type
 */
public class TimeValidityProxyAndExpiryDateCellFactory<T> implements Callback<TableColumn<T,TimeValidityProxyAndExpiryDateCellFactory.Value>, TableCell<T, TimeValidityProxyAndExpiryDateCellFactory.Value>> {

    /**
     * Holds the type and the date as one item, so a single column can carry both.
     */
    public static class Value {

        private TimeValidityTypeProxy timeValidityTypeProxy;
        private Date expiryDate;

        public Value(final TimeValidityTypeProxy timeValidityTypeProxy, final Date expiryDate) {
            this.timeValidityTypeProxy = timeValidityTypeProxy;
            this.expiryDate = expiryDate;
        }

        public TimeValidityTypeProxy getTimeValidityTypeProxy() {
            return timeValidityTypeProxy;
        }

        public Date getExpiryDate() {
            return  expiryDate;
        }
    }

    @Override
    public TableCell<T, Value> call(TableColumn<T, Value> tableColumn) {
        return new AbstractTableCell<T, Value>() {
            @Override
            protected void updateItemNotEmpty(@Nonnull Value value) {
                setText(format(value.getTimeValidityTypeProxy(), value.getExpiryDate()));
            }
        };
    }

    public static String format(final TimeValidityTypeProxy timeValidityTypeProxy, final Date expiryDate) {
        // The result may be null, and asValidityString receives it together with the date
        // unchanged.
        final Order.TimeValidityType timeValidityType = toOrderTimeValidity(timeValidityTypeProxy);
        return Order.TimeValidityType.asValidityString(timeValidityType, expiryDate);
    }

    private static Order.TimeValidityType toOrderTimeValidity(final TimeValidityTypeProxy timeValidityTypeProxy) {
        if (timeValidityTypeProxy == null) {
            return null;
        }

        // Proxy constants are matched to order constants by identical name.
        try {
            return Order.TimeValidityType.valueOf(timeValidityTypeProxy.name());
        } catch (IllegalArgumentException ex) {
            // ignore - nothing to do at this point.
        }
        // Reached when no order constant has the proxy's name, since valueOf throws
        // IllegalArgumentException and the catch swallows it.
        return null;
    }
}
