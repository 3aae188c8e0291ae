/*
 * Shows a table of broker statements for one account and sends user actions on its rows to the
 * presenter. The constructor loads the FXML-bound UI, wires each column to a property of the row's
 * BrokerStatementProxy, and installs a per-row context menu and a double-click handler. Last, it
 * hands the table to the broker column order manager under a fixed ordering key. Double-clicking a
 * selected row and choosing Settings both call the presenter's updateSettings with that statement.
 * Request Statement calls requestStatement and is added to a row's menu only when the current
 * subject holds the matching permission.
 */
package au.com.bravitro.trademax.client.widget.broker.statements;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.domain.broker.BrokerStatementProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidgetTableConfig;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import org.apache.shiro.SecurityUtils;

public class BrokerStatementView extends AbstractFXView<BrokerStatementPresenter> {

    @FXML
    TextField accountNumber;

    @FXML
    TextField accountName;

    @FXML
    TextField adviserCode;

    /**
     * Set from the FXML layout during createAndBindUi, so no method may touch it before that call
     * in the constructor.
     */
    @FXML
    TableView<BrokerStatementProxy> statementTableView;

    @FXML
    private TableColumn<BrokerStatementProxy, String> statementTypeColumn;

    @FXML
    private TableColumn<BrokerStatementProxy, String> portfolioColumn;

    @FXML
    private TableColumn<BrokerStatementProxy, String> hinColumn;

    @FXML
    private TableColumn<BrokerStatementProxy, Date> nextStmtDateColumn;

    @FXML
    private TableColumn<BrokerStatementProxy, Date> lastStmtDateColumn;

    @FXML
    private TableColumn<BrokerStatementProxy, String> frequencyColumn;

    @Inject
    public BrokerStatementView(@Named("BrokerTableColumnOrderManager") final TableColumnOrderManager brokerTableColumnOrderManager) {
        // initWidget takes the root node returned by the FXML load, and every later step works on
        // the injected controls.
        initWidget(FXBinder.createAndBindUi(this));
        initTableView();
        setContextMenu();
        addMouseClickHandler();


        // Runs last, so the manager gets columns that already have their value and cell factories.
        brokerTableColumnOrderManager
            .orderColumnsAndRegister(
                BrokerWidgetTableConfig.BROKER_STATEMENTS_STATEMENT_TABLE_ORDERING_KEY.getValue(),
                statementTableView);
    }

    /**
     * Each column reads a live property of the row's proxy through getObservableValue. Because the
     * table observes these properties, a change to a proxy's property updates its cell without
     * reloading the rows.
     */
    private void initTableView() {
        statementTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        statementTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerStatementProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerStatementProxy value) {
                return value.typeProperty();
            }
        });

        hinColumn.setCellValueFactory(new ObservableValueFactory<BrokerStatementProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerStatementProxy value) {
                return value.HINProperty();
            }
        });

        // The portfolio column shows the portfolio id.
        portfolioColumn.setCellValueFactory(new ObservableValueFactory<BrokerStatementProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerStatementProxy value) {
                return value.portfolioIdProperty();
            }
        });

        lastStmtDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerStatementProxy, Date>() {

            @Override
            protected ObservableValue<Date> getObservableValue(BrokerStatementProxy value) {
                return value.lastStatementDateProperty();
            }
        });

        nextStmtDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerStatementProxy, Date>() {

            @Override
            protected ObservableValue<Date> getObservableValue(BrokerStatementProxy value) {
                return value.nextStatementDateProperty();
            }
        });

        frequencyColumn.setCellValueFactory(new ObservableValueFactory<BrokerStatementProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(BrokerStatementProxy value) {
                return value.frequencyDescrProperty();
            }
        });

        // Only the two Date columns get DateCellFactory. The String columns keep the default cell,
        // which shows the value's text.
        lastStmtDateColumn.setCellFactory(new DateCellFactory());
        nextStmtDateColumn.setCellFactory(new DateCellFactory());
    }

    /**
     * The handler acts on the table's current selection, not on the clicked node. It fires only
     * when getClickCount() is exactly 2, so a triple click (count 3) does not call updateSettings
     * a second time. With nothing selected it does nothing.
     */
    private void addMouseClickHandler() {
        statementTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {
                    BrokerStatementProxy stmtProxy = statementTableView.getSelectionModel().getSelectedItem();
                    if (stmtProxy != null) {
                        getPresenter().updateSettings(stmtProxy);
                    }
                }
            }
        });
    }

    /**
     * Each TableRow built by this factory owns one ContextMenu and its own two MenuItems. Rows are
     * reused for different statements, so updateItem points the item actions at whichever
     * statement the row shows now.
     */
    private void setContextMenu() {
        statementTableView.setRowFactory(new Callback<TableView<BrokerStatementProxy>, TableRow<BrokerStatementProxy>>() {
            @Override
            public TableRow<BrokerStatementProxy> call(TableView<BrokerStatementProxy> BrokerStatementProxyTableView) {
                return new TableRow<BrokerStatementProxy>() {
                    final MenuItem reqStatement = new MenuItem("Request Statement");
                    final MenuItem settings = new MenuItem("Settings");
                    final ContextMenu contextMenu = new ContextMenu();
                    {
                        // The permission is checked once, when the row object is built, not when
                        // the menu opens. A permission change therefore affects only rows created
                        // afterwards.
                        if (SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_IBROKER_REQUEST_STATEMENT)) {
                            contextMenu.getItems().add(reqStatement);
                        }

                        contextMenu.getItems().add(settings);
                    }
                    @Override
                    protected void updateItem(final BrokerStatementProxy statementProxy, boolean empty) {
                        // super.updateItem runs first so the row's item and empty state are
                        // current before the menu is set up.
                        super.updateItem(statementProxy, empty);
                        if (!empty && statementProxy != null) {

                            // The new handlers capture the statementProxy from this call and
                            // replace those from the row's previous item. Without this, a reused
                            // row would act on a stale statement.
                            reqStatement.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().requestStatement(statementProxy);
                                }
                            });

                            settings.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().updateSettings(statementProxy);
                                }
                            });

                            setContextMenu(contextMenu);
                        } else {
                            // Empty rows, and rows whose item is null, get no menu, so
                            // right-clicking them shows nothing.
                            setContextMenu(null);
                        }
                    }
                };
            }
        });
    }
}
