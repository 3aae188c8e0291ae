/*
 * A table of settlement accounts, one row per SummitSettlementDetailsProxy, in three kinds of
 * column. Five text columns show the row's string properties directly. The two default flag
 * columns wrap the row property in a YesNoBooleanBinding and render it with cells from
 * ReadOnlyCheckBoxCellFactory. The two balance columns carry the BigDecimal property as the cell
 * value, and a BigDecimalCellFactory with the dollar currency format turns it into text. Setup
 * order matters: the FXML is bound first so the column fields exist, the factories are then
 * attached, and the resize policy is set last.
 */
package au.com.bravitro.trademax.client.summit.account;

import au.com.bravitro.trademax.client.domain.summit.SummitSettlementDetailsProxy;
import au.com.bravitro.trademax.client.support.bind.YesNoBooleanBinding;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ReadOnlyCheckBoxCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class SummitSettlementDetailsTable extends
        MyTableView<SummitSettlementDetailsProxy> {

    @FXML
    private TableColumn<SummitSettlementDetailsProxy, String> bankingInstitution;

    @FXML
    private TableColumn<SummitSettlementDetailsProxy, String> accountName;

    @FXML
    private TableColumn<SummitSettlementDetailsProxy, String> bsb;

    @FXML
    private TableColumn<SummitSettlementDetailsProxy, String> accountNumber;

    @FXML
    private TableColumn<SummitSettlementDetailsProxy, Boolean> defaultBuy;

    @FXML
    private TableColumn<SummitSettlementDetailsProxy, Boolean> defaultSell;

    @FXML
    private TableColumn<SummitSettlementDetailsProxy, String> description;

    @FXML
    private TableColumn<SummitSettlementDetailsProxy, BigDecimal> ledgerBalance;

    @FXML
    private TableColumn<SummitSettlementDetailsProxy, BigDecimal> availableBalance;

    public SummitSettlementDetailsTable() {
        FXBinder.bindRootUi(this);
        configureColumns();
        // Raw cast so the shared resize policy fits setColumnResizePolicy's generic parameter.
        setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
    }

    private void configureColumns() {
        bankingInstitution
                .setCellValueFactory(new ObservableValueFactory<SummitSettlementDetailsProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            final SummitSettlementDetailsProxy value) {
                        return value.bankingInstitutionProperty();
                    }
                });

        accountName
                .setCellValueFactory(new ObservableValueFactory<SummitSettlementDetailsProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            final SummitSettlementDetailsProxy value) {
                        return value.accountNameProperty();
                    }
                });

        bsb.setCellValueFactory(new ObservableValueFactory<SummitSettlementDetailsProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(
                    final SummitSettlementDetailsProxy value) {
                // BSB is held as a String, so any leading zero in the value is kept as given.
                return value.bsbProperty();
            }
        });

        accountNumber
                .setCellValueFactory(new ObservableValueFactory<SummitSettlementDetailsProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            final SummitSettlementDetailsProxy value) {
                        return value.accountNumberProperty();
                    }
                });

        defaultBuy
                .setCellValueFactory(new ObservableValueFactory<SummitSettlementDetailsProxy, Boolean>() {

                    @Override
                    protected ObservableValue<Boolean> getObservableValue(
                            final SummitSettlementDetailsProxy value) {
                        // A new binding is built around the row's defaultBuy property each time
                        // this is called for a cell. The raw cast is what lets it be returned as
                        // ObservableValue<Boolean> whatever type the binding declares.
                        return (ObservableValue) new YesNoBooleanBinding(value.defaultBuyProperty());
                    }
                });
        // Replaces the default text cell with the cells this factory builds. The raw cast bridges
        // the factory's generic type to this column's.
        defaultBuy.setCellFactory((Callback) new ReadOnlyCheckBoxCellFactory());

        defaultSell
                .setCellValueFactory(new ObservableValueFactory<SummitSettlementDetailsProxy, Boolean>() {

                    @Override
                    protected ObservableValue<Boolean> getObservableValue(
                            final SummitSettlementDetailsProxy value) {
                        // Same pattern as defaultBuy, but wrapping the defaultSell property.
                        return (ObservableValue) new YesNoBooleanBinding(value.defaultSellProperty());
                    }
                });
        // Given a separate factory instance from defaultBuy, built the same way.
        defaultSell
                .setCellFactory((Callback) new ReadOnlyCheckBoxCellFactory());

        description
                .setCellValueFactory(new ObservableValueFactory<SummitSettlementDetailsProxy, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(
                            final SummitSettlementDetailsProxy value) {
                        return value.descriptionProperty();
                    }
                });

        ledgerBalance
                .setCellValueFactory(new ObservableValueFactory<SummitSettlementDetailsProxy, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(
                            final SummitSettlementDetailsProxy value) {
                        // The cell value stays a BigDecimal and formatting is left to the cell
                        // factory. Sorting therefore compares numbers, not text: 100.00 sorts
                        // above 20.00, whereas as strings "100.00" would come before "20.00".
                        return value.ledgerBalanceProperty();
                    }
                });
        // Only display text comes from DOLLAR_CURRENCY_FORMAT. The underlying value and sort order
        // are unchanged.
        ledgerBalance
                .setCellFactory(new BigDecimalCellFactory<SummitSettlementDetailsProxy>(
                        Formats.DOLLAR_CURRENCY_FORMAT));

        availableBalance
                .setCellValueFactory(new ObservableValueFactory<SummitSettlementDetailsProxy, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(
                            final SummitSettlementDetailsProxy value) {
                        return value.availableBalanceProperty();
                    }
                });
        // Uses the same format as ledgerBalance, so the two balances read alike.
        availableBalance
                .setCellFactory(new BigDecimalCellFactory<SummitSettlementDetailsProxy>(
                        Formats.DOLLAR_CURRENCY_FORMAT));
    }

}
