/*
 * Builds the contract-notes table for the contracts dialog from FXML. It maps each column to one
 * property of a contract-note proxy and formats dates, units and money amounts through cell
 * factories. The presenter supplies the rows. The view renders them and forwards the close action
 * to the presenter.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.contract;

import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class BrokerOrderContractView extends AbstractFXView<BrokerOrderContractPresenter> {

    public BrokerOrderContractView() {
        // Binding must come before initTableView, because that method dereferences the @FXML
        // fields and nothing in this class assigns them.
        initWidget(FXBinder.createAndBindUi(this));
        initTableView();
    }

    /**
     * Left package-private so that the presenter can replace the table's items directly.
     */
    @FXML
    TableView<BrokerCnoteProxy> brokerOrderContractView;

    /**
     * Each declaration names two columns. Every one of these fields is matched by name to the FXML
     * and used in initTableView.
     */
    @FXML
    TableColumn<BrokerCnoteProxy, Date> settlementDateColumn,contractDateColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, BigDecimal> avgPriceColumn,chargesColumn,nettConsideration;

    @FXML
    TableColumn<BrokerCnoteProxy, String> statusColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, Integer> unitsColumn;

    @FXML
    Button closeButton;

    private void initTableView() {

        brokerOrderContractView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());


        contractDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(final BrokerCnoteProxy value) {
                return value.cnoteDateProperty();
            }
        });

        settlementDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(final BrokerCnoteProxy value) {
                return value.setttlementDateProperty();
            }
        });

        statusColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerCnoteProxy value) {
                return value.statusProperty();
            }
        });

        // Units use the generic ObservableValueFactory with an Integer value, because this proxy's
        // unitsProperty is read as an ObservableValue of Integer. The booking view instead adapts
        // an ObservableIntegerValue.
        unitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(final BrokerCnoteProxy value) {
                return value.unitsProperty();
            }
        });

        avgPriceColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final BrokerCnoteProxy value) {
                return value.unitPriceProperty();
            }
        });

        chargesColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final BrokerCnoteProxy value) {
                return value.chargesProperty();
            }
        });

        nettConsideration.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final BrokerCnoteProxy value) {
                return value.netValueProperty();
            }
        });

        // The two date columns each get their own DateCellFactory instance instead of sharing one.
        contractDateColumn.setCellFactory(new DateCellFactory());

        settlementDateColumn.setCellFactory(new DateCellFactory());

        unitsColumn.setCellFactory(new IntegerCellFactory());

        // The three money columns each get a separate currency formatter, based on the JVM's
        // default locale when the view is built. For example, charges of 19.95 show as $19.95
        // under an Australian locale.
        avgPriceColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));

        chargesColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));

        nettConsideration.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));

    }


    /**
     * FXML close handler. It delegates to the presenter, which dismisses the dialog.
     */
    @FXML
    public void onClose() {
        getPresenter().onClose();
    }

}
