/*
 * Shows an account's bank accounts in a thirteen-column table, each column reading one property of
 * the bank account proxy. The column's value type must match the property's type, or the anonymous
 * factory will not compile. Strings use default cells, the two balances a BigDecimal cell factory,
 * the three flags read-only check box cells and the update time a date cell. The constructor order
 * matters: FXML injection, column wiring, then the shared resize policy.
 */
package au.com.bravitro.trademax.client.widget.pims.crm.table;

import au.com.bravitro.trademax.client.domain.pims.PimsBankAccountProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.ReadOnlyCheckBoxCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class PimsBankAccountTable extends MyTableView<PimsBankAccountProxy> {

   /**
    * Column fields are set only by FXML injection, matched by field name to fx:id. Renaming a
    * field needs the same change in the FXML.
    */
   @FXML
   private TableColumn<PimsBankAccountProxy, String> institutionCodeColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, String> institutionNameColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, String> accountNameColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, String> bankBSBColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, String> bankAccountNumberColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, BigDecimal> balanceColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, BigDecimal> clearedBalanceColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, String> accountTypeColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, String> transTypeColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, Boolean> debitDefaultColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, Boolean> creditDefaultColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, Boolean> dividendAccountColumn;

   @FXML
   private TableColumn<PimsBankAccountProxy, Date> lastUpdatedColumn;

   public PimsBankAccountTable() {
      FXBinder.bindRootUi(this);
      // Dereferences every injected column, so it must run after the binder call. A column absent
      // from the FXML stays null and fails here with a NullPointerException.
      configureColumns();
      // The raw Callback cast lets the shared policy instance reach this table's typed setter. The
      // cast is unchecked.
      setColumnResizePolicy((Callback)FixedConstrainedResizePolicy.getInstance());
   }

   private void configureColumns() {
      // The five text columns from here to the bank account number have no cell factory. The
      // default cell shows each string as is, and a null value shows an empty cell.
      institutionCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, String>() {
         @Override
         protected ObservableValue<String> getObservableValue(final PimsBankAccountProxy value) {
            return value.institutionCodeProperty();
         }
      });
      institutionNameColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, String>() {
         @Override
         protected ObservableValue<String> getObservableValue(final PimsBankAccountProxy value) {
            return value.institutionNameProperty();
         }
      });
      accountNameColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, String>() {
         @Override
         protected ObservableValue<String> getObservableValue(final PimsBankAccountProxy value) {
            return value.accountNameProperty();
         }
      });
      bankBSBColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, String>() {

         @Override
         protected ObservableValue<String> getObservableValue(PimsBankAccountProxy value) {
            return value.bankBSBProperty();
         }
      });
      bankAccountNumberColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, String>() {

         @Override
         protected ObservableValue<String> getObservableValue(PimsBankAccountProxy value) {
            return value.bankAccountNumberProperty();
         }
      });

      // Both balances use the BigDecimal cell factory, so the two amounts are formatted alike. The
      // values stay BigDecimal until rendered, which keeps column sorting numeric rather than
      // textual.
      balanceColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, BigDecimal>() {
         @Override
         protected ObservableValue<BigDecimal> getObservableValue(final PimsBankAccountProxy value) {
            return value.balanceProperty();
         }
      });
      balanceColumn.setCellFactory(new BigDecimalCellFactory());
      clearedBalanceColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, BigDecimal>() {
         @Override
         protected ObservableValue<BigDecimal> getObservableValue(final PimsBankAccountProxy value) {
            return value.clearedBalanceProperty();
         }
      });
      clearedBalanceColumn.setCellFactory(new BigDecimalCellFactory());
      // Account type and trans type stay plain strings with default cells, like the institution
      // and account columns.
      accountTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, String>() {
         @Override
         protected ObservableValue<String> getObservableValue(final PimsBankAccountProxy value) {
            return value.accountTypeProperty();
         }
      });
      transTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, String>() {
         @Override
         protected ObservableValue<String> getObservableValue(final PimsBankAccountProxy value) {
            return value.transTypeProperty();
         }
      });
      // The three flag columns each get a fresh read-only check box factory and show a check box
      // instead of true or false text.
      debitDefaultColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, Boolean>() {
         @Override
         protected ObservableValue<Boolean> getObservableValue(final PimsBankAccountProxy value) {
            return value.debitDefaultProperty();
         }
      });
      debitDefaultColumn.setCellFactory(new ReadOnlyCheckBoxCellFactory());
      creditDefaultColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, Boolean>() {
         @Override
         protected ObservableValue<Boolean> getObservableValue(final PimsBankAccountProxy value) {
            return value.creditDefaultProperty();
         }
      });
      creditDefaultColumn.setCellFactory(new ReadOnlyCheckBoxCellFactory());

      dividendAccountColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, Boolean>() {
         @Override
         protected ObservableValue<Boolean> getObservableValue(final PimsBankAccountProxy value) {
            return value.dividendAccountProperty();
         }
      });
      dividendAccountColumn.setCellFactory(new ReadOnlyCheckBoxCellFactory());
      
      lastUpdatedColumn.setCellValueFactory(new ObservableValueFactory<PimsBankAccountProxy, Date>() {
         @Override
         protected ObservableValue<Date> getObservableValue(final PimsBankAccountProxy value) {
            return value.lastUpdatedProperty();
         }
      });
      // The date-only pattern hides the time of day. Rows updated on the same day look alike, but
      // they still sort by their full Date value.
      lastUpdatedColumn.setCellFactory(new DateCellFactory("dd MMM yyyy"));
   }
}
