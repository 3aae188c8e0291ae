/*
 * Shows a broker's financial settlement detail records in a read-only JavaFX table, with each
 * column bound to one property of BrokerFinSettDetailProxy. The constructor loads the FXML layout
 * through FXBinder first, then configures columns, cell renderers, a double-click handler and a
 * per-row context menu. Every user action ends in one of two presenter calls,
 * addFinSettlementDetail or editFinSettlementDetail, so this view keeps no record state of its
 * own. The context menu's Add and Edit items are enabled only when the current Shiro subject holds
 * ClientPermission.ACCOUNT_EDIT_BANK_DETAILS.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bank;

import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDetailProxy;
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
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.apache.shiro.SecurityUtils;

/**
 * The type argument ties the view to SettBankAccountsPresenter, which getPresenter() returns for
 * every action handler below.
 */
public class SettBankAccountsView extends AbstractFXView<SettBankAccountsPresenter> {

    @FXML
    TableView<BrokerFinSettDetailProxy> finSettTableView;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> finSettTypeColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> cmtFundColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> bankAccountNoColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> bankAccountNameColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> directDebitColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> defPayColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> defRecColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> currentColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> payGenColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> recGenColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> autoContraColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> settGroupColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> holdReasonColumn;
    @FXML
    TableColumn<BrokerFinSettDetailProxy, String> bsbColumn;
    @FXML
    Button addButton;
    @FXML
    Button editButton;
    /**
     * Exposed through getButtonPanel so that code outside the view can reach the panel holding the
     * add and edit buttons.
     */
    @FXML
    HBox buttonPanel;


    public SettBankAccountsView() {
        // This must come first because every later statement dereferences @FXML fields that the
        // binding populates.
        initWidget(FXBinder.createAndBindUi(this));

        finSettTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        // Cells never enter edit mode, so records change only through the presenter's add and edit
        // paths.
        finSettTableView.setEditable(false);
        // Each factory returns the proxy's live property rather than a copied value, so a cell
        // updates when that property later changes on the same proxy.
        finSettTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.finSettTypeProperty();
            }
        });
        cmtFundColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.cmtFundProperty();
            }
        });
        bankAccountNoColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.bankAccountNoProperty();
            }
        });
        bankAccountNameColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.bankAccountNameProperty();
            }
        });
        // The BSB column reads bsbCodeProperty, whose name differs from the column's.
        bsbColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.bsbCodeProperty();
            }
        });
        directDebitColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.dirDebitFlagProperty();
            }
        });
        defPayColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.defaultPaymentProperty();
            }
        });
        defRecColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.defaultReceiptProperty();
            }
        });
        currentColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.currentFlagProperty();
            }
        });
        payGenColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.payGenMethodProperty();
            }
        });
        recGenColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.recGenMethodProperty();
            }
        });
        autoContraColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.autoContraProperty();
            }
        });
        settGroupColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.settGroupProperty();
            }
        });
        holdReasonColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
                return value.holdReasonProperty();
            }
        });
        // Only these five flag columns use YesNoCellFactory; payGen, recGen, settGroup and
        // holdReason show their strings as they are.
        directDebitColumn.setCellFactory(new YesNoCellFactory<BrokerFinSettDetailProxy, String>());
        defPayColumn.setCellFactory(new YesNoCellFactory<BrokerFinSettDetailProxy, String>());
        defRecColumn.setCellFactory(new YesNoCellFactory<BrokerFinSettDetailProxy, String>());
        currentColumn.setCellFactory(new YesNoCellFactory<BrokerFinSettDetailProxy, String>());
        autoContraColumn.setCellFactory(new YesNoCellFactory<BrokerFinSettDetailProxy, String>());

        // Both of these attach behaviour to finSettTableView, which has to be bound before they
        // run.
        addMouseClickHandler();
        setContextMenu();
    }

    public TableView<BrokerFinSettDetailProxy> getFinSettTableView() {
        return finSettTableView;
    }

    public HBox getButtonPanel() {
        return buttonPanel;
    }

    private void addMouseClickHandler() {
        // The handler is added with addEventHandler, so it runs alongside the table's own click
        // handling, including its selection handling.
        finSettTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Only a click count of exactly 2 opens the editor, so a third rapid click,
                // reported as count 3, does nothing more.
                if (mouseEvent.getClickCount() == 2) {
                    BrokerFinSettDetailProxy finSettDetailProxy = finSettTableView.getSelectionModel().getSelectedItem();
                    // When nothing is selected, the selected item is null and the click is
                    // ignored.
                    if (finSettDetailProxy != null) {
                        getPresenter().editFinSettlementDetail(finSettDetailProxy);
                    }
                }
            }
        });
    }

    private void setContextMenu() {
        // The factory gives every row it creates its own Add and Edit items and its own
        // ContextMenu, and these are reused as the table recycles that row for other records.
        finSettTableView.setRowFactory(new Callback<TableView<BrokerFinSettDetailProxy>, TableRow<BrokerFinSettDetailProxy>>() {
            @Override
            public TableRow<BrokerFinSettDetailProxy> call(final TableView<BrokerFinSettDetailProxy> brokerTableView) {
                return new TableRow<BrokerFinSettDetailProxy>() {
                    final MenuItem add = new MenuItem("Add");
                    final MenuItem edit = new MenuItem("Edit");
                    final ContextMenu contextMenu = new ContextMenu(add, edit);

                    @Override
                    protected void updateItem(final BrokerFinSettDetailProxy finSettDetailProxy, boolean empty) {
                        // The superclass call must come first so that the row's item and empty
                        // state are current before the menu is decided.
                        super.updateItem(finSettDetailProxy, empty);

                        // Empty rows and rows without a record get no menu, so right-clicking
                        // blank space shows nothing.
                        if (!empty && finSettDetailProxy != null) {
                            // The handlers are replaced on every update because the row is
                            // recycled. For example, if a row that showed record A is reused for
                            // record B, the Edit closure now captures B, not A.
                            add.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().addFinSettlementDetail();
                                }
                            });
                            edit.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().editFinSettlementDetail(finSettDetailProxy);
                                }
                            });
                            // The permission is checked on each row update rather than once, so a
                            // change in the subject's permissions takes effect as rows refresh.
                            // Add and Edit are governed by the same permission.
                            add.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_BANK_DETAILS));
                            edit.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_BANK_DETAILS));
                            setContextMenu(contextMenu);
                        }
                        else {
                            // Clearing the menu here stops a recycled, now-empty row from still
                            // offering a menu that was bound to its previous record.
                            setContextMenu(null);
                        }
                    }
                };
            }
        });
    }

    /**
     * This handler takes no arguments and starts a new record regardless of which row is selected.
     */
    @FXML
    public void onAdd() {
        getPresenter().addFinSettlementDetail();
    }

    /**
     * This passes the selected item directly, so the presenter receives null when no row is
     * selected. The double-click path, by contrast, skips that case.
     */
    @FXML
    public void onEdit() {
        getPresenter().editFinSettlementDetail(finSettTableView.getSelectionModel().getSelectedItem());
    }
}
