/*
 * Shows an account's notes in a two-column table of date and text, each column reading one note
 * proxy property. The constructor injects the columns from FXML, configures them, then sets the
 * shared fixed constrained resize policy.
 */
package au.com.bravitro.trademax.client.widget.pims.crm.table;

import au.com.bravitro.trademax.client.domain.pims.PimsAccountNoteProxy;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class PimsAccountNoteTable extends MyTableView<PimsAccountNoteProxy> {

   @FXML
   private TableColumn<PimsAccountNoteProxy, Date> noteNoteDateTimeColumn;

   @FXML
   private TableColumn<PimsAccountNoteProxy, String> noteNoteTextColumn;

   public PimsAccountNoteTable() {
      FXBinder.bindRootUi(this);
      // Runs after the binder call because it dereferences the injected columns.
      configureColumns();
      setColumnResizePolicy((Callback)FixedConstrainedResizePolicy.getInstance());
   }

   private void configureColumns() {
      noteNoteDateTimeColumn.setCellValueFactory(new ObservableValueFactory<PimsAccountNoteProxy, Date>() {
         @Override
         protected ObservableValue<Date> getObservableValue(final PimsAccountNoteProxy value) {
            return value.noteDateTimeProperty();
         }
      });
      // Note times use a date-only pattern, so the time of day is hidden and notes from the same
      // day show the same label.
      noteNoteDateTimeColumn.setCellFactory(new DateCellFactory("dd MMM yyyy"));
      // The text column keeps the default cell, which shows the string as is.
      noteNoteTextColumn.setCellValueFactory(new ObservableValueFactory<PimsAccountNoteProxy, String>() {
         @Override
         protected ObservableValue<String> getObservableValue(final PimsAccountNoteProxy value) {
            return value.noteTextProperty();
         }
      });
   }
}
