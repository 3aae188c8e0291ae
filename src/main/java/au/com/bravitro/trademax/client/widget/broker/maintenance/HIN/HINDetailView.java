/*
 * Builds the HIN detail table, with one column per field of the row proxy. The presenter pushes
 * rows straight into hinDetailTableView. Each column reads its cell from the matching property of
 * that row's proxy.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.HIN;

import au.com.bravitro.trademax.client.domain.broker.BrokerHinDetailProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class HINDetailView extends AbstractFXView<HINDetailPresenter> {

    @FXML
    TableView<BrokerHinDetailProxy> hinDetailTableView;

    @FXML
    private TableColumn<BrokerHinDetailProxy, String> hinColumn;

    @FXML
    private TableColumn<BrokerHinDetailProxy, String> sbnColumn;

    @FXML
    private TableColumn<BrokerHinDetailProxy, String> defaultHINColumn;

    @FXML
    private TableColumn<BrokerHinDetailProxy, String> currentHINColumn;

    @FXML
    private TableColumn<BrokerHinDetailProxy, String> emailAddressColumn;

    @FXML
    private TableColumn<BrokerHinDetailProxy, String> emailPurposeColumn;

    @FXML
    private TableColumn<BrokerHinDetailProxy, String> bsbColumn;

    @FXML
    private TableColumn<BrokerHinDetailProxy, String> bankAccountNoColumn;

    @FXML
    private TableColumn<BrokerHinDetailProxy, String> bankAccountNameColumn;

    @FXML
    private TableColumn<BrokerHinDetailProxy, String> currentBankAccountFlagColumn;

    /**
     * initTableView has to follow initWidget, because it dereferences the table and column fields
     * that the binding step fills; in the other order the first setter call would throw a
     * NullPointerException.
     */
    public HINDetailView() {
        initWidget(FXBinder.createAndBindUi(this));
        initTableView();
    }


    private void initTableView() {

        // The table takes the single shared policy instance from getInstance instead of creating
        // one per view.
        hinDetailTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // Each factory hands back the row proxy's own property rather than a copied value, so a
        // cell follows that property for as long as the row is shown.
        hinColumn.setCellValueFactory(new ObservableValueFactory<BrokerHinDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerHinDetailProxy value) {
                return value.hinProperty();
            }
        });

        sbnColumn.setCellValueFactory(new ObservableValueFactory<BrokerHinDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerHinDetailProxy value) {
                return value.sbnProperty();
            }
        });

        // The default-HIN flag is exposed as a String property, so this column shows the flag's
        // text as stored.
        defaultHINColumn.setCellValueFactory(new ObservableValueFactory<BrokerHinDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerHinDetailProxy value) {
                return value.defaultFlagProperty();
            }
        });

        // The current-HIN flag is shown as text in the same way as the default flag.
        currentHINColumn.setCellValueFactory(new ObservableValueFactory<BrokerHinDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerHinDetailProxy value) {
                return value.hinCurrentFlagProperty();
            }
        });

        emailAddressColumn.setCellValueFactory(new ObservableValueFactory<BrokerHinDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerHinDetailProxy value) {
                return value.emailAddressProperty();
            }
        });

        emailPurposeColumn.setCellValueFactory(new ObservableValueFactory<BrokerHinDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerHinDetailProxy value) {
                return value.emailPurposeProperty();
            }
        });

        // The bsb column reads bsbCodeProperty.
        bsbColumn.setCellValueFactory(new ObservableValueFactory<BrokerHinDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerHinDetailProxy value) {
                return value.bsbCodeProperty();
            }
        });

        bankAccountNoColumn.setCellValueFactory(new ObservableValueFactory<BrokerHinDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerHinDetailProxy value) {
                return value.bankAccountNoProperty();
            }
        });

        bankAccountNameColumn.setCellValueFactory(new ObservableValueFactory<BrokerHinDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerHinDetailProxy value) {
                return value.bankAccountNameProperty();
            }
        });

        // The current bank account flag is also shown as its stored string.
        currentBankAccountFlagColumn.setCellValueFactory(new ObservableValueFactory<BrokerHinDetailProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerHinDetailProxy value) {
                return value.bankCurrentFlagProperty();
            }
        });
    }

    private void setContextMenu() {
        hinDetailTableView.setRowFactory(new Callback<TableView<BrokerHinDetailProxy>, TableRow<BrokerHinDetailProxy>>() {
            @Override
            public TableRow<BrokerHinDetailProxy> call(TableView<BrokerHinDetailProxy> hinDetailProxyTableView) {
                return new TableRow<BrokerHinDetailProxy>() {

                    private final MenuItem chessDetails = new MenuItem("CHESS Details");
                    private final MenuItem portfolio = new MenuItem("Portfolio Details");
                    final ContextMenu contextMenu = new ContextMenu(chessDetails, portfolio);

                    @Override
                    protected void updateItem(BrokerHinDetailProxy hinDetailProxy, boolean empty) {
                        super.updateItem(hinDetailProxy, empty);
                        if (!empty && hinDetailProxy != null) {

                            chessDetails.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().chessDetails(hinDetailProxy);
                                }
                            });

                            portfolio.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    getPresenter().showPortfolioTxnDetail(hinDetailProxy);
                                }
                            });

                            setContextMenu(contextMenu);
                        } else {
                            setContextMenu(null);
                        }
                    }
                };
            }
        });

    }


}
