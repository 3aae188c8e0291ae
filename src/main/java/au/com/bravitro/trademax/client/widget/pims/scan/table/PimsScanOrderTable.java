/*
 * Shows scan orders in a twelve-column table and tells callers where the units column's header
 * sits. The constructor runs in a fixed order. First the FXML columns are bound. Then each column
 * gets a cell value factory that reads one property of the row's PimsScanOrderProxy, and column
 * reordering is turned off. Last, a bounds listener copies the units header's position and width
 * into two properties that callers can bind to. A row click handler can be installed through a row
 * factory, and a PimsScanProxy is held for callers through its setter and getter.
 */
package au.com.bravitro.trademax.client.widget.pims.scan.table;

import au.com.bravitro.trademax.client.domain.pims.PimsScanOrderProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanProxy;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * Table to display PIMS scan orders.
 */
public class PimsScanOrderTable extends MyTableView<PimsScanOrderProxy> {
  @FXML
  private TableColumn<PimsScanOrderProxy, String> accountCodeColumn;
  @FXML
  private TableColumn<PimsScanOrderProxy, String> optionAccountCodeColumn;
  @FXML
  private TableColumn<PimsScanOrderProxy, String> designationColumn;
  @FXML
  private TableColumn<PimsScanOrderProxy, String> branchCodeColumn;
  @FXML
  private TableColumn<PimsScanOrderProxy, String> advisorCodeColumn;
  @FXML
  private TableColumn<PimsScanOrderProxy, String> marketCodeColumn;
  @FXML
  private TableColumn<PimsScanOrderProxy, String> securityCodeColumn;
  @FXML
  private TableColumn<PimsScanOrderProxy, Integer> unitsColumn;
  @FXML
  private TableColumn<PimsScanOrderProxy, String> orderNumberColumn;
  @FXML
  private TableColumn<PimsScanOrderProxy, String> orderTypeColumn;
  @FXML
  private TableColumn<PimsScanOrderProxy, String> surnameColumn;
  @FXML
  private TableColumn<PimsScanOrderProxy, String> givenNamesColumn;

  /**
   * Only stored and returned by setPimsScan and getPimsScan; nothing else in this class reads it.
   */
  private PimsScanProxy<PimsScanOrderProxy> pimsScan;

  /**
   * Left edge of the units column header in this table's own coordinates. It stays 0.0 until the
   * header's bounds first change.
   */
  private Property<Double> totalUnitsX = new SimpleObjectProperty<Double>(0.0);

  /**
   * Width of the units column header. It stays 0.0 until the first bounds change.
   */
  private Property<Double> totalUnitsWidth = new SimpleObjectProperty<Double>(0.0);

  /**
   * Constructor.
   */
  public PimsScanOrderTable() {
    // configureTable dereferences the @FXML column fields directly, so the FXML binding has to
    // happen before it runs.
    FXBinder.bindRootUi(this);

    configureTable();
    disableColumnReordering();

    // Header bounds are only pushed to the two properties from this listener. Layout changes such
    // as resizing or scrolling the columns therefore reach bound callers through these updates.
    addColumnHeaderBoundsListener(unitsColumn, new ChangeListener<Bounds>() {
      @Override
      public void changed(ObservableValue<? extends Bounds> observableValue, Bounds old,
          Bounds newBounds) {
        // The bounds are converted with sceneToLocal, so they are treated as scene coordinates.
        // For example, a header at scene x 340 in a table whose origin is at scene x 40 gives 300.
        // The width is stored as is, with no conversion.
        totalUnitsX.setValue(sceneToLocal(newBounds).getMinX());
        totalUnitsWidth.setValue(newBounds.getWidth());
      }
    });
  }

  public Property<Double> totalUnitsXProperty() {
    return totalUnitsX;
  }

  public Property<Double> totalUnitsWidthProperty() {
    return totalUnitsWidth;
  }

  /**
   * A null handler clears the row factory so the table builds default rows again. Otherwise every
   * row the factory creates gets this same click handler. The event's source is the row, so the
   * handler can read the clicked item from it.
   */
  public void setTableRowOnMouseClicked(final EventHandler<MouseEvent> handler) {
    if (handler == null) {
      setRowFactory(null);
    } else {
      setRowFactory(new Callback<TableView<PimsScanOrderProxy>, TableRow<PimsScanOrderProxy>>() {
        @Override
        public TableRow<PimsScanOrderProxy> call(TableView<PimsScanOrderProxy> tableView) {
          TableRow<PimsScanOrderProxy> tableRow = new TableRow<PimsScanOrderProxy>();
          tableRow.setOnMouseClicked(handler);
          return tableRow;
        }
      });
    }
  }

  private void configureTable() {
    // Each factory returns the proxy's own observable property rather than a copy of its value, so
    // a cell follows later changes to that field.
    accountCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(PimsScanOrderProxy value) {
        return value.accountCodeProperty();
      }
    });
    optionAccountCodeColumn
        .setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, String>() {
          @Override
          protected ObservableValue<String> getObservableValue(PimsScanOrderProxy value) {
            return value.optionAccountCodeProperty();
          }
        });
    designationColumn
        .setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, String>() {
          @Override
          protected ObservableValue<String> getObservableValue(PimsScanOrderProxy value) {
            return value.designationProperty();
          }
        });
    branchCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(PimsScanOrderProxy value) {
        return value.branchCodeProperty();
      }
    });
    advisorCodeColumn
        .setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, String>() {
          @Override
          protected ObservableValue<String> getObservableValue(PimsScanOrderProxy value) {
            return value.advisorCodeProperty();
          }
        });
    marketCodeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(PimsScanOrderProxy value) {
        return value.marketCodeProperty();
      }
    });
    securityCodeColumn
        .setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, String>() {
          @Override
          protected ObservableValue<String> getObservableValue(PimsScanOrderProxy value) {
            return value.securityCodeProperty();
          }
        });
    // The units column is typed Integer to match unitsProperty. Any numeric formatting is left to
    // the column's default cell.
    unitsColumn.setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, Integer>() {
      @Override
      protected ObservableValue<Integer> getObservableValue(PimsScanOrderProxy value) {
        return value.unitsProperty();
      }
    });
    orderNumberColumn.setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(PimsScanOrderProxy value) {
        return value.orderNumberProperty();
      }
    });
    orderTypeColumn.setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(PimsScanOrderProxy value) {
        return value.orderTypeProperty();
      }
    });
    // The cell factory is set through a raw Callback cast so it can go on this String column
    // without matching type parameters. Values still come from orderTypeProperty above.
    orderTypeColumn.setCellFactory((Callback) new BuySellCellFactory());
    surnameColumn.setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(PimsScanOrderProxy value) {
        return value.surnameProperty();
      }
    });
    givenNamesColumn.setCellValueFactory(new ObservableValueFactory<PimsScanOrderProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(PimsScanOrderProxy value) {
        return value.givenNameProperty();
      }
    });
  }

  /**
   * Only stores the reference for later retrieval; setting it does not change the table's items.
   */
  public void setPimsScan(PimsScanProxy<PimsScanOrderProxy> pimsScan) {
    this.pimsScan = pimsScan;
  }

  public PimsScanProxy<PimsScanOrderProxy> getPimsScan() {
    return pimsScan;
  }
}
