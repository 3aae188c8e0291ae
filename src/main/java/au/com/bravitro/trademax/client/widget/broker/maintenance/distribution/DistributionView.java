/*
 * Shows a broker account's distribution entries in a table and sends add and edit requests to the
 * presenter, which fills the table. The constructor binds the markup and then sets up the columns,
 * a context menu for each row and a double-click handler. Edits arrive through double-click, the
 * row menu's Edit item and the edit button, and adds through the row menu's Add item and the add
 * button. The row menu items disable themselves by the edit-distribution permission, while the
 * presenter's applyPermissions sets the same rule on the two buttons.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.distribution;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDistributionProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoCellFactory;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import org.apache.shiro.SecurityUtils;

public class DistributionView extends AbstractFXView<DistributionPresenter> {

  @FXML
  TableView<BrokerAccountDistributionProxy>   distributionTableView;
  @FXML
  private TableColumn<BrokerAccountDistributionProxy, String>         documentColumn;
  @FXML
  private TableColumn<BrokerAccountDistributionProxy, String>         commTypeColumn;
  @FXML
  private TableColumn<BrokerAccountDistributionProxy, String>         destRefColumn;
  @FXML
  private TableColumn<BrokerAccountDistributionProxy, String>         originalColumn;
  @FXML
  private TableColumn<BrokerAccountDistributionProxy, String>         copiesColumn;
  @FXML
  private TableColumn<BrokerAccountDistributionProxy, String>         distributionColumn;
  @FXML
  private TableColumn<BrokerAccountDistributionProxy, String>         currentColumn;

  @FXML
  Button        addButton;
  @FXML
  Button        editButton;

  public DistributionView()
  {
    // Binding has to happen before the next three calls, which use the @FXML table and columns.
    initWidget(FXBinder.createAndBindUi(this));
    initTableView();
    setContextMenu();
    addMouseClickHandler();

  }

  private void initTableView() {

    distributionTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
    // Each column reads a live property of the row's proxy, so changes to a proxy show in its
    // cells without resetting the items.
    documentColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDistributionProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(BrokerAccountDistributionProxy value) {
        return value.documentProperty();
      }
    });
    // The communication type, destination and distribution columns show description properties,
    // while the action form edits the underlying values.
    commTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDistributionProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(BrokerAccountDistributionProxy value) {
        return value.communicationTypeDescProperty();
      }
    });
    destRefColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDistributionProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(BrokerAccountDistributionProxy value) {
        return value.destinationRefDescProperty();
      }
    });

    // original and current hold strings. Their display is decided by the YesNoCellFactory set at
    // the end of this method.
    originalColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDistributionProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(BrokerAccountDistributionProxy value) {
        return value.originalProperty();
      }
    });
    copiesColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDistributionProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(BrokerAccountDistributionProxy value) {
        // copies is a String here. DistributionActionForm parses the same property into a
        // BigDecimal.
        return value.copiesProperty();
      }
    });
    distributionColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDistributionProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(BrokerAccountDistributionProxy value) {
        return value.distributionServerDescProperty();
      }
    });

    currentColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountDistributionProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(BrokerAccountDistributionProxy value) {
        return value.currentFlagProperty();
      }
    });

    // The value factories decide what each cell receives, and these cell factories decide how the
    // two flag columns render it.
    originalColumn.setCellFactory(new YesNoCellFactory<>());
    currentColumn.setCellFactory(new YesNoCellFactory<>());
  }


  private void addMouseClickHandler() {
    distributionTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent mouseEvent) {
        // Only double clicks act, and they edit the selected row. The null check covers double
        // clicks made while nothing is selected.
        if (mouseEvent.getClickCount() == 2) {
          BrokerAccountDistributionProxy distributionProxy = distributionTableView.getSelectionModel().getSelectedItem();
          if (distributionProxy != null) {
            getPresenter().editDistribution(distributionProxy);
          }
        }
      }
    });
  }

  private void setContextMenu() {
    distributionTableView.setRowFactory(new Callback<TableView<BrokerAccountDistributionProxy>, TableRow<BrokerAccountDistributionProxy>>() {
      @Override
      public TableRow<BrokerAccountDistributionProxy> call(TableView<BrokerAccountDistributionProxy> brokerTableView) {
        // Each row keeps one menu and two items for its lifetime. Because JavaFX reuses rows for
        // different entries as the table scrolls, the handlers are set again on every update.
        return new TableRow<BrokerAccountDistributionProxy>() {
          final MenuItem add = new MenuItem("Add");
          final MenuItem edit = new MenuItem("Edit");

          final ContextMenu contextMenu = new ContextMenu(add, edit);

          @Override
          protected void updateItem(final BrokerAccountDistributionProxy distributionProxy, boolean empty) {
            // The super call runs first so the row's item and empty state are current before the
            // menu is chosen.
            super.updateItem(distributionProxy, empty);

            // Empty filler rows get no menu, so right-clicking below the data shows nothing.
            if (!empty && distributionProxy != null) {
              add.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                  getPresenter().addDistribution();
                }
              });
              edit.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                  // distributionProxy is the item of this update. Since each update replaces the
                  // handler, Edit always opens the entry the row currently shows.
                  getPresenter().editDistribution(distributionProxy);
                }
              });
              // Both items are disabled without the edit-distribution permission. The check runs
              // on each row update, so it reflects the permission at the row's last refresh.
              add.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_DISTRIBUTION));
              edit.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_DISTRIBUTION));

              setContextMenu(contextMenu);
            } else {
              setContextMenu(null);
            }
          }

        };
      }
    });
  }

  @FXML
  public void onAdd() {
    getPresenter().addDistribution();
  }

  @FXML
  public void onEdit() {
    // This is null when nothing is selected, and editDistribution then does nothing.
    BrokerAccountDistributionProxy communicationProxy = distributionTableView.getSelectionModel().getSelectedItem();
    getPresenter().editDistribution(communicationProxy);
  }
}
