/*
 * Builds the communications table from its FXML layout and binds five columns to string properties
 * of each record. The current-flag column is rendered through a yes/no cell factory. User actions
 * arrive three ways: the Add and Edit buttons, a per-row context menu, and a double click on a
 * row. All of them forward to the presenter's addCommunication or editCommunication. The presenter
 * reads the table and both buttons directly, which is why those fields are package-private.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.communication;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountCommunicationProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoCellFactory;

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

public class CommunicationView extends AbstractFXView<CommunicationPresenter> {

    /**
     * Package-private so the presenter can replace its items after each load.
     */
    @FXML
    TableView<BrokerAccountCommunicationProxy> communicationTableView;

    @FXML
    private TableColumn<BrokerAccountCommunicationProxy, String> communicationColumn;

    @FXML
    private TableColumn<BrokerAccountCommunicationProxy, String> destRefColumn;

    @FXML
    private TableColumn<BrokerAccountCommunicationProxy, String> commDataColumn;

    @FXML
    private TableColumn<BrokerAccountCommunicationProxy, String> commentsColumn;

    @FXML
    private TableColumn<BrokerAccountCommunicationProxy, String> currentColumn;

    /**
     * addButton and editButton are package-private so the presenter's applyPermissions can disable
     * them.
     */
    @FXML
    Button addButton;

    @FXML
    Button editButton;


    @Inject
    public CommunicationView() {
        initWidget(FXBinder.createAndBindUi(this));
        initTableView();
        setContextMenu();
        addMouseClickHandler();
    }

    private void initTableView() {
        communicationTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        // Each factory maps a row's record to one of its string properties; the other four columns
        // follow the same pattern.
        communicationColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountCommunicationProxy, String>(){
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountCommunicationProxy value) {
                return value.communicationDescProperty();
            }
        });

        destRefColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountCommunicationProxy, String>(){
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountCommunicationProxy value) {
                return value.destinationDescProperty();
            }
        });

        commDataColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountCommunicationProxy, String>(){
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountCommunicationProxy value) {
                return value.communicationDataProperty();
            }
        });

        commentsColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountCommunicationProxy, String>(){
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountCommunicationProxy value) {
                return value.commentsProperty();
            }
        });

        currentColumn.setCellValueFactory(new ObservableValueFactory<BrokerAccountCommunicationProxy, String>(){
            @Override
            protected ObservableValue<String> getObservableValue(BrokerAccountCommunicationProxy value) {
                return value.currentFlagProperty();
            }
        });

        // The value factory above supplies the raw current-flag string, and YesNoCellFactory
        // decides how that string is displayed.
        currentColumn.setCellFactory(new YesNoCellFactory<>());
    }

    private void addMouseClickHandler() {
        communicationTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent mouseEvent) {
                // Only a double click acts. The selected item is read rather than the clicked row,
                // and it is null when nothing is selected, in which case nothing happens.
                if (mouseEvent.getClickCount() == 2) {
                    BrokerAccountCommunicationProxy contactProxy = communicationTableView.getSelectionModel().getSelectedItem();
                    if (contactProxy != null) {
                        getPresenter().editCommunication(contactProxy);
                    }
                }
            }
        });
    }

    private void setContextMenu() {
        // Each TableRow builds its Add and Edit items and its menu once, then reuses them as the
        // row is recycled for different records.
        communicationTableView.setRowFactory(new Callback<TableView<BrokerAccountCommunicationProxy>, TableRow<BrokerAccountCommunicationProxy>>() {
            @Override
            public TableRow<BrokerAccountCommunicationProxy> call(TableView<BrokerAccountCommunicationProxy> brokerTableView) {
                return new TableRow<BrokerAccountCommunicationProxy>(){
                    final MenuItem add = new MenuItem("Add");
                    final MenuItem edit = new MenuItem("Edit");
                    final ContextMenu contextMenu = new ContextMenu(add, edit);
                    @Override
                    protected void updateItem(final BrokerAccountCommunicationProxy contactProxy, boolean empty) {
                        super.updateItem(contactProxy, empty);
                        // Empty rows get no context menu at all. From empty space, Add is
                        // reachable only through the Add button.
                        if(!empty && null != contactProxy){
                            add.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().addCommunication();
                                }
                            });
                            edit.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().editCommunication(contactProxy);
                                }
                            });
                            // Without the communication-edit permission the menu still appears,
                            // but both items are greyed out.
                            add.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_COMMUNICATION_DETAILS));
                            edit.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_COMMUNICATION_DETAILS));
                            setContextMenu(contextMenu);
                        }else{
                            setContextMenu(null);
                        }
                    }
                };
            }
        });
    }

    @FXML
    public void onAdd(){
        getPresenter().addCommunication();
    }

    @FXML
    public void onEdit(){
        // Passes null when no row is selected; the presenter ignores that case.
        getPresenter().editCommunication(communicationTableView.getSelectionModel().getSelectedItem());
    }

    @FXML
    public void onCancel(){

    }
}
