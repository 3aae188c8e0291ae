/*
 * Shows gross equity positions in a table widget whose footer sums the value column. The
 * constructor binds the FXML-declared columns, then sets each column's value source, formatting
 * and header alignment. It then makes the headers wrappable and adds the sum footer in the same
 * currency format as the value cells. Suspended flags render as yes or no, and units render as
 * integers.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.GrossEquityPositionProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.YesNoCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.TableViewFooterWidget;
import au.com.bravitro.trademax.client.support.table.TableViewHeaderUtil;

import java.math.BigDecimal;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class GrossEquityPositionsTable extends TableViewFooterWidget<GrossEquityPositionProxy> {

    @FXML private TableColumn<GrossEquityPositionProxy,String> securityCodeColumn;
    @FXML private TableColumn<GrossEquityPositionProxy,Boolean> suspendedColumn;
    @FXML private TableColumn<GrossEquityPositionProxy,Integer> unitsColumn;
    @FXML private TableColumn<GrossEquityPositionProxy,BigDecimal> valueColumn;

    public GrossEquityPositionsTable(){
        // The column fields are assigned nowhere in this class, so this call has to come before
        // initTableColumns, which uses them.
        FXBinder.bindRootUi( this );
        initTableColumns();
        TableViewHeaderUtil.makeAllColumnHeadersWrappable( getTableView() );
        // Uses the same format as the value cells, so the footer total reads like the rows above
        // it.
        addStandardSumFooter( valueColumn, Formats.RISK_CURRENCY_FORMAT );
    }

    private void initTableColumns () {
        // A local variable because only the value column uses it.
        BigDecimalCellFactory<GrossEquityPositionProxy> plainCurrencyCellFactory =
                new BigDecimalCellFactory<GrossEquityPositionProxy>( Formats.RISK_CURRENCY_FORMAT );

        securityCodeColumn.setCellValueFactory( new ObservableValueFactory<GrossEquityPositionProxy,String>() {
            @Override
            protected ObservableValue<String> getObservableValue ( GrossEquityPositionProxy value ) {
                // The raw casts here and on the suspended column's value and cell factories fit
                // the proxy's property types and the shared factories to the columns' declared
                // types.
                return (ObservableValue)value.securityCodeProperty();
            }
        });
        // The text column's header is aligned left; the numeric units and value headers are
        // aligned right.
        Styles.alignHeaderLeft( securityCodeColumn );

        suspendedColumn.setCellValueFactory( new ObservableValueFactory<GrossEquityPositionProxy,Boolean>() {
            @Override
            protected ObservableValue<Boolean> getObservableValue ( GrossEquityPositionProxy value ) {
                return (ObservableValue)value.suspendedProperty();
            }
        });
        suspendedColumn.setCellFactory( (Callback)new YesNoCellFactory() );

        unitsColumn.setCellValueFactory( new ObservableValueFactory<GrossEquityPositionProxy,Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue ( GrossEquityPositionProxy value ) {
                return value.unitsProperty();
            }
        });
        unitsColumn.setCellFactory( (Callback)new IntegerCellFactory() );
        Styles.alignHeaderRight( unitsColumn );

        valueColumn.setCellValueFactory( new ObservableValueFactory<GrossEquityPositionProxy,BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue ( GrossEquityPositionProxy value ) {
                return value.valueProperty();
            }
        });
        valueColumn.setCellFactory( plainCurrencyCellFactory );
        Styles.alignHeaderRight( valueColumn );
    }
}
