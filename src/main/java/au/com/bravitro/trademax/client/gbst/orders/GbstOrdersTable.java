/*
 * Defines a JavaFX table of GBST equity orders whose columns are declared in FXML and set up in
 * code. The constructor binds the FXML root onto this instance. It then calls configureColumns,
 * which gives each column a cell value factory reading an observable property of the order proxy.
 * Some columns also get a cell factory that formats how the value is displayed.
 */
package au.com.bravitro.trademax.client.gbst.orders;

import au.com.bravitro.trademax.client.domain.gbst.GbstEquityOrderProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.common.cell.SideTypeCellFactory;

import java.math.BigDecimal;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Row type is GbstEquityOrderProxy; GbstOrdersWidget holds a field of this type and fills its
 * items after each search.
 */
public class GbstOrdersTable extends MyTableView<GbstEquityOrderProxy> {

    @FXML
    private TableColumn<GbstEquityOrderProxy, String> orderIdColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, String> securityCodeColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, String> securityDescriptionColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, String> exchangeCodeColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, Date> orderDateColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, String> statusColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, SideTypeProxy> sideColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, BigDecimal> priceColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, BigDecimal> quantityColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, BigDecimal> filledColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, String> givenByColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, String> takenByColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, String> referenceColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, String> srnColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, BigDecimal> considerationColumn;
    @FXML
    private TableColumn<GbstEquityOrderProxy, String> orderTypeColumn;

    public GbstOrdersTable() {
        // Must run before configureColumns: the @FXML column fields are injected here, and calling
        // setCellValueFactory on them before that would throw a NullPointerException.
        FXBinder.bindRootUi(this);
        configureColumns();
    }

    private void configureColumns() {
        // Each value factory is given a property accessor such as exchangeCodeProperty rather than
        // a plain getter, so the cell observes the proxy's own property. Columns that get no
        // setCellFactory call keep TableColumn's default cell, which shows the value's toString
        // text.
        exchangeCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::exchangeCodeProperty));
        givenByColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::givenByProperty));
        orderIdColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::orderIdProperty));
        orderTypeColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::orderTypeProperty));
        referenceColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::referenceProperty));
        securityCodeColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::securityCodeProperty));
        securityDescriptionColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::securityDescriptionProperty));
        srnColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::srnProperty));
        statusColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::statusProperty));
        takenByColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::takenByProperty));
        sideColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::sideProperty));
        sideColumn.setCellFactory(new SideTypeCellFactory<>());

        orderDateColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::orderDateProperty));
        // The raw Callback cast skips the generic type check when DateCellFactory is assigned to
        // this Date-typed column.
        orderDateColumn.setCellFactory((Callback) new DateCellFactory());

        considerationColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::considerationProperty));
        // Money columns (consideration here, price below) use DOLLAR_CURRENCY_FORMAT. The unit
        // columns, filled and quantity, use UNITS_FORMAT and also pass "long-short" as an extra
        // argument.
        considerationColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

        filledColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::filledProperty));
        filledColumn.setCellFactory(new BigDecimalCellFactory(Formats.UNITS_FORMAT, "long-short"));

        priceColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::priceProperty));
        priceColumn.setCellFactory(new BigDecimalCellFactory(Formats.DOLLAR_CURRENCY_FORMAT));

        quantityColumn.setCellValueFactory(ObservableValueFactory.create(GbstEquityOrderProxy::quantityProperty));
        quantityColumn.setCellFactory(new BigDecimalCellFactory(Formats.UNITS_FORMAT, "long-short"));

    }
}
