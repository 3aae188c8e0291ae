package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * Render the {@link StrategyTypeProxy} column using the display name.
 *
 * @param <S> the type of the TableView generic type
 */
public class StrategyTypeCellFactory<S> implements Callback<TableColumn<S, StrategyTypeProxy>, TableCell<S, StrategyTypeProxy>> {

    @Override
    public TableCell<S, StrategyTypeProxy> call(TableColumn<S, StrategyTypeProxy> tableColumn) {
        return new AbstractTableCell<S, StrategyTypeProxy>() {
            @Override
            protected void updateItemNotEmpty(@Nonnull StrategyTypeProxy value) {
                // The value is marked @Nonnull here, so getDisplayName is called with no null
                // check.
                setText(value.getDisplayName());
            }
        };
    }
}
