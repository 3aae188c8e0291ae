/*
 * Builds the account clients table and its add and edit buttons from FXML, and sends user actions
 * to ClientsPresenter. Columns read their values from properties of each client detail, and the
 * date of birth column uses a date cell factory for display. A double click, the Edit button and
 * the row context menu's Edit item all route to onEdit, while the Add button and menu item route
 * to onAdd. Each non-empty row gets a context menu whose items are disabled unless the Shiro
 * subject may edit account clients. asNode exposes the root built in the constructor.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.client;

import au.com.bravitro.trademax.client.domain.broker.BrokerClientDetailProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import org.apache.shiro.SecurityUtils;

public class ClientsView extends AbstractFXView<ClientsPresenter> implements IsNode {

    @FXML
    TableView<BrokerClientDetailProxy> clientDetailsTableView;

    @FXML
    TableColumn<BrokerClientDetailProxy, String> clientNameColumn;

    @FXML
    TableColumn<BrokerClientDetailProxy, String> clientRelationshipTypeColumn;

    @FXML
    TableColumn<BrokerClientDetailProxy, Date> clientDobColumn;

    @FXML
    TableColumn<BrokerClientDetailProxy, String> clientAcnColumn;

    @FXML
    Button addButton;

    @FXML
    Button editButton;

    /**
     * Root node returned by createAndBindUi, kept so the presenter can display and anchor dialogs
     * on this view.
     */
    private final Parent parent;

    public ClientsView() {

        // Must run first, because every later step in the constructor dereferences @FXML fields
        // that this call binds.
        parent = FXBinder.createAndBindUi(this);

        clientDetailsTableView.getStyleClass().add("table-view-with-border");
        clientDetailsTableView.setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());

        clientNameColumn.setCellValueFactory(new ObservableValueFactory<BrokerClientDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerClientDetailProxy value) {
                return value.clientNameProperty();
            }
        });

        clientRelationshipTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerClientDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerClientDetailProxy value) {
                return value.relationshipTypeDescriptionProperty();
            }
        });

        clientDobColumn.setCellValueFactory(new ObservableValueFactory<BrokerClientDetailProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(BrokerClientDetailProxy value) {
                return value.dateOfBirthProperty();
            }
        });
        // The raw cast lets the shared date cell factory fit the column's generic cell factory
        // type.
        clientDobColumn.setCellFactory((Callback) new DateCellFactory());

        clientAcnColumn.setCellValueFactory(new ObservableValueFactory<BrokerClientDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerClientDetailProxy value) {
                return value.acnProperty();
            }
        });

        addMouseClickHandler();

        setContextMenu();
    }

    private void addMouseClickHandler() {
        clientDetailsTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Only an exact count of 2 edits: a triple click reports 3 and is ignored. The
                // selected row is used, so double-clicking empty table space still edits whatever
                // row is selected.
                if (mouseEvent.getClickCount() == 2) {
                    BrokerClientDetailProxy clientDetailProxy = clientDetailsTableView.getSelectionModel().getSelectedItem();
                    if (clientDetailProxy != null) {
                        getPresenter().onEdit(clientDetailProxy);
                    }
                }
            }
        });
    }

    private void setContextMenu() {
        // Called once per row the table creates. Rows are reused for different items as the table
        // scrolls, so the per-item work is done in updateItem.
        clientDetailsTableView.setRowFactory(new Callback<TableView<BrokerClientDetailProxy>, TableRow<BrokerClientDetailProxy>>() {
            @Override
            public TableRow<BrokerClientDetailProxy> call(final TableView<BrokerClientDetailProxy> brokerTableView) {
                return new TableRow<BrokerClientDetailProxy>() {
                    // The menu items and menu are made once per row, and their handlers are
                    // replaced on every updateItem. This way Edit always targets the row's current
                    // item, not the first item the row showed.
                    final MenuItem add = new MenuItem("Add");
                    final MenuItem edit = new MenuItem("Edit");

                    final ContextMenu contextMenu = new ContextMenu(add, edit);

                    @Override
                    protected void updateItem(final BrokerClientDetailProxy clientDetailProxy, boolean empty) {
                        super.updateItem(clientDetailProxy, empty);

                        // Empty rows get no context menu, so with an empty table only the Add
                        // button can add a client.
                        if (!empty && clientDetailProxy != null) {
                            add.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().onAdd();
                                }
                            });

                            edit.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().onEdit(clientDetailProxy);
                                }
                            });

                            // The permission is re-checked each time the row is updated, not when
                            // the menu opens.
                            add.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CLIENTS));
                            edit.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CLIENTS));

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
        getPresenter().onAdd();
    }

    @FXML
    public void onEdit() {
        // The selected item may be null; the presenter's onEdit ignores null.
        getPresenter().onEdit(clientDetailsTableView.getSelectionModel().getSelectedItem());
    }

    @Override
    public Parent asNode() {
        // The same root is returned on every call.
        return parent;
    }
}
