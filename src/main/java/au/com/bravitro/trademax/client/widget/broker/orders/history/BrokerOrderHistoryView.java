/*
 * Builds the order history table. The constructor binds the FXML controls into the annotated
 * fields and then configures the columns. Most columns get a cell value factory that maps a row's
 * BrokerOrderHistoryProxy to one of its observable properties. Dates, buy/sell, units and the
 * limit price also get custom cell factories for display. Rows come from the presenter, which sets
 * the table's items directly, and the close handler forwards to the presenter.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.history;

import au.com.bravitro.trademax.client.domain.broker.BrokerOrderHistoryProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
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
import javafx.util.Callback;

public class BrokerOrderHistoryView extends AbstractFXView<BrokerOrderHistoryPresenter> {

    /**
     * Package-private so the presenter in the same package can replace its items directly.
     */
    @FXML
    TableView<BrokerOrderHistoryProxy> ordersHistoryTableView;
    /**
     * Typed Date and shown through DateCellFactory. It is fed from the proxy's audit date-time
     * property.
     */
    @FXML
    TableColumn<BrokerOrderHistoryProxy, Date> auditDateColumn;
    /**
     * The audit time is held as a separate string, next to the date column.
     */
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> auditTimeColumn;
    /**
     * Integer columns use IntegerCellValueFactory, which takes an ObservableIntegerValue from the
     * proxy instead of an ObservableValue<Integer>.
     */
    @FXML
    TableColumn<BrokerOrderHistoryProxy, Integer> revisionColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> userColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> orderBuySellColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> orderTakerColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, Integer> orderOriginalUnitsColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, BigDecimal> orderLimitColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> priceTypeColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> orderBrokerageColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, Date> orderDateColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> orderTimeColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, Date> expiryDateColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> orderSettleTypeColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> orderFinSettleTypeColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, BigDecimal> orderConsiderationColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> portfolioColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> hinColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> adviceTypeColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> orderAdviceGivenColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> orderBasisOfAdviceColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> notesColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> gstTypeColumn;
    @FXML
    TableColumn<BrokerOrderHistoryProxy, String> orderGiverColumn;
    @FXML
    Button closeButton;

    public BrokerOrderHistoryView() {
        initWidget(FXBinder.createAndBindUi(this));
        initTableView();
    }

    private void initTableView() {
        // The raw Callback cast sidesteps generic type checking when the shared resize policy
        // instance is installed.
        ordersHistoryTableView.setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());

        // Each anonymous factory returns the row proxy's own property, not a snapshot of its
        // value. A later change to that property therefore updates the cell without the table
        // being reloaded.
        auditDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, Date>() {

            @Override
            protected ObservableValue<Date> getObservableValue(BrokerOrderHistoryProxy value) {
                // Fed from the combined date-time property. DateCellFactory, set further down,
                // controls how the value is shown.
                return value.auditDateTimeProperty();
            }
        });
        auditTimeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.auditTimeProperty();
            }
        });
        // The proxy exposes the revision number as an ObservableIntegerValue, hence the
        // integer-specific factory.
        revisionColumn.setCellValueFactory(new IntegerCellValueFactory<BrokerOrderHistoryProxy>() {
            @Override
            protected ObservableIntegerValue getObservableValue(BrokerOrderHistoryProxy value) {
                return value.orderRevNoProperty();
            }
        });
        userColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.userIDProperty();
            }
        });
        // The cell value is the buy/sell description text. BuySellCellFactory, installed later,
        // renders it.
        orderBuySellColumn
                .setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            BrokerOrderHistoryProxy value) {
                        return value.buySellDescrProperty();
                    }
                });

        // The order giver is a plain string column that keeps the default cell.
        orderGiverColumn
                .setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            BrokerOrderHistoryProxy value) {
                        return value.orderGiverProperty();
                    }
                });

        // Units come from the proxy as an ObservableIntegerValue and are displayed through
        // IntegerCellFactory, set below.
        orderOriginalUnitsColumn
                .setCellValueFactory(new IntegerCellValueFactory<BrokerOrderHistoryProxy>() {
                    @Override
                    protected ObservableIntegerValue getObservableValue(
                            BrokerOrderHistoryProxy value) {
                        return value.unitsProperty();
                    }
                });

        // The limit price stays a BigDecimal, so the currency formatter set below gets the exact
        // decimal value.
        orderLimitColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, BigDecimal>() {

            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.limitPriceProperty();
            }
        });

        priceTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.priceTypeProperty();
            }
        });

        // The brokerage column shows bkgeClassProperty as text.
        orderBrokerageColumn
                .setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(
                            BrokerOrderHistoryProxy value) {
                        return value.bkgeClassProperty();
                    }
                });

        // Order date, audit date and expiry date all use DateCellFactory, so the three display
        // dates the same way.
        orderDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, Date>() {

            @Override
            protected ObservableValue<Date> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.orderDateProperty();
            }
        });
        // Order time is a plain string, so it uses the default text cell.
        orderTimeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.orderTimeProperty();
            }
        });
        expiryDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, Date>() {

            @Override
            protected ObservableValue<Date> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.expiryDateProperty();
            }
        });

        // The settlement and financial settlement columns read two separate string properties; the
        // second reads finSettTypeProperty.
        orderSettleTypeColumn
                .setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            BrokerOrderHistoryProxy value) {
                        return value.settlementTypeProperty();
                    }
                });
        orderFinSettleTypeColumn
                .setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            BrokerOrderHistoryProxy value) {
                        return value.finSettTypeProperty();
                    }
                });

        // Reads portfIdProperty.
        portfolioColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.portfIdProperty();
            }
        });
        hinColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.hinProperty();
            }
        });
        adviceTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.adviceTypeProperty();
            }
        });
        orderAdviceGivenColumn
                .setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            BrokerOrderHistoryProxy value) {
                        return value.adviceGivenProperty();
                    }
                });
        orderBasisOfAdviceColumn
                .setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            BrokerOrderHistoryProxy value) {
                        return value.basisOfAdviceProperty();
                    }
                });
        // GST type, notes and order taker are string columns that keep JavaFX's default cells.
        gstTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.gstTypeProperty();
            }
        });
        notesColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.notesProperty();
            }
        });
        orderTakerColumn.setCellValueFactory(new ObservableValueFactory<BrokerOrderHistoryProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerOrderHistoryProxy value) {
                return value.orderTakerProperty();
            }
        });

        // Cell factories are installed after the value factories, and the raw casts bypass generic
        // checks on the factory types. A column not given a cell factory here keeps the default
        // cell, which shows the value's toString text, or nothing for null.
        orderDateColumn.setCellFactory((Callback) new DateCellFactory());
        auditDateColumn.setCellFactory((Callback) new DateCellFactory());
        expiryDateColumn.setCellFactory((Callback) new DateCellFactory());
        orderBuySellColumn.setCellFactory((Callback) new BuySellCellFactory());

        orderOriginalUnitsColumn.setCellFactory((Callback) new IntegerCellFactory());
        // The currency format uses the JVM's default locale, so the symbol and decimal places
        // depend on where the client runs. For example, 12.5 would format as $12.50 under an
        // Australian locale.
        orderLimitColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat
                .getCurrencyInstance()));

        // In JavaFX a cell accepts edits only if its table and column are editable and its cell
        // supports editing. This flag alone therefore does not make any cell editable.
        ordersHistoryTableView.setEditable(true);
    }

    /**
     * Handler for the FXML close action. The dialog itself is dismissed in the presenter.
     */
    @FXML
    public void onClose() {
        getPresenter().onClose();
    }
}
