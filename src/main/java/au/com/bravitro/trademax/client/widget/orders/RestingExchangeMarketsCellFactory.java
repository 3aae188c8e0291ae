/*
 * Render a set of exchange markets as short text in a cell, one factory for table columns and the
 * nested Tree one for tree-table columns. Both build the text the same way, from ASX and CXA only.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.AbstractTreeTableCell;

import java.util.Set;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class RestingExchangeMarketsCellFactory<T> implements Callback<TableColumn<T, Set<ExchangeMarket>>, TableCell<T, Set<ExchangeMarket>>> {

    /**
     * Tree-table variant, used where the column belongs to a TreeTableView rather than a
     * TableView.
     */
    public static class Tree<T> implements Callback<TreeTableColumn<T, Set<ExchangeMarket>>, TreeTableCell<T, Set<ExchangeMarket>>> {

        @Override
        public TreeTableCell<T, Set<ExchangeMarket>> call(TreeTableColumn<T, Set<ExchangeMarket>> tSetTableColumn) {
            return new AbstractTreeTableCell<T, Set<ExchangeMarket>>() {
                @Override
                protected void updateItemNotEmpty(@Nonnull Set<ExchangeMarket> item) {
                    StringBuilder sb = new StringBuilder();
                    // ASX is written first and the comma goes in only when both markets are
                    // present: {CXA} gives "CXA", {ASX, CXA} gives "ASX,CXA", and an empty set or
                    // one holding other markets gives empty text.
                    if (item.contains(ExchangeMarket.ASX)) {
                        sb.append("ASX");
                    }
                    if (item.contains(ExchangeMarket.CXA)) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append("CXA");
                    }
                    setText(sb.toString());
                }
            };
        }
    }

    /**
     * Table variant; its text matches the Tree variant for the same set.
     */
    @Override
    public TableCell<T, Set<ExchangeMarket>> call(TableColumn<T, Set<ExchangeMarket>> tSetTableColumn) {
        return new AbstractTableCell<T, Set<ExchangeMarket>>() {
            @Override
            protected void updateItemNotEmpty(@Nonnull Set<ExchangeMarket> item) {
                StringBuilder sb = new StringBuilder();
                // Same ordering as the Tree variant: ASX, then a comma only if something precedes
                // CXA.
                if (item.contains(ExchangeMarket.ASX)) {
                    sb.append("ASX");
                }
                if (item.contains(ExchangeMarket.CXA)) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append("CXA");
                }
                setText(sb.toString());
            }
        };
    }
}
