/*
 * Renders an order's market-specific order type in a two-line table cell: the first line shows the
 * current type and the second shows what it becomes once a pending change is applied. When the
 * order is routed to INSTINET, its strategy suffix is added in parentheses. An "aggressive" style
 * class marks each line whose passive flag is explicitly false. The TableView cell and the nested
 * Tree variant for TreeTableView use the same logic, and both call the shared static
 * updateAggressiveStyle helper.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.orders.ClientOrderTypeUtils;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.support.cell.MultiLineCellWidget;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

public class ClientOrderTypeCellFactory<S> implements Callback<TableColumn<S, ClientOrderTypeCellFactory.ExchangeMarketAndOrderType>, TableCell<S, ClientOrderTypeCellFactory.ExchangeMarketAndOrderType>> {

    /**
     * Immutable row value the cells read. A null pending field means nothing is pending for that
     * attribute. The passive flags are tri-state, and only an explicit FALSE counts as aggressive.
     */
    public static class ExchangeMarketAndOrderType {

        private final ExchangeMarket exchangeMarket;
        private final ExchangeMarket pendingExchangeMarket;
        private final ClientOrderType orderType;
        private final ClientOrderType pendingOrderType;
        private final Boolean passive;
        private final Boolean pendingPassive;
        private final OrderDestinationTypeProxy destination;
        private final StrategyTypeProxy strategy;

        public ExchangeMarketAndOrderType(ExchangeMarket exchangeMarket, ExchangeMarket pendingExchangeMarket, ClientOrderType orderType, ClientOrderType pendingOrderType, Boolean passive,
                Boolean pendingPassive, OrderDestinationTypeProxy destination, StrategyTypeProxy strategy) {

            this.exchangeMarket = exchangeMarket;
            this.pendingExchangeMarket = pendingExchangeMarket;
            this.orderType = orderType;
            this.pendingOrderType = pendingOrderType;
            this.passive = passive;
            this.pendingPassive = pendingPassive;
            this.destination = destination;
            this.strategy = strategy;
        }

        public ExchangeMarket getExchangeMarket() {

            return exchangeMarket;
        }

        public ClientOrderType getOrderType() {

            return orderType;
        }

        public ExchangeMarket getPendingExchangeMarket() {

            return pendingExchangeMarket;
        }

        public ClientOrderType getPendingOrderType() {

            return pendingOrderType;
        }

        public Boolean getPassive() {

            return passive;
        }

        public Boolean getPendingPassive() {

            return pendingPassive;
        }

        public OrderDestinationTypeProxy getDestination() {

            return destination;
        }

        public StrategyTypeProxy getStrategy() {

            return strategy;
        }
    }

    @Override
    public TableCell<S, ExchangeMarketAndOrderType> call(TableColumn<S, ExchangeMarketAndOrderType> tableColumn) {

        return new TableCell<S, ExchangeMarketAndOrderType>() {

            // Each cell keeps one widget and reuses it for every row it shows. Style classes left
            // over from an earlier row therefore persist unless updateAggressiveStyle removes
            // them.
            private final MultiLineCellWidget multiLineCellWidget = new MultiLineCellWidget(Pos.TOP_LEFT);

            @Override
            protected void updateItem(ExchangeMarketAndOrderType value, boolean empty) {

                super.updateItem(value, empty);

                // JavaFX recycles cells, so an empty or null row must clear the graphic or it
                // would keep showing a previous row's widget.
                if (empty || (value == null)) {
                    setGraphic(null);
                } else {
                    // Unboxing a null Boolean would throw, so null is checked first and treated as
                    // not aggressive. For example, passive = null gives aggressive = false.
                    boolean aggressive = (value.getPassive() != null) && (value.getPassive() == false);
                    boolean pendingAggressive = (value.getPendingPassive() != null) && (value.getPendingPassive() == false);
                    boolean pendingExchangeMarket = value.getPendingExchangeMarket() != null;
                    boolean pendingOrderType = value.getPendingOrderType() != null;

                    multiLineCellWidget.setFirstLineText(getOrderTypeText(value.getExchangeMarket(), value.getOrderType(), value.getDestination(), value.getStrategy()));
                    // A pending passive flag is shown on the first line only when the order type
                    // itself is not changing. For example, passive = true, pendingPassive = false
                    // and pendingOrderType = null marks the first line aggressive. If a pending
                    // order type is present, the aggressiveness applies only to the second line.
                    updateAggressiveStyle(multiLineCellWidget.getFirstLineStyleClass(), aggressive || (!pendingOrderType && pendingAggressive));

                    String secondLine;

                    // Whichever of market and order type is not pending is taken from the current
                    // values. For example, a pending market with no pending type shows the new
                    // market combined with the current type.
                    if (pendingExchangeMarket || pendingOrderType) {
                        ExchangeMarket newExchangeMarket = pendingExchangeMarket ? value.getPendingExchangeMarket() : value.getExchangeMarket();
                        ClientOrderType newOrderType = pendingOrderType ? value.getPendingOrderType() : value.getOrderType();
                        secondLine = getOrderTypeText(newExchangeMarket, newOrderType, value.getDestination(), value.getStrategy());
                    } else {
                        secondLine = "";
                    }

                    // The second line's style follows pendingAggressive even when the second
                    // line's text is empty.
                    updateAggressiveStyle(multiLineCellWidget.getSecondLineStyleClass(), pendingAggressive);

                    multiLineCellWidget.setSecondLineText(secondLine);
                    setGraphic(multiLineCellWidget);
                }
            }

            // Builds the short order type text for the given market. For INSTINET it appends
            // "(suffix)" from the strategy, so strategy must be non-null whenever destination is
            // INSTINET.
            private String getOrderTypeText(ExchangeMarket exchangeMarket, ClientOrderType orderType, OrderDestinationTypeProxy destination, StrategyTypeProxy strategy) {

                StringBuilder orderTypeText = new StringBuilder(ClientOrderTypeUtils.getOrderTypeShortText(exchangeMarket, orderType));

                if (destination == OrderDestinationTypeProxy.INSTINET) {
                    orderTypeText.append('(').append(strategy.getOrderTypeSuffix()).append(')');
                }

                return orderTypeText.toString();
            }
        };
    }

    /**
     * Keeps at most one "aggressive" entry in the list. The contains check stops repeated renders
     * from stacking duplicates, and removal when false clears state left on a reused widget.
     */
    static void updateAggressiveStyle(ObservableList<String> styles, boolean aggressive) {

        if (aggressive) {
            if (!styles.contains("aggressive")) {
                styles.add("aggressive");
            }
        } else {
            styles.remove("aggressive");
        }
    }

    /**
     * Tree-table counterpart with rendering identical to the table cell above. Any change to one
     * copy of updateItem or getOrderTypeText must be mirrored in the other.
     */
    public static class Tree<S> implements Callback<TreeTableColumn<S, ExchangeMarketAndOrderType>, TreeTableCell<S, ExchangeMarketAndOrderType>> {

        @Override
        public TreeTableCell<S, ExchangeMarketAndOrderType> call(TreeTableColumn<S, ClientOrderTypeCellFactory.ExchangeMarketAndOrderType> tableColumn) {

            return new TreeTableCell<S, ExchangeMarketAndOrderType>() {

                private final MultiLineCellWidget multiLineCellWidget = new MultiLineCellWidget(Pos.TOP_LEFT);

                @Override
                protected void updateItem(ExchangeMarketAndOrderType value, boolean empty) {

                    super.updateItem(value, empty);

                    if (empty || (value == null)) {
                        setGraphic(null);
                    } else {
                        boolean aggressive = (value.getPassive() != null) && (value.getPassive() == false);
                        boolean pendingAggressive = (value.getPendingPassive() != null) && (value.getPendingPassive() == false);
                        boolean pendingExchangeMarket = value.getPendingExchangeMarket() != null;
                        boolean pendingOrderType = value.getPendingOrderType() != null;

                        multiLineCellWidget.setFirstLineText(getOrderTypeText(value.getExchangeMarket(), value.getOrderType(), value.getDestination(), value.getStrategy()));
                        // Same first-line rule as the table cell: pending aggressiveness moves to
                        // the first line only when no pending order type exists.
                        updateAggressiveStyle(multiLineCellWidget.getFirstLineStyleClass(), aggressive || (!pendingOrderType && pendingAggressive));

                        String secondLine;

                        // The second line appears only when market or order type is pending,
                        // falling back to current values for the part that is not pending.
                        if (pendingExchangeMarket || pendingOrderType) {
                            ExchangeMarket newExchangeMarket = pendingExchangeMarket ? value.getPendingExchangeMarket() : value.getExchangeMarket();
                            ClientOrderType newOrderType = pendingOrderType ? value.getPendingOrderType() : value.getOrderType();
                            secondLine = getOrderTypeText(newExchangeMarket, newOrderType, value.getDestination(), value.getStrategy());
                        } else {
                            secondLine = "";
                        }

                        updateAggressiveStyle(multiLineCellWidget.getSecondLineStyleClass(), pendingAggressive);

                        multiLineCellWidget.setSecondLineText(secondLine);
                        setGraphic(multiLineCellWidget);
                    }
                }

                private String getOrderTypeText(ExchangeMarket exchangeMarket, ClientOrderType orderType, OrderDestinationTypeProxy destination, StrategyTypeProxy strategy) {

                    StringBuilder orderTypeText = new StringBuilder(ClientOrderTypeUtils.getOrderTypeShortText(exchangeMarket, orderType));

                    if (destination == OrderDestinationTypeProxy.INSTINET) {
                        orderTypeText.append('(').append(strategy.getOrderTypeSuffix()).append(')');
                    }

                    return orderTypeText.toString();
                }
            };
        }
    }
}
