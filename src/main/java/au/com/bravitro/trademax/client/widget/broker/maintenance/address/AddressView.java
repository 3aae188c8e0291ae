/*
 * Builds the address table from FXML, with a type column and a full-address column. It turns
 * double-clicks, per-row context menus and the Add and Edit buttons into calls on
 * AddressPresenter. The table and both buttons are package-private so the presenter can fill the
 * table and set the buttons' disabled state.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.address;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountAddressProxy;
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

public class AddressView extends AbstractFXView<AddressPresenter> {

    @FXML
    TableView<BrokerAccountAddressProxy> addressTableView;
    @FXML
    private TableColumn<BrokerAccountAddressProxy, String> typeColumn;
    @FXML
    private TableColumn<BrokerAccountAddressProxy, String> addressColumn;
    @FXML
    Button addButton;
    @FXML
    Button editButton;

    @Inject
    public AddressView() {

        // Must run first: it creates the FXML UI and fills the @FXML fields. The three setup calls
        // below would otherwise hit null fields.
        initWidget(FXBinder.<AddressView>createAndBindUi(this));

        initTableView();
        setContextMenu();
        addMouseClickHandler();
    }

    private void initTableView() {
        addressTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // Each cell is bound to the proxy's own observable property, so later changes to that
        // property appear in the cell.
        typeColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountAddressProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerAccountAddressProxy value) {
                return value.addressTypeDescProperty();
            }
        });
        addressColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountAddressProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerAccountAddressProxy value) {
                return value.fullAddressProperty();
            }
        });
    }

    private void addMouseClickHandler() {
        addressTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent mouseEvent) {
                // Only a click count of exactly 2 opens the editor. A single or triple click does
                // nothing here. The selected item is null when no row is selected.
                if (mouseEvent.getClickCount() == 2) {
                    final BrokerAccountAddressProxy addressProxy = addressTableView.getSelectionModel()
                            .getSelectedItem();
                    if (addressProxy != null) {
                        getPresenter().editAddress(addressProxy);
                    }
                }
            }
        });
    }

    private void setContextMenu() {
        // Rows are reused for different items as the table scrolls. Because of this, the menu
        // actions and permission checks are reset in every updateItem call rather than once per
        // row.
        addressTableView.setRowFactory(new Callback<TableView<BrokerAccountAddressProxy>, TableRow<BrokerAccountAddressProxy>>() {
            @Override
            public TableRow<BrokerAccountAddressProxy> call(final TableView<BrokerAccountAddressProxy> brokerTableView) {
                return new TableRow<BrokerAccountAddressProxy>() {
                    final MenuItem add = new MenuItem("Add");
                    final MenuItem edit = new MenuItem("Edit");
                    // Each row owns one menu, built once and reattached or detached as the row's
                    // content changes.
                    final ContextMenu contextMenu = new ContextMenu(add, edit);

                    @Override
                    protected void updateItem(final BrokerAccountAddressProxy addressProxy, final boolean empty) {
                        super.updateItem(addressProxy, empty);
                        // Empty or filler rows get no menu, so on an empty table Add is reachable
                        // only through the Add button.
                        if (!empty && addressProxy != null) {
                            add.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(final ActionEvent actionEvent) {
                                    getPresenter().addAddress();
                                }
                            });
                            // Captures the item the row holds now. The next updateItem replaces
                            // this handler, so Edit always targets the row's current address.
                            edit.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(final ActionEvent actionEvent) {
                                    getPresenter().editAddress(addressProxy);
                                }
                            });
                            // The permission is checked again on each row update, so the menu
                            // follows the subject's current permission.
                            add.setDisable(!SecurityUtils.getSubject()
                                    .isPermitted(ClientPermission.ACCOUNT_EDIT_ADDRESS));
                            edit.setDisable(!SecurityUtils.getSubject()
                                    .isPermitted(ClientPermission.ACCOUNT_EDIT_ADDRESS));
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
        getPresenter().addAddress();
    }

    @FXML
    public void onEdit() {
        // Passes the selected item even when nothing is selected. editAddress ignores the
        // resulting null.
        getPresenter().editAddress(addressTableView.getSelectionModel().getSelectedItem());
    }
}
