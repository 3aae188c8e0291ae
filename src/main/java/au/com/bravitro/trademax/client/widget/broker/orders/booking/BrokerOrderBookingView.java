/*
 * Builds the bookings table for the booking-details dialog from its FXML. Each column is bound to
 * one property of a booking proxy row, and the date, units and price columns get formatting cell
 * factories. The presenter fills the table's items. The view only renders them and passes the
 * close action back to the presenter.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.booking;

import au.com.bravitro.trademax.client.domain.broker.BrokerOrderBookingProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.IntegerCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Date;

import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class BrokerOrderBookingView extends AbstractFXView<BrokerOrderBookingPresenter> {

    public BrokerOrderBookingView() {
        // The UI is created and bound first because initTableView dereferences the @FXML fields.
        // Nothing in this class assigns those fields, so calling initTableView before the binding
        // would find them unset.
        initWidget(FXBinder.createAndBindUi(this));

        initTableView();
    }

    /**
     * Package-private so that the presenter, in the same package, can clear and refill its items
     * directly.
     */
    @FXML
    TableView<BrokerOrderBookingProxy> ordersBookingTableView;

    @FXML
    TableColumn<BrokerOrderBookingProxy, Date> dateColumn;

    @FXML
    TableColumn<BrokerOrderBookingProxy, BigDecimal> priceColumn;

    @FXML
    TableColumn<BrokerOrderBookingProxy, String> contractColumn;

    @FXML
    TableColumn<BrokerOrderBookingProxy, String> forCondColumn;

    @FXML
    TableColumn<BrokerOrderBookingProxy, String> basisOfQuotColumn;

    @FXML
    TableColumn<BrokerOrderBookingProxy, String> userColumn;

    @FXML
    TableColumn<BrokerOrderBookingProxy, Integer> orderOriginalUnitsColumn;

    @FXML
    Button closeButton;

    private void initTableView() {

        ordersBookingTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // Each value factory maps a row's proxy to one of its properties. Because it returns the
        // observable property rather than a plain value, the cell can follow the proxy when that
        // property changes.
        dateColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderBookingProxy, Date>() {

            @Override
            protected ObservableValue<Date> getObservableValue(final BrokerOrderBookingProxy value) {
                return value.bookingDateProperty();
            }

        });

        contractColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderBookingProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(final BrokerOrderBookingProxy value) {
                return value.contractProperty();
            }

        });

        forCondColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderBookingProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(final BrokerOrderBookingProxy value) {
                return value.fORCondProperty();
            }

        });

        userColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderBookingProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(final BrokerOrderBookingProxy value) {
                return value.userIDProperty();
            }

        });

        basisOfQuotColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderBookingProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(final BrokerOrderBookingProxy value) {
                return value.BOQProperty();
            }

        });

        // The units property is an ObservableIntegerValue rather than an ObservableValue of
        // Integer. This column therefore uses IntegerCellValueFactory, which takes that type,
        // while the other columns use ObservableValueFactory.
        orderOriginalUnitsColumn.setCellValueFactory(new IntegerCellValueFactory<BrokerOrderBookingProxy>() {

            @Override
            protected ObservableIntegerValue getObservableValue(final BrokerOrderBookingProxy value) {
                return value.unitsProperty();
            }

        });

        priceColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderBookingProxy,BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final BrokerOrderBookingProxy value) {
                return value.priceProperty();
            }

        });

        // The value factories above decide what each cell holds. These cell factories decide how
        // it is shown: dates through DateCellFactory and units through IntegerCellFactory.
        dateColumn.setCellFactory(new DateCellFactory());
        orderOriginalUnitsColumn.setCellFactory(new IntegerCellFactory());
        // getCurrencyInstance uses the JVM's default locale when the view is built. A price of
        // 1234.5 shows as $1,234.50 under an Australian locale and in a different form under other
        // locales.
        priceColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));

        ordersBookingTableView.setEditable(true);
    }



    /**
     * Handler reached from the FXML. It holds no closing logic of its own and leaves dismissal to
     * the presenter.
     */
    @FXML
    public void onClose() {
        getPresenter().onClose();
    }

}
