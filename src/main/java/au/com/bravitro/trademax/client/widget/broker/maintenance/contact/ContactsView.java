/*
 * Shows a broker's contacts in a table with name, phone number and reason columns and passes add
 * and edit requests on to the presenter. The constructor builds the UI from its markup, then wires
 * the columns, a context menu for each row and a double-click handler, in that order. Edits reach
 * the presenter three ways (double-click, the row menu's Edit item, the edit button) and adds two
 * ways (the row menu's Add item, the add button). In this class only the row menu items check the
 * edit-contact permission.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.contact;

import au.com.bravitro.trademax.client.domain.broker.BrokerContactProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import com.google.inject.Inject;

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

public class ContactsView extends AbstractFXView<ContactsPresenter> {

  @FXML
  TableView<BrokerContactProxy>   contactsTableView;
  @FXML
  private TableColumn<BrokerContactProxy, String>         nameColumn;
  @FXML
  private TableColumn<BrokerContactProxy, String>         phoneNumberColumn;
  @FXML
  private TableColumn<BrokerContactProxy, String>         reasonColumn;

  @FXML
  Button        addButton;
  @FXML
  Button        editButton;

    @Inject
  public ContactsView()
  {
    // Binding must come first because the next three calls use the @FXML controls, and calling
    // them earlier would dereference null fields.
    initWidget(FXBinder.createAndBindUi(this));
    initTableView();
    setContextMenu();
    addMouseClickHandler();
  }

  private void initTableView() {

    contactsTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
    // Each column reads a live property of the row's proxy, so a change to a contact's name,
    // number or reason shows in its cell without resetting the table items.
    nameColumn.setCellValueFactory(new ObservableValueFactory<BrokerContactProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(BrokerContactProxy value) {
        return value.nameProperty();
      }
    });
    phoneNumberColumn.setCellValueFactory(new ObservableValueFactory<BrokerContactProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(BrokerContactProxy value) {
        return value.telephoneNumberProperty();
      }
    });
    reasonColumn.setCellValueFactory(new ObservableValueFactory<BrokerContactProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(BrokerContactProxy value) {
        return value.reasonProperty();
      }
    });
  }


  private void addMouseClickHandler() {
    contactsTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent mouseEvent) {
        // Only double clicks act, and they edit the selected row, not whatever lies under the
        // pointer. The null check skips the case where nothing is selected.
        if (mouseEvent.getClickCount() == 2) {
          BrokerContactProxy contactProxy = contactsTableView.getSelectionModel().getSelectedItem();
            if(contactProxy != null) {
                getPresenter().editContact(contactProxy);
            }
        }
      }
    });
  }

  private void setContextMenu() {
    contactsTableView.setRowFactory(new Callback<TableView<BrokerContactProxy>, TableRow<BrokerContactProxy>>() {
      @Override
      public TableRow<BrokerContactProxy> call(TableView<BrokerContactProxy> brokerTableView) {
        // Each row owns one menu and its two items. The handlers are set again in updateItem
        // because JavaFX reuses rows for different items as the table scrolls.
        return new TableRow<BrokerContactProxy>() {
          final MenuItem add  = new MenuItem("Add");
          final MenuItem edit = new MenuItem("Edit");

          final ContextMenu contextMenu = new ContextMenu(add, edit);

          @Override
          protected void updateItem(final BrokerContactProxy contactProxy, boolean empty) {
            // The super call has to run first so the row's item and empty state are current before
            // the menu is decided.
            super.updateItem(contactProxy, empty);

            // Empty filler rows below the data get no menu, so right-clicking there shows nothing.
            if (!empty && contactProxy != null) {
              add.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                  getPresenter().addContact();
                }
              });
              edit.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                  // contactProxy is the item given to this update. Because the handler is replaced
                  // on every update, Edit always targets the row's current contact.
                  getPresenter().editContact(contactProxy);
                }
              });
              // Both items are disabled when the subject lacks the permission. The check runs on
              // each row update, so the state reflects the permission at the time the row was last
              // refreshed.
              add.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CONTACT_DETAILS));
              edit.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CONTACT_DETAILS));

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
    getPresenter().addContact();
  }

  @FXML
  public void onEdit() {
    // This is null when nothing is selected, and it is passed to the presenter as is, without the
    // null check the double-click path makes.
    BrokerContactProxy contactProxy = contactsTableView.getSelectionModel().getSelectedItem();
    getPresenter().editContact(contactProxy);
  }

}
