/*
 * Table cell factory that shows an instrument's security code, or a structured layout for
 * multi-leg combinations. An instrument with more than one leg gets a graphic. If its security
 * code is non-empty, a header of the code plus the ASX display name comes first. Below it sit two
 * side-by-side columns, one per possible combination side, listing each leg's resulting side,
 * ratio and security code. Legs are sorted by security-and-exchange code so both columns list them
 * in the same order.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentLeg;
import au.com.bravitro.trademax.client.marketdata.data.Side;

import com.google.common.base.Strings;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class CombinationLegsCellFactory<T> implements Callback<TableColumn<T, Instrument>, TableCell<T, Instrument>> {

    private static final String BUY_CELL_STYLE_CLASS = "buyCellText";
    private static final String SELL_CELL_STYLE_CLASS = "sellCellText";

    private static class Cell<T> extends TableCell<T, Instrument> {

        /**
         * Shared by all cells. It formats ratios without decimals and with grouping for the
         * default locale.
         */
        private static final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
        /**
         * Orders legs by security-and-exchange code. Reference equality short-circuits, but both
         * codes must be non-null or compareTo throws.
         */
        private static final Comparator<InstrumentLeg> legComparator = (o1, o2) -> {
            if (o1 == o2) {
                return 0;
            }

            String sc1 = o1.getSecurityAndExchangeCode();
            String sc2 = o2.getSecurityAndExchangeCode();
            return sc1.compareTo(sc2);
        };

        public Cell() {

            // Every cell this factory creates carries this style class, so stylesheets can target
            // the column.
            getStyleClass().add("OrderLegsCell");
        }

        @Override
        protected void updateItem(Instrument instrument, boolean empty) {

            super.updateItem(instrument, empty);
            // Text, graphic and tooltip are all reset on each branch because a recycled cell may
            // still hold any of them from another row.
            if (empty || (instrument == null)) {
                setText(null);
                setGraphic(null);
                setTooltip(null);
            } else {

                List<InstrumentLeg> legs = instrument.getLegs();
                // Only combinations with two or more legs get the graphic. One leg, or none, falls
                // back to plain security code text.
                if (legs.size() > 1) {
                    setText(null);
                    setGraphic(buildMultiLeg(instrument));
                    setTooltip(null);
                } else {
                    setText(instrument.getSecurityCode());
                    setGraphic(null);
                    setTooltip(null);
                }
            }
        }

        private Node buildMultiLeg(Instrument instrument) {

            // Sorts a copy so that the instrument's own leg list is never reordered.
            List<InstrumentLeg> sortedLegs = new ArrayList<>(instrument.getLegs());
            Collections.sort(sortedLegs, legComparator);

            VBox vbox = new VBox();
            String combinationSecurityCode = instrument.getSecurityCode();
            if (!Strings.isNullOrEmpty(combinationSecurityCode)) {
                HBox headerRow = new HBox(2.0);
                headerRow.getStyleClass().add("multi-leg-row");
                // The header always appends the ASX display name, whatever exchange the legs are
                // on. For example, code "ABC" becomes "ABC." followed by that name.
                headerRow.getChildren().add(new Label(new StringBuilder(combinationSecurityCode).append(".").append(Exchange.ASX.getDisplayName()).toString()));
                vbox.getChildren().add(headerRow);
            }

            HBox sides = new HBox(2.0);
            // Builds one column per combination side. Each column shows which side each leg takes
            // if the whole combination is bought or sold.
            for (Side sideIf : Arrays.asList(Side.BUY, Side.SELL)) {
                VBox v = new VBox();
                v.getChildren().add(new Label(new StringBuilder("Legs If ").append(sideIf.name()).toString()));
                for (InstrumentLeg instrumentLeg : sortedLegs) {
                    HBox row = new HBox(2.0);
                    row.getStyleClass().add("multi-leg-row");

                    Side legSide = null;
                    switch (sideIf) {
                        case BUY:
                            legSide = instrumentLeg.getSideIfBuy();
                            break;
                        case SELL:
                            legSide = instrumentLeg.getSideIfSell();
                            break;
                    }

                    Label side = new Label();
                    // A leg with no side for this column gets an empty, unstyled label, which
                    // keeps the row's columns aligned.
                    if (legSide != null) {
                        switch (legSide) {
                            case BUY:
                                side.setText("BUY");
                                side.getStyleClass().add(BUY_CELL_STYLE_CLASS);
                                break;
                            case SELL:
                                side.setText("SELL");
                                side.getStyleClass().add(SELL_CELL_STYLE_CLASS);

                                break;
                        }
                    }

                    // Ratio is formatted as an integer for the default locale. For example, 1500
                    // shows as "1,500" under English locales.
                    Label ratio = new Label(integerFormat.format(instrumentLeg.getRatio()));
                    Label securityCode = new Label(instrumentLeg.getSecurityAndExchangeCode());
                    row.getChildren().addAll(side, ratio, securityCode);
                    v.getChildren().add(row);
                }
                sides.getChildren().add(v);
            }

            vbox.getChildren().add(sides);

            return vbox;
        }
    }

    @Override
    public TableCell<T, Instrument> call(TableColumn<T, Instrument> orderSetTableColumn) {

        // Returns a new cell on every call because each cell holds its own rendering state.
        return new Cell<T>();
    }
}
