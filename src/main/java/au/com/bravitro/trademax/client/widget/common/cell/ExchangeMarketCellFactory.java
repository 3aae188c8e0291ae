/*
 * Table cell factory that shows an exchange market's display name, except that AU is shown as
 * "BEST". Cell alignment is configurable and defaults to centre. A null alignment leaves the
 * cell's own default.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class ExchangeMarketCellFactory<S> implements Callback<TableColumn<S, ExchangeMarket>, TableCell<S, ExchangeMarket>> {

    private final Pos alignment;

    public ExchangeMarketCellFactory() {

        this(Pos.CENTER);
    }

    public ExchangeMarketCellFactory(Pos alignment) {

        this.alignment = alignment;
    }

    @Override
    public TableCell<S, ExchangeMarket> call(TableColumn<S, ExchangeMarket> tableColumn) {

        return new AbstractTableCell<S, ExchangeMarket>() {
            {
                if (alignment != null) {
                    setAlignment(alignment);
                }
            }

            @Override
            protected void updateItemNotEmpty(@Nonnull ExchangeMarket value) {

                // Only AU is rewritten. Every other market uses its own display name.
                setText((value != ExchangeMarket.AU) ? value.getDisplayName() : "BEST");
            }
        };
    }
}
