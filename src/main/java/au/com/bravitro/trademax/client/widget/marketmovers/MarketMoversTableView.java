/*
 * Builds a read-only grid of market-mover rows. Each column pulls one observable property from a
 * MarketMoverData row through an ObservableValueFactory subclass, and most numeric columns pass
 * that value to a cell factory that formats it. Columns are created in one order but added in
 * another, so only the final addAll call decides what the user sees. The widget makes one instance
 * per list and supplies rows with setItems; this class only sets up columns and sizing.
 */
package au.com.bravitro.trademax.client.widget.marketmovers;

import au.com.bravitro.trademax.client.marketdata.data.MarketMoverData;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DollarCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewClean;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class MarketMoversTableView extends TableViewClean<MarketMoverData> {

    public MarketMoversTableView() {
        super(TableViewClean.CleanSide.VERTICAL);

        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        TableColumn<MarketMoverData, String> instrumentIdColumn = new TableColumn<>("Id");
        // The column observes the property returned here rather than a copied value, so a change
        // to a row's field updates its cell without the items list being replaced.
        instrumentIdColumn.setCellValueFactory(new ObservableValueFactory<MarketMoverData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MarketMoverData marketMoverData) {
                return marketMoverData.securityAndExchangeCodeProperty();
            }
        });
        // Equal min, max and pref widths pin the Id column at 70 pixels, so the resize policy can
        // neither stretch nor shrink it; every other column sets only a minimum.
        instrumentIdColumn.setMaxWidth(70);
        instrumentIdColumn.setMinWidth(70);
        instrumentIdColumn.setPrefWidth(70);
        Styles.alignHeaderLeft(instrumentIdColumn);

        TableColumn<MarketMoverData, String> instrumentDescriptionColumn = new TableColumn<>("Description");
        instrumentDescriptionColumn.setCellValueFactory(new ObservableValueFactory<MarketMoverData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(MarketMoverData marketMoverData) {
                return marketMoverData.instrumentDescriptionProperty();
            }
        });
        // Description has the largest minimum, 180, and no maximum, so it keeps the most room when
        // the table narrows.
        instrumentDescriptionColumn.setMinWidth(180);
        Styles.alignHeaderLeft(instrumentDescriptionColumn);

        TableColumn<MarketMoverData, BigDecimal> highColumn = new TableColumn<>("High");
        highColumn.setCellValueFactory(new ObservableValueFactory<MarketMoverData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MarketMoverData marketMoverData) {
                return marketMoverData.highProperty();
            }
        });
        // High, Low, Open, Close and Last all format through Formats.CURRENCY_FORMAT, so changing
        // that one format changes all five columns.
        highColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        highColumn.setMinWidth(50);
        Styles.alignHeaderRight(highColumn);

        TableColumn<MarketMoverData, BigDecimal> lowColumn = new TableColumn<>("Low");
        lowColumn.setCellValueFactory(new ObservableValueFactory<MarketMoverData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MarketMoverData marketMoverData) {
                return marketMoverData.lowProperty();
            }
        });
        lowColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        lowColumn.setMinWidth(50);
        Styles.alignHeaderRight(lowColumn);

        TableColumn<MarketMoverData, BigDecimal> openColumn = new TableColumn<>("Open");
        openColumn.setCellValueFactory(new ObservableValueFactory<MarketMoverData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MarketMoverData marketMoverData) {
                return marketMoverData.openProperty();
            }
        });
        openColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        openColumn.setMinWidth(50);
        Styles.alignHeaderRight(openColumn);

        TableColumn<MarketMoverData, BigDecimal> closeColumn = new TableColumn<>("Close");
        closeColumn.setCellValueFactory(new ObservableValueFactory<MarketMoverData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MarketMoverData marketMoverData) {
                return marketMoverData.closeProperty();
            }
        });
        closeColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        closeColumn.setMinWidth(50);
        Styles.alignHeaderRight(closeColumn);

        TableColumn<MarketMoverData, BigDecimal> chgColumn = new TableColumn<>("Chg");
        chgColumn.setCellValueFactory(new ObservableValueFactory<MarketMoverData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MarketMoverData marketMoverData) {
                return marketMoverData.pointsChangeProperty();
            }
        });
        // Points change uses the default-locale number format from NumberFormat.getNumberInstance
        // rather than the currency format of the price columns.
        chgColumn.setCellFactory(new ColoredBigDecimalCellFactory(NumberFormat.getNumberInstance(), null));
        chgColumn.setMinWidth(40);
        Styles.alignHeaderRight(chgColumn);

        TableColumn<MarketMoverData, BigDecimal> pctChgColumn = new TableColumn<>("% Chg");
        pctChgColumn.setCellValueFactory(new ObservableValueFactory<MarketMoverData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MarketMoverData marketMoverData) {
                return marketMoverData.percentageChangeProperty();
            }
        });
        // Quoting the percent sign makes it literal text, so DecimalFormat does not multiply by
        // 100 and the value is shown as already a percentage: 1.234 becomes 1.23% and -0.5 becomes
        // -0.50%, with the #0 part forcing at least one integer digit.
        pctChgColumn.setCellFactory(new ColoredBigDecimalCellFactory(new DecimalFormat("#0.00'%'"), null));
        pctChgColumn.setMinWidth(55);
        Styles.alignHeaderRight(pctChgColumn);

        TableColumn<MarketMoverData, BigDecimal> lastPriceColumn = new TableColumn<>("Last");
        lastPriceColumn.setCellValueFactory(new ObservableValueFactory<MarketMoverData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MarketMoverData marketMoverData) {
                return marketMoverData.lastProperty();
            }
        });
        lastPriceColumn.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        lastPriceColumn.setMinWidth(50);
        Styles.alignHeaderRight(lastPriceColumn);

        TableColumn<MarketMoverData, Long> volumeAmountColumn = new TableColumn<>("Volume");
        volumeAmountColumn.setCellValueFactory(new ObservableValueFactory<MarketMoverData, Long>() {
            @Override
            protected ObservableValue<Long> getObservableValue(MarketMoverData marketMoverData) {
                // The Volume column shows turnoverProperty, a Long, while the Value column below
                // shows turnoverValueProperty.
                return marketMoverData.turnoverProperty();
            }
        });
        volumeAmountColumn.setCellFactory((Callback) new IntegerCellFactory());
        volumeAmountColumn.setMinWidth(75);
        Styles.alignHeaderRight(volumeAmountColumn);

        TableColumn<MarketMoverData, BigDecimal> dollarAmountColumn = new TableColumn<>("Value");
        dollarAmountColumn.setCellValueFactory(new ObservableValueFactory<MarketMoverData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(MarketMoverData marketMoverData) {
                return marketMoverData.turnoverValueProperty();
            }
        });
        dollarAmountColumn.setCellFactory(new DollarCellFactory());
        dollarAmountColumn.setMinWidth(75);
        Styles.alignHeaderRight(dollarAmountColumn);

        // Visible order is set here: Id and Description, then Last, Chg and % Chg, then Open,
        // High, Low and Close, then Volume and Value; a column built above appears only once it is
        // in this list.
        getColumns().addAll(instrumentIdColumn, instrumentDescriptionColumn,
                lastPriceColumn, chgColumn, pctChgColumn,
                openColumn, highColumn, lowColumn, closeColumn,
                volumeAmountColumn, dollarAmountColumn);

        // A minimum width of 0 and an unbounded maximum let the parent layout shrink the table
        // below its columns' total width or stretch it to fill any space.
        setMinWidth(0);
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    }
}
