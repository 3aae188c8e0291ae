/*
 * Lists an account's hin records in a three-column table: hin, allocation date and active flag.
 * The constructor injects the columns, wires each to a proxy property, then applies the shared
 * fixed constrained resize policy.
 */
package au.com.bravitro.trademax.client.widget.pims.crm.table;

import au.com.bravitro.trademax.client.domain.pims.PimsAccountHinProxy;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.ReadOnlyCheckBoxCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class PimsAccountHinTable extends MyTableView<PimsAccountHinProxy> {

   @FXML
   private TableColumn<PimsAccountHinProxy, String> hinHinColumn;

   @FXML
   private TableColumn<PimsAccountHinProxy, Date> hinAllocatedDateColumn;

   @FXML
   private TableColumn<PimsAccountHinProxy, Boolean> hinHinActiveColumn;

   public PimsAccountHinTable() {
      FXBinder.bindRootUi(this);
      // Must follow the binder call, because configureColumns dereferences the injected column
      // fields.
      configureColumns();
      // The raw Callback cast lets the shared policy instance reach this table's typed setter. The
      // cast is unchecked.
      setColumnResizePolicy((Callback)FixedConstrainedResizePolicy.getInstance());
   }

   private void configureColumns() {
      // Each value factory returns the row proxy's own property. The hin column sets no cell
      // factory, so it uses the column's default text cell.
      hinHinColumn.setCellValueFactory(new ObservableValueFactory<PimsAccountHinProxy, String>() {
         @Override
         protected ObservableValue<String> getObservableValue(final PimsAccountHinProxy value) {
            return value.hinProperty();
         }
      });
      hinAllocatedDateColumn.setCellValueFactory(new ObservableValueFactory<PimsAccountHinProxy, Date>() {

         @Override
         protected ObservableValue<Date> getObservableValue(final PimsAccountHinProxy value) {
            return value.allocatedDateProperty();
         }
      });
      // Dates render as a two-digit day, short month name and four-digit year.
      hinAllocatedDateColumn.setCellFactory(new DateCellFactory("dd MMM yyyy"));
      hinHinActiveColumn.setCellValueFactory(new ObservableValueFactory<PimsAccountHinProxy, Boolean>() {
         @Override
         protected ObservableValue<Boolean> getObservableValue(final PimsAccountHinProxy value) {
            return value.hinActiveProperty();
         }
      });
      // The active flag is drawn by the read-only check box cell factory rather than as true or
      // false text.
      hinHinActiveColumn.setCellFactory(new ReadOnlyCheckBoxCellFactory());
   }
}
