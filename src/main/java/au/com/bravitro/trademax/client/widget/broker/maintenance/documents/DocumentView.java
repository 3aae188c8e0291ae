/*
 * Displays an account's broker documents in a table and forwards add and edit requests to
 * DocumentPresenter. The constructor binds the FXML, then sets each column's value source and the
 * current-flag renderer, a per-row context menu and a double-click handler, all of which need the
 * bound table. Editing can start from the Edit button, a double click or the row menu, and each
 * path ends in editDocument with a selected or clicked row.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.documents;

import au.com.bravitro.trademax.client.domain.broker.BrokerDocumentProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.Nonnull;

import org.apache.shiro.SecurityUtils;

public class DocumentView extends AbstractFXView<DocumentPresenter> {

    /**
     * Package-visible so DocumentPresenter can refill it directly with setAll after a fetch.
     */
    @FXML
    TableView<BrokerDocumentProxy> documentTableView;

    @FXML
    private TableColumn<BrokerDocumentProxy, String> documentColumn;

    @FXML
    private TableColumn<BrokerDocumentProxy, String> statusColumn;

    @FXML
    private TableColumn<BrokerDocumentProxy, String> preventOrderColumn;

    @FXML
    private TableColumn<BrokerDocumentProxy, String> sentDateColumn;

    @FXML
    private TableColumn<BrokerDocumentProxy, String> receivedDateColumn;

    @FXML
    private TableColumn<BrokerDocumentProxy, String> referenceColumn;

    @FXML
    private TableColumn<BrokerDocumentProxy, String> userColumn;

    @FXML
    private TableColumn<BrokerDocumentProxy, String> notesColumn;

    @FXML
    private TableColumn<BrokerDocumentProxy, String> currentColumn;

    /**
     * Package-visible; DocumentPresenter.applyPermissions sets the disabled state of this button
     * and editButton.
     */
    @FXML
    Button addButton;

    @FXML
    Button editButton;

    public DocumentView() {
        // Must run first, because the @FXML fields are null until the layout is loaded and bound.
        initWidget(FXBinder.createAndBindUi(this));
        initTableView();
        setContextMenu();
        addMouseClickHandler();
    }

    private void initTableView() {
        documentTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        // Each value factory hands the table the proxy's own observable property, so a cell
        // updates when that property changes without the table being refreshed.
        documentColumn.setCellValueFactory(new ObservableValueFactory<BrokerDocumentProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerDocumentProxy contactProxy) {
                return contactProxy.descriptionProperty();
            }
        });

        statusColumn.setCellValueFactory(new ObservableValueFactory<BrokerDocumentProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerDocumentProxy contactProxy) {
                return contactProxy.statusDescriptionProperty();
            }
        });

        preventOrderColumn.setCellValueFactory(new ObservableValueFactory<BrokerDocumentProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerDocumentProxy contactProxy) {
                return contactProxy.preventProperty();
            }
        });

        // Dates come from the proxy as preformatted string properties, so sorting on these columns
        // compares text, not dates.
        sentDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerDocumentProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerDocumentProxy contactProxy) {
                return contactProxy.sentDateAsStringProperty();
            }
        });

        receivedDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerDocumentProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerDocumentProxy contactProxy) {
                return contactProxy.receivedDateAsStringProperty();
            }
        });

        referenceColumn.setCellValueFactory(new ObservableValueFactory<BrokerDocumentProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerDocumentProxy contactProxy) {
                return contactProxy.referenceProperty();
            }
        });

        userColumn.setCellValueFactory(new ObservableValueFactory<BrokerDocumentProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerDocumentProxy contactProxy) {
                return contactProxy.userIDProperty();
            }
        });

        notesColumn.setCellValueFactory(new ObservableValueFactory<BrokerDocumentProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerDocumentProxy contactProxy) {
                return contactProxy.notesProperty();
            }
        });

        currentColumn.setCellValueFactory(new ObservableValueFactory<BrokerDocumentProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final BrokerDocumentProxy contactProxy) {
                return contactProxy.currentFlagProperty();
            }
        });

        // The flag is held as a string: Y in either case shows Yes, and any other non-empty value,
        // such as N, shows No.
        currentColumn.setCellFactory(new Callback<TableColumn<BrokerDocumentProxy, String>, TableCell<BrokerDocumentProxy, String>>() {
            @Override
            public TableCell<BrokerDocumentProxy, String> call(final TableColumn<BrokerDocumentProxy, String> param) {
                return new AbstractTableCell<BrokerDocumentProxy, String>() {
                    @Override
                    protected void updateItemNotEmpty(@Nonnull final String item) {
                        setText("Y".equalsIgnoreCase(item) ? "Yes" : "No");
                    }
                };
            }
        });
    }


    private void addMouseClickHandler() {
        documentTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent mouseEvent) {
                // Only a click count of exactly 2 opens the editor, and it uses the current
                // selection instead of the row under the pointer; with no selection nothing
                // happens.
                if (mouseEvent.getClickCount() == 2) {
                    final BrokerDocumentProxy contactProxy = documentTableView.getSelectionModel().getSelectedItem();
                    if (contactProxy != null) {
                        getPresenter().editDocument(contactProxy);
                    }
                }
            }
        });
    }

    private void setContextMenu() {
        // Rows are reused for different items as the table scrolls, so each row builds its menu
        // once and rebinds the handlers on every updateItem to the item it now shows.
        documentTableView.setRowFactory(new Callback<TableView<BrokerDocumentProxy>, TableRow<BrokerDocumentProxy>>() {
            public TableRow<BrokerDocumentProxy> call(TableView<BrokerDocumentProxy> brokerTableView) {

                return new TableRow<BrokerDocumentProxy>() {
                    final MenuItem add = new MenuItem("Add");
                    final MenuItem edit = new MenuItem("Edit");
                    final ContextMenu contextMenu = new ContextMenu(add, edit);

                    @Override
                    protected void updateItem(BrokerDocumentProxy contactProxy, boolean empty) {
                        super.updateItem(contactProxy, empty);
                        // Empty rows past the last document get no menu, so on an empty table Add
                        // can be reached only through the button.
                        if (!empty && contactProxy != null) {
                            add.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(final ActionEvent actionEvent) {
                                    // Add ignores which row was clicked.
                                    getPresenter().addDocument();
                                }
                            });

                            edit.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(final ActionEvent actionEvent) {
                                    // Uses the item passed to this update, so Edit acts on the row
                                    // the menu belongs to even if the table selection differs.
                                    getPresenter().editDocument(contactProxy);
                                }
                            });
                            // The permission is read again on every row update, so the menu items
                            // follow the current subject's rights as rows are redrawn.
                            add.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_DOCUMENTS));
                            edit.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_DOCUMENTS));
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
        getPresenter().addDocument();
    }

    @FXML
    public void onEdit() {
        // The selection may be null, and editDocument then does nothing.
        BrokerDocumentProxy documentProxy = documentTableView.getSelectionModel().getSelectedItem();
        getPresenter().editDocument(documentProxy);
    }

}
