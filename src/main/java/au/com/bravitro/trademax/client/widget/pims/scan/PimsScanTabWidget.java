/*
 * Drives a scan tab that searches holdings, contract notes and orders by shared toolbar criteria
 * plus per-pane filters, and shows the results of the expanded titled pane in one central table.
 * Each doSearch* method reads the form at call time, calls the matching scan on the PIMS context
 * and hands the response to a callback, guarded by a request token. The same methods serve
 * on-screen search, capped at 1000 rows, and export re-queries, capped at 50000 rows.
 * updateContents swaps the table, totals labels and Export binding whenever a pane expands or
 * collapses, and republishes that table's selection. The selection feeds selectionDetailsProperty,
 * which loads CRM details into the account detail widget and supplies account and security to the
 * Buy/Sell context menu, while a double-click posts a PimsSelectAccountEvent.
 */
package au.com.bravitro.trademax.client.widget.pims.scan;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsBranchProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsCRMDetailsProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsDemographicProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsHoldingTypeProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsOrderStatusProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanCnoteProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanHoldingProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanOrderProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsScanProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.ComparisonTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.PimsDemographicSuggestBoxSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.converter.NullItemStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.multivalue.KeyProvider;
import au.com.bravitro.trademax.client.support.multivalue.MultiValueTextField;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.pims.PimsSelectAccountEvent;
import au.com.bravitro.trademax.client.widget.pims.PimsTabWidget;
import au.com.bravitro.trademax.client.widget.pims.scan.detail.PimsScanAccountDetailWidget;
import au.com.bravitro.trademax.client.widget.pims.scan.table.PimsScanCnoteTable;
import au.com.bravitro.trademax.client.widget.pims.scan.table.PimsScanHoldingTable;
import au.com.bravitro.trademax.client.widget.pims.scan.table.PimsScanOrderTable;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.shiro.SecurityUtils;

/**
 * Uses requestTokenFactory, pimsContextProvider, orderPadPresenterProvider, getNode,
 * getWidgetProgress and maskNull without declaring them, so they come from PimsTabWidget.
 */
public class PimsScanTabWidget extends PimsTabWidget {
    /**
     * Row cap for an on-screen search. When a response still reports more results, the matching
     * hasMore* flag is set, and Export then re-queries instead of writing out the table.
     */
    private static final int MAX_CLIENT_RECORDS = 1000;
    /**
     * Row cap for the export re-query, also quoted to the user in the more-results message.
     */
    private static final int MAX_EXPORT_RECORDS = 50000;
    @FXML
    private TitledPane holdingsTitledPane;
    @FXML
    private TitledPane cnotesTitledPane;
    @FXML
    private TitledPane ordersTitledPane;
    @FXML
    private MultiValueTextField<AdviserCodeProxy> adviserCode;
    @FXML
    private MultiValueTextField<PimsBranchProxy> branch;
    @FXML
    private TextField accountNumbers;
    @FXML
    private MultiValueTextField<PimsDemographicProxy> demographics;
    @FXML
    private ChoiceBox<ComparisonTypeProxy> unitsComparisonType;
    @FXML
    private TextField units;
    @FXML
    private BorderPane contentBorderPane;
    @FXML
    private ChoiceBox<PimsHoldingTypeProxy> holdingTypeBox;
    @FXML
    private DateTextField holdingExpiryDate;
    @FXML
    private DateTextField cnoteFromDate;
    @FXML
    private DateTextField cnoteToDate;
    @FXML
    private ChoiceBox<String> cnoteSideBox;
    @FXML
    private DateTextField orderFromDate;
    @FXML
    private DateTextField orderToDate;
    @FXML
    private TextField minimumCmt;
    @FXML
    private ChoiceBox<PimsOrderStatusProxy> orderStatusBox;
    @FXML
    private ChoiceBox<String> orderSideBox;
    @FXML
    private TextField securityCode;
    @FXML
    private ChoiceBox<String> exchangeCode;
    @FXML
    private Button exportButton;
    @FXML
    private Button searchButton;
    @FXML
    private PimsScanAccountDetailWidget accountDetailWidget;
    @FXML
    private RadioButton allDemographics;
    @FXML
    private RadioButton anyDemographics;
    @FXML
    private Label totalUnits;
    @FXML
    private Label totalChessUnits;
    @FXML
    private Label totalUnitsCaption;
    @FXML
    private Label totalChessUnitsCaption;
    /**
     * Built in the constructor rather than injected from FXML. updateContents places only one of
     * them in contentBorderPane at a time.
     */
    private final PimsScanHoldingTable holdingsTable;
    private final PimsScanCnoteTable cnotesTable;
    private final PimsScanOrderTable ordersTable;
    private final CsvExporter csvExporter;
    private final EventBus eventBus;
    private final Provider<MessageBox> messageBoxProvider;
    private final Provider<ClientContext> clientContextProvider;
    /**
     * A separate factory instance from the one the searches use, so CRM detail lookups take tokens
     * from their own sequence.
     */
    private final RequestTokenFactory accountDetailTokenFactory;
    /**
     * Account, security and units of the row selected in the displayed table, or null. The three
     * setSelectionDetails overloads set it, and the context menu actions read it.
     */
    private final Property<SelectionDetails> selectionDetailsProperty = new SimpleObjectProperty<>();
    private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
    /**
     * Records whether the last displayed search of each kind was cut off at MAX_CLIENT_RECORDS.
     * Only the success callbacks of the on-screen searches set these flags, and the export methods
     * read them.
     */
    private boolean hasMoreHoldings = false;
    private boolean hasMoreCnotes = false;
    private boolean hasMoreOrders = false;

    @Inject
    public PimsScanTabWidget(RequestTokenFactory requestTokenFactory,
                             Provider<PimsContext> pimsContextProvider,
                             Provider<OrderPadPresenter> orderPadPresenterProvider,
                             CsvExporter csvExporter,
                             Provider<RequestTokenFactory> requestTokenFactoryProvider,
                             Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
                             Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
                             EventBus eventBus,
                             Provider<MessageBox> messageBoxProvider,
                             Provider<ClientContext> clientContextProvider) {
        super(requestTokenFactory, pimsContextProvider, orderPadPresenterProvider, tmcOrderPadPresenterProvider);
        this.csvExporter = csvExporter;
        this.eventBus = eventBus;
        this.messageBoxProvider = messageBoxProvider;
        this.clientContextProvider = clientContextProvider;

        this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
        accountDetailTokenFactory = requestTokenFactoryProvider.get();

        demographics.setSearch(new SuggestBoxSearchCategory("Demographics", new PimsDemographicSuggestBoxSearch(pimsContextProvider), 10));
        // Demographics are keyed by their description text, so two entries with equal descriptions
        // share a key.
        demographics.setKeyProvider(new KeyProvider<PimsDemographicProxy>() {
            @Override
            public Object getKey(PimsDemographicProxy value) {
                return value.descriptionProperty().get();
            }
        });
        demographics.setConverter(new ComboBoxStringConverter<PimsDemographicProxy>() {
            @Override
            public String toString(PimsDemographicProxy pimsDemographicProxy) {
                return pimsDemographicProxy.descriptionProperty().get();
            }

        });

        adviserCode.setSearch(new SuggestBoxSearchCategory("Adviser Codes", new AdviserCodeSuggestBoxSearch(clientContextProvider), 10));
        // Adviser codes are keyed by the whole AdviserCodeId, but only its code part is displayed.
        // Two ids with the same code and different organisations therefore look alike in the
        // field.
        adviserCode.setKeyProvider(new KeyProvider<AdviserCodeProxy>() {
            @Override
            public Object getKey(AdviserCodeProxy value) {
                return value.getAdviserCodeId();
            }
        });
        adviserCode.setConverter(new ComboBoxStringConverter<AdviserCodeProxy>() {
            @Override
            public String toString(AdviserCodeProxy adviserCodeProxy) {
                return adviserCodeProxy.getAdviserCodeId().getAdviserCode();
            }
        });

        // The branch field gets its suggestion search only when findBranches replies, and that
        // search is built over the fetched list. Until then the field has no search, while the key
        // provider and converter below are set at once.
        pimsContextProvider.get().findBranches().fire(new AbstractReceiver<List<PimsBranchProxy>>() {
            public void onSuccess(List<PimsBranchProxy> response) {
                branch.setSearch(new SuggestBoxSearchCategory("Branches", new PimsBranchSuggestBoxSearch(response), 10));
            }
        });
        // The key is a BranchIdProxy of account source, organisation code and branch code, whereas
        // the converter shows only the branch code.
        branch.setKeyProvider(new KeyProvider<PimsBranchProxy>() {
            @Override
            public Object getKey(PimsBranchProxy value) {
                AccountSourceProxy accountSource = value.accountSourceProperty().get();
                String org = value.organisationCodeProperty().get();
                String code = value.codeProperty().get();
                return BranchIdProxy.Util.create(accountSource, org, code);
            }
        });
        branch.setConverter(new ComboBoxStringConverter<PimsBranchProxy>() {
            @Override
            public String toString(PimsBranchProxy pimsBranchProxy) {
                return pimsBranchProxy.codeProperty().get();
            }
        });

        holdingsTable = new PimsScanHoldingTable();
        cnotesTable = new PimsScanCnoteTable();
        ordersTable = new PimsScanOrderTable();
        configureContextMenus();
        accountDetailWidget.init(this, eventBus);
        // One listener serves all three panes: any expand or collapse re-runs updateContents,
        // which picks the table by which pane is expanded.
        ChangeListener<Boolean> expandedListener = new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                updateContents();
            }
        };
        holdingsTitledPane.expandedProperty().addListener(expandedListener);
        cnotesTitledPane.expandedProperty().addListener(expandedListener);
        ordersTitledPane.expandedProperty().addListener(expandedListener);

        updateContents();
        // Each caption stands beside its total: left of the units', right of the CHESS units', as their columns adjoin.
        totalUnitsCaption.translateXProperty().bind(totalUnits.translateXProperty().subtract(totalUnitsCaption.widthProperty()).subtract(4));
        totalChessUnitsCaption.translateXProperty().bind(totalChessUnits.translateXProperty().add(totalChessUnits.widthProperty()).add(4));
        // The CHESS caption shows and hides with its total, which updateContents makes visible
        // only for holdings.
        totalChessUnitsCaption.visibleProperty().bind(totalChessUnits.visibleProperty());

        configureHoldings();
        configureCnotes();
        configureOrders();
        configureExchange();
        configureUnitsComparisonType();
        configureSelectionListener();
        configureDoubleClick();
        configureExpiryDate();

        // allDemographics.isSelected() is what every scan receives, so starting on "any" sends
        // false until the user switches.
        anyDemographics.setSelected(true);
    }

    /**
     * A single ContextMenu instance is shared by all three tables. Its actions ignore which table
     * opened it and act on selectionDetailsProperty, which updateContents keeps in step with the
     * shown table. Nothing happens when no row is selected.
     */
    private void configureContextMenus() {
        MenuItem placeBuy = new MenuItem("Place Order (Buy)");
        placeBuy.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                SelectionDetails selectionDetails = selectionDetailsProperty.getValue();
                if (selectionDetails != null) {
                    placeOrder(SideTypeProxy.BUY, selectionDetails.isEquity(), selectionDetails.organisationCode, selectionDetails.accountCode, selectionDetails.optionAccountCode, selectionDetails.getSecurityCode(), selectionDetails.getUnits());
                }
            }
        });

        MenuItem placeSell = new MenuItem("Place Order (Sell)");
        placeSell.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                SelectionDetails selectionDetails = selectionDetailsProperty.getValue();
                if (selectionDetails != null) {
                    placeOrder(SideTypeProxy.SELL, selectionDetails.isEquity(), selectionDetails.organisationCode, selectionDetails.accountCode, selectionDetails.optionAccountCode, selectionDetails.getSecurityCode(), selectionDetails.getUnits());
                }
            }
        });

        ContextMenu contextMenu = new ContextMenu(placeBuy, placeSell);
        holdingsTable.setContextMenu(contextMenu);
        cnotesTable.setContextMenu(contextMenu);
        ordersTable.setContextMenu(contextMenu);
    }

    /**
     * An equity request uses the PIMS_SHARES account built from accountNumber; any other request
     * uses the PIMS_DCA account built from optionAccountNumber. For example, equity false,
     * organisation "X" and option account "O1" give PIMS_DCA/X/O1. The remote isTradePermitted
     * check runs first, and its reply decides between opening the order pad and posting a
     * notification. The instrument is always on Exchange.ASX, and units are converted to a
     * BigDecimal.
     */
    public void placeOrder(SideTypeProxy sideType, boolean equity, String organisationCode, String accountNumber, String optionAccountNumber, final String securityCode, int units) {
        final AccountIdProxy accountId;
        if (equity) {
            accountId = AccountIdProxy.Util.create(AccountSourceProxy.PIMS_SHARES, organisationCode, accountNumber);
        } else {
            accountId = AccountIdProxy.Util.create(AccountSourceProxy.PIMS_DCA, organisationCode, optionAccountNumber);
        }

        backOfficeAccountContextProvider.get().isTradePermitted(accountId).fire(new AbstractReceiver<Boolean>(getNode()) {
            @Override
            public void onSuccess(Boolean response) {
                // Both checks must pass: the server's answer for this account and the current
                // Shiro subject's TRADE_ACCESS_ORDER_ENTRY permission.
                if (response && SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY))
                    orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder().instrument(Exchange.ASX, securityCode).accountId(accountId).units(new BigDecimal(units)).side(sideType).build(), PimsScanTabWidget.this.getNode());
                else
                    eventBus.post(new ShowNotificationEvent("Trade permission denied."));
            }
        });
    }

    /**
     * The expiry filter is entered and shown as a short month name plus a four-digit year, with no
     * day.
     */
    private void configureExpiryDate() {
        holdingExpiryDate.setDateFormat(new SimpleDateFormat("MMM yyyy"));
    }

    /**
     * Each table's selection feeds its own setSelectionDetails overload, and the property listener
     * turns the result into a CRM lookup. The account id prefers the shares account code as
     * PIMS_SHARES and falls back to the option account code as PIMS_DCA.
     */
    private void configureSelectionListener() {
        holdingsTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PimsScanHoldingProxy>() {
            @Override
            public void changed(ObservableValue<? extends PimsScanHoldingProxy> observableValue, PimsScanHoldingProxy oldValue, PimsScanHoldingProxy newValue) {
                setSelectionDetails(newValue);
            }
        });
        cnotesTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PimsScanCnoteProxy>() {
            @Override
            public void changed(ObservableValue<? extends PimsScanCnoteProxy> observableValue, PimsScanCnoteProxy oldValue, PimsScanCnoteProxy newValue) {
                setSelectionDetails(newValue);
            }
        });
        ordersTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PimsScanOrderProxy>() {
            @Override
            public void changed(ObservableValue<? extends PimsScanOrderProxy> observableValue, PimsScanOrderProxy oldValue, PimsScanOrderProxy newValue) {
                setSelectionDetails(newValue);
            }
        });
        // Change listeners are notified only when the new value is not equal to the old one.
        // SelectionDetails.equals therefore decides whether a reselection triggers a new CRM
        // lookup.
        selectionDetailsProperty.addListener(new ChangeListener<SelectionDetails>() {
            @Override
            public void changed(ObservableValue<? extends SelectionDetails> observableValue, SelectionDetails oldValue, final SelectionDetails newValue) {
                // A token is taken on every change, including a change to null. A lookup's reply
                // is shown only while its own token is still current.
                final RequestToken token = accountDetailTokenFactory.take();
                if (newValue != null) {
                    AccountIdProxy accountId = null;
                    if (!Strings.isNullOrEmpty(newValue.getAccountCode())) {
                        accountId = AccountIdProxy.Util.create(AccountSourceProxy.PIMS_SHARES, newValue.getOrganisationCode(), newValue.getAccountCode());
                    } else if (!Strings.isNullOrEmpty((newValue.getOptionAccountCode()))) {
                        accountId = AccountIdProxy.Util.create(AccountSourceProxy.PIMS_DCA, newValue.getOrganisationCode(), newValue.getOptionAccountCode());
                    }
                    pimsContextProvider.get().findCRMDetails(accountId).fire(new AbstractReceiver<PimsCRMDetailsProxy>(accountDetailWidget) {
                        @Override
                        public void onSuccess(PimsCRMDetailsProxy response) {
                            if (token.isCurrent()) {
                                // Security code and units come from the selection captured by this
                                // listener, not from the CRM response.
                                accountDetailWidget.setDetails(response, newValue.getSecurityCode(), newValue.getUnits());
                            }
                        }
                    });
                } else {
                    // Clearing is immediate and makes no request.
                    accountDetailWidget.setDetails(null, null, null);
                }
            }
        });
        // Starts with an empty detail panel, because the earlier updateContents call ran before
        // this listener existed.
        accountDetailWidget.setDetails(null, null, null);
    }

    /**
     * A handler acts only on a click count of 2 on a row that holds an item, so double-clicks on
     * empty filler rows are ignored. Holding and contract-note rows carry their own equity flag.
     * Order rows ask isOption for the security on ASX and pass its negation, so for orders the
     * account event is posted only after that reply.
     */
    private void configureDoubleClick() {
        holdingsTable.setTableRowOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {
                    // The cast relies on the handler being installed on table rows, so the event
                    // source is the clicked row.
                    TableRow<PimsScanHoldingProxy> tableRow = (TableRow<PimsScanHoldingProxy>) mouseEvent.getSource();
                    if (tableRow.itemProperty().getValue() != null) {
                        PimsScanHoldingProxy value = tableRow.itemProperty().getValue();
                        onDoubleClick(value.organisationCodeProperty().getValue(), value.accountCodeProperty().getValue(), value.optionAccountCodeProperty().getValue(), value.isEquityProperty().get());
                    }
                }
            }
        });
        cnotesTable.setTableRowOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {
                    TableRow<PimsScanCnoteProxy> tableRow = (TableRow<PimsScanCnoteProxy>) mouseEvent.getSource();
                    if (tableRow.itemProperty().getValue() != null) {
                        PimsScanCnoteProxy value = tableRow.itemProperty().getValue();
                        onDoubleClick(value.organisationCodeProperty().getValue(), value.accountCodeProperty().getValue(), value.optionAccountCodeProperty().getValue(), value.isEquityProperty().getValue());
                    }
                }
            }
        });
        ordersTable.setTableRowOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {
                    TableRow<PimsScanOrderProxy> tableRow = (TableRow<PimsScanOrderProxy>) mouseEvent.getSource();
                    if (tableRow.itemProperty().getValue() != null) {
                        final PimsScanOrderProxy value = tableRow.itemProperty().getValue();
                        clientContextProvider.get().isOption(Exchange.ASX, value.securityCodeProperty().getValue()).fire(new AbstractReceiver<Boolean>() {
                            @Override
                            public void onSuccess(Boolean isOption) {
                                onDoubleClick(value.organisationCodeProperty().getValue(), value.accountCodeProperty().getValue(), value.optionAccountCodeProperty().getValue(), !isOption);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The shares account wins when it exists and either the row is equity or there is no option
     * account; otherwise the option account is used as PIMS_DCA. With account "A1" and option
     * "O1", equity gives PIMS_SHARES/A1 and non-equity gives PIMS_DCA/O1. Account only gives
     * PIMS_SHARES even for non-equity, and with neither an event with a null id is posted.
     */
    private void onDoubleClick(String organisationCode, String accountCode, String optionAccountCode, boolean isEquity) {
        AccountIdProxy accountId = null;
        boolean hasAccount = !Strings.isNullOrEmpty(accountCode);
        boolean hasOptionAccount = !Strings.isNullOrEmpty(optionAccountCode);
        if (hasAccount && (isEquity || !hasOptionAccount)) {
            accountId = AccountIdProxy.Util.create(AccountSourceProxy.PIMS_SHARES, organisationCode, accountCode);
        } else if (hasOptionAccount) {
            accountId = AccountIdProxy.Util.create(AccountSourceProxy.PIMS_DCA, organisationCode, optionAccountCode);
        }
        eventBus.post(new PimsSelectAccountEvent(accountId));
    }

    /**
     * Order rows carry no equity flag, so the details are published at once with equity true and
     * corrected to the negation of isOption when that reply arrives. The correction mutates the
     * object already in the property, so no change event fires and the CRM lookup is not repeated.
     * The context menu reads the flag at click time.
     */
    private void setSelectionDetails(PimsScanOrderProxy newValue) {
        if (newValue != null) {
            final SelectionDetails details = new SelectionDetails(newValue.organisationCodeProperty().getValue(), newValue.accountCodeProperty().getValue(), newValue.optionAccountCodeProperty().getValue(), newValue.securityCodeProperty().getValue(), newValue.unitsProperty().getValue(), true);
            selectionDetailsProperty.setValue(details);
            clientContextProvider.get().isOption(Exchange.ASX, newValue.securityCodeProperty().get()).fire(new AbstractReceiver<Boolean>() {
                @Override
                public void onSuccess(Boolean isOption) {
                    details.setEquity(!isOption);
                }
            });
        } else {
            selectionDetailsProperty.setValue(null);
        }
    }

    /**
     * Units for a contract note come from its contract units, and equity comes from the row's own
     * flag.
     */
    private void setSelectionDetails(PimsScanCnoteProxy newValue) {
        if (newValue != null) {
            selectionDetailsProperty.setValue(new SelectionDetails(newValue.organisationCodeProperty().getValue(), newValue.accountCodeProperty().getValue(), newValue.optionAccountCodeProperty().getValue(), newValue.securityCodeProperty().getValue(), newValue.contractUnitsProperty().getValue(), newValue.isEquityProperty().get()));
        } else {
            selectionDetailsProperty.setValue(null);
        }
    }

    /**
     * Units and the equity flag come straight from the holding row.
     */
    private void setSelectionDetails(PimsScanHoldingProxy newValue) {
        if (newValue != null) {
            selectionDetailsProperty.setValue(new SelectionDetails(newValue.organisationCodeProperty().getValue(), newValue.accountCodeProperty().getValue(), newValue.optionAccountCodeProperty().getValue(), newValue.securityCodeProperty().getValue(), newValue.unitsProperty().getValue(), newValue.isEquityProperty().get()));
        } else {
            selectionDetailsProperty.setValue(null);
        }
    }

    /**
     * Contract notes are checked first, then orders, and holdings is the fallback, so holdings is
     * shown even when no pane is expanded. performSearch and onExport check holdings first and do
     * nothing when no pane is expanded. The chosen table takes the central slot, drives Export's
     * disabled state and the positions of the totals labels, and supplies the totals and the
     * current selection.
     */
    private void updateContents() {
        // Released before rebinding so that Export tracks the shown table's items and is disabled
        // exactly while that table is empty.
        exportButton.disableProperty().unbind();

        // Resets the CHESS total first, because only the holdings branch shows and rebinds it.
        // Unbinding here stops it from tracking the holdings columns while another table is shown.
        totalChessUnits.setVisible(false);
        totalUnits.translateXProperty().unbind();
        totalUnits.prefWidthProperty().unbind();
        totalChessUnits.translateXProperty().unbind();
        totalChessUnits.prefWidthProperty().unbind();

        if (cnotesTitledPane.isExpanded()) {
            contentBorderPane.setCenter(cnotesTable);
            exportButton.disableProperty().bind(Bindings.isEmpty(cnotesTable.getItems()));
            totalUnits.translateXProperty().bind(cnotesTable.totalUnitsXProperty());
            totalUnits.prefWidthProperty().bind(cnotesTable.totalUnitsWidthProperty());
            displayTotals(cnotesTable.getPimsScan());
            // Republishes this table's own selection so the detail panel and context menu follow
            // the switch of tables.
            setSelectionDetails(cnotesTable.getSelectionModel().getSelectedItem());
        } else if (ordersTitledPane.isExpanded()) {
            contentBorderPane.setCenter(ordersTable);
            exportButton.disableProperty().bind(Bindings.isEmpty(ordersTable.getItems()));
            totalUnits.translateXProperty().bind(ordersTable.totalUnitsXProperty());
            totalUnits.prefWidthProperty().bind(ordersTable.totalUnitsWidthProperty());
            displayTotals(ordersTable.getPimsScan());
            setSelectionDetails(ordersTable.getSelectionModel().getSelectedItem());
        } else {
            contentBorderPane.setCenter(holdingsTable);
            exportButton.disableProperty().bind(Bindings.isEmpty(holdingsTable.getItems()));
            totalUnits.translateXProperty().bind(holdingsTable.totalUnitsXProperty());
            totalUnits.prefWidthProperty().bind(holdingsTable.totalUnitsWidthProperty());
            totalChessUnits.translateXProperty().bind(holdingsTable.registeredUnitsXProperty());
            totalChessUnits.prefWidthProperty().bind(holdingsTable.registeredUnitsWidthProperty());
            totalChessUnits.setVisible(true);
            // Totals come from the scan last stored on the table through setPimsScan, so switching
            // panes restores that pane's totals without a new search.
            displayTotals(holdingsTable.getPimsScan());
            setSelectionDetails(holdingsTable.getSelectionModel().getSelectedItem());
        }
    }

    private void configureHoldings() {
        configureHoldingsType();
    }

    /**
     * The leading null item is selected by default and is passed to scanHoldings as the holding
     * type, alongside the enum's values.
     */
    private void configureHoldingsType() {
        holdingTypeBox.getItems().add(null);
        holdingTypeBox.getItems().addAll(PimsHoldingTypeProxy.values());
        holdingTypeBox.setConverter(new EnumStringConverter<PimsHoldingTypeProxy>());
        holdingTypeBox.getSelectionModel().select(0);
    }

    private void configureCnotes() {
        configureSide(cnoteSideBox);

        configureDateRange(cnoteFromDate, cnoteToDate);
    }

    private void configureOrders() {
        configureOrderStatus();

        configureSide(orderSideBox);

        configureDateRange(orderFromDate, orderToDate);
    }

    private void configureExchange() {
        // The null item is sent to the scans as a null exchange via emptyToNull; "ASX" is the only
        // other choice.
        exchangeCode.setConverter(new NullItemStringConverter());
        exchangeCode.getItems().setAll(null, "ASX");
        exchangeCode.setValue(null);
    }

    /**
     * Defaults to GREATER_THAN, which clearToolbar restores. The chosen value goes to every scan
     * together with the parsed units text.
     */
    private void configureUnitsComparisonType() {
        unitsComparisonType.setConverter(new EnumStringConverter<ComparisonTypeProxy>());
        unitsComparisonType.getItems().setAll(ComparisonTypeProxy.values());
        unitsComparisonType.setValue(ComparisonTypeProxy.GREATER_THAN);
    }

    /**
     * Shared by the contract-note and order panes. The doSearch methods map null, "Buy" and "Sell"
     * to a null, TRUE or FALSE isBuy.
     */
    private void configureSide(ChoiceBox<String> sideBox) {
        sideBox.setConverter(new NullItemStringConverter());
        sideBox.getItems().setAll(null, "Buy", "Sell");
        sideBox.setValue(null);
    }

    /**
     * Sets a three-month range ending today, and the clear methods call it again to restore these
     * defaults. The to date is today at 23:59:59.999, and the from date reuses the same calendar,
     * moved to midnight and back three months. Starting from the 15th, the from date is the 15th
     * three months earlier at 00:00. From the 31st, Calendar.add clamps to the last day of a
     * shorter target month.
     */
    private void configureDateRange(DateTextField fromDate, DateTextField toDate) {
        // Calendar.getInstance() is advised by TimeProviderAspect to apply the server time offset
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        toDate.setDateValue(cal.getTime());

        // The time fields are zeroed before the month shift so the from bound is the very start of
        // that day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MONTH, -3);
        fromDate.setDateValue(cal.getTime());
    }

    /**
     * The leading null item renders as "All" and is sent as a null status id. Statuses from
     * findOrderStatuses are appended after it when they arrive, so the null stays at index 0,
     * which clearOrdersPane reselects. A ChoiceBox converts items to text only, so fromString is
     * not reached here.
     */
    private void configureOrderStatus() {
        orderStatusBox.getItems().add(null);
        orderStatusBox.getSelectionModel().select(0);
        orderStatusBox.setConverter(new StringConverter<PimsOrderStatusProxy>() {
            @Override
            public String toString(PimsOrderStatusProxy pimsOrderStatusProxy) {
                if (pimsOrderStatusProxy == null) {
                    return "All";
                }
                return pimsOrderStatusProxy.descriptionProperty().getValue();
            }

            @Override
            public PimsOrderStatusProxy fromString(String s) {
                throw new UnsupportedOperationException();
            }
        });

        pimsContextProvider.get().findOrderStatuses().fire(new AbstractReceiver<List<PimsOrderStatusProxy>>() {
            @Override
            public void onSuccess(List<PimsOrderStatusProxy> response) {
                orderStatusBox.getItems().addAll(response);
            }
        });
    }

    /**
     * Resets the toolbar criteria and each pane's filters and empties all three tables. It then
     * re-runs updateContents so the Export binding and the selection follow the emptied shown
     * table.
     */
    @FXML
    public void onClear(ActionEvent actionEvent) {
        clearToolbar();
        clearHoldingsPane();
        clearCnotesPane();
        clearOrdersPane();

        updateContents();
    }

    private void clearToolbar() {
        exchangeCode.setValue(null);
        securityCode.setText("");
        adviserCode.clear();
        branch.clear();
        accountNumbers.setText("");
        unitsComparisonType.setValue(ComparisonTypeProxy.GREATER_THAN);
        units.setText("");
        minimumCmt.setText("");
        demographics.clear();
        anyDemographics.setSelected(true);
        // Blanks both totals labels until updateContents refills them from the shown table's
        // stored scan.
        displayTotals(null);
    }

    private void clearHoldingsPane() {
        holdingTypeBox.getSelectionModel().select(0);
        holdingExpiryDate.setDateValue(null);
        holdingsTable.getItems().clear();
    }

    private void clearCnotesPane() {
        configureDateRange(cnoteFromDate, cnoteToDate);
        cnoteSideBox.setValue(null);
        cnotesTable.getItems().clear();
    }

    private void clearOrdersPane() {
        configureDateRange(orderFromDate, orderToDate);
        orderStatusBox.getSelectionModel().select(0);
        orderSideBox.setValue(null);
        ordersTable.getItems().clear();
    }

    @FXML
    public void onSearch(ActionEvent actionEvent) {
        performSearch();
    }

    /**
     * Searches only the expanded pane, checked as holdings, contract notes, then orders. Nothing
     * is searched when no pane is expanded.
     */
    private void performSearch() {
        if (holdingsTitledPane.isExpanded()) {
            searchHoldings();
        } else if (cnotesTitledPane.isExpanded()) {
            searchCnotes();
        } else if (ordersTitledPane.isExpanded()) {
            searchOrders();
        }
    }

    /**
     * Fills the table, stores the whole scan on it for totals, and records hasMoreOrders. When the
     * server reports more rows, it warns the user with the count of rows actually returned.
     */
    private void searchOrders() {
        doSearchOrders(MAX_CLIENT_RECORDS, new Callback<PimsScanProxy<PimsScanOrderProxy>, Void>() {
            @Override
            public Void call(PimsScanProxy<PimsScanOrderProxy> response) {
                displayInTable(ordersTable, response.getResults());
                ordersTable.setPimsScan(response);
                displayTotals(response);
                hasMoreOrders = response.isMoreResults();
                if (response.isMoreResults()) {
                    displayMoreResults(response.getResults().size());
                }
                return null;
            }
        });
    }

    /**
     * Every criterion is read from the form when this runs, so the export path sends whatever is
     * entered at export time. Side "Sell" gives isBuy FALSE and no side gives null. Units text
     * that doesn't parse, such as "abc", is sent as null. The callback runs only while the token
     * taken at the start is still current, and both searches and export re-queries take tokens
     * from this same factory.
     */
    private void doSearchOrders(int maxResults, final Callback<PimsScanProxy<PimsScanOrderProxy>, Void> onSuccessCallback) {
        final RequestToken token = requestTokenFactory.take();
        final String s = maskNull(Strings.emptyToNull(orderSideBox.getValue()));
        Boolean isBuy = s == null ? null : "Buy".equals(s);
        Date fromDate = orderFromDate.getDateValue();
        Date toDate = orderToDate.getDateValue();
        PimsOrderStatusProxy orderStatus = orderStatusBox.getValue();
        // The "All" entry is null, so no status id is sent.
        Integer orderStatusId = orderStatus != null ? orderStatus.idProperty().getValue() : null;

        pimsContextProvider.get().scanOrders(
                Strings.emptyToNull(exchangeCode.getValue()),
                Strings.emptyToNull(securityCode.getText()),
                branch.getUnderlyingItems(),
                getSelectedAdviserCodes(),
                Strings.emptyToNull(accountNumbers.getText()),
                unitsComparisonType.getValue(),
                toInteger(units.getText()),
                fromDate,
                toDate,
                isBuy,
                orderStatusId,
                toBigDecimal(minimumCmt.getText()),
                demographics.getUnderlyingItems(),
                allDemographics.isSelected(),
                maxResults)
                .fire(new AbstractReceiver<PimsScanProxy<PimsScanOrderProxy>>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(PimsScanProxy<PimsScanOrderProxy> response) {
                        if (token.isCurrent()) {
                            onSuccessCallback.call(response);
                        }
                    }
                });
    }

    /**
     * Same pattern as searchOrders, storing the scan on the contract-note table and recording
     * hasMoreCnotes.
     */
    private void searchCnotes() {
        doSearchCnotes(MAX_CLIENT_RECORDS, new Callback<PimsScanProxy<PimsScanCnoteProxy>, Void>() {
            @Override
            public Void call(PimsScanProxy<PimsScanCnoteProxy> response) {
                displayInTable(cnotesTable, response.getResults());
                cnotesTable.setPimsScan(response);
                displayTotals(response);
                hasMoreCnotes = response.isMoreResults();
                if (response.isMoreResults()) {
                    displayMoreResults(response.getResults().size());
                }
                return null;
            }
        });
    }

    /**
     * Same shape as doSearchOrders without the order status criterion. The side and date range
     * come from the contract-note pane.
     */
    private void doSearchCnotes(int maxResults, final Callback<PimsScanProxy<PimsScanCnoteProxy>, Void> onSuccessCallback) {
        final RequestToken token = requestTokenFactory.take();
        final String s = maskNull(Strings.emptyToNull(cnoteSideBox.getValue()));
        Boolean isBuy = s == null ? null : "Buy".equals(s);
        Date fromDate = cnoteFromDate.getDateValue();
        Date toDate = cnoteToDate.getDateValue();

        pimsContextProvider.get().scanCnotes(
                Strings.emptyToNull(exchangeCode.getValue()),
                Strings.emptyToNull(securityCode.getText()),
                branch.getUnderlyingItems(),
                getSelectedAdviserCodes(),
                Strings.emptyToNull(accountNumbers.getText()),
                unitsComparisonType.getValue(),
                toInteger(units.getText()),
                fromDate,
                toDate,
                isBuy,
                toBigDecimal(minimumCmt.getText()),
                demographics.getUnderlyingItems(),
                allDemographics.isSelected(),
                maxResults)
                .fire(new AbstractReceiver<PimsScanProxy<PimsScanCnoteProxy>>(getWidgetProgress(), getNode()) {
                    @Override
                    public void onSuccess(PimsScanProxy<PimsScanCnoteProxy> response) {
                        if (token.isCurrent()) {
                            onSuccessCallback.call(response);
                        }
                    }
                });
    }

    /**
     * Same pattern as searchOrders, storing the scan on the holdings table and recording
     * hasMoreHoldings.
     */
    private void searchHoldings() {
        doSearchHoldings(MAX_CLIENT_RECORDS, new Callback<PimsScanProxy<PimsScanHoldingProxy>, Void>() {
            @Override
            public Void call(PimsScanProxy<PimsScanHoldingProxy> response) {
                displayInTable(holdingsTable, response.getResults());
                holdingsTable.setPimsScan(response);
                displayTotals(response);
                hasMoreHoldings = response.isMoreResults();
                if (response.isMoreResults()) {
                    displayMoreResults(response.getResults().size());
                }
                return null;
            }
        });
    }

    /**
     * Holdings send the holding type and expiry date in place of a date range and side, and they
     * share the same token guard.
     */
    private void doSearchHoldings(int maxResults, final Callback<PimsScanProxy<PimsScanHoldingProxy>, Void> onSucccessCallback) {
        final RequestToken token = requestTokenFactory.take();
        PimsHoldingTypeProxy holdingType = holdingTypeBox.getValue();
        Date expiryDate = holdingExpiryDate.getDateValue();

        pimsContextProvider.get().scanHoldings(
                holdingType,
                Strings.emptyToNull(exchangeCode.getValue()),
                Strings.emptyToNull(securityCode.getText()),
                branch.getUnderlyingItems(),
                getSelectedAdviserCodes(),
                Strings.emptyToNull(accountNumbers.getText()),
                unitsComparisonType.getValue(),
                toInteger(units.getText()),
                toBigDecimal(minimumCmt.getText()),
                expiryDate,
                demographics.getUnderlyingItems(),
                allDemographics.isSelected(),
                maxResults
        ).fire(new AbstractReceiver<PimsScanProxy<PimsScanHoldingProxy>>(getWidgetProgress(), getNode()) {
            @Override
            public void onSuccess(PimsScanProxy<PimsScanHoldingProxy> response) {
                if (token.isCurrent()) {
                    onSucccessCallback.call(response);
                }
            }
        });
    }

    /**
     * Lists.transform returns a lazy view, so each read of an element builds a fresh
     * PimsAdviserCodeProxy holding the adviser code and organisation code of the selected
     * AdviserCodeId.
     */
    private List<PimsAdviserCodeProxy> getSelectedAdviserCodes() {
        return Lists.transform(this.adviserCode.getUnderlyingItems(), new Function<AdviserCodeProxy, PimsAdviserCodeProxy>() {
            @Override
            public PimsAdviserCodeProxy apply(AdviserCodeProxy input) {
                PimsAdviserCodeProxy criterion = EntityProxy.createProxy(PimsAdviserCodeProxy.class);
                criterion.setAdviserCode(input.getAdviserCodeId().getAdviserCode());
                criterion.setOrganisationCode(input.getAdviserCodeId().getOrganisationCode());
                return criterion;
            }
        });
    }

    /**
     * The pattern groups thousands and drops fractions; DecimalFormat rounds half-even by default,
     * so 1234567.8 shows as "1,234,568". A null scan blanks both labels.
     */
    private void displayTotals(PimsScanProxy scan) {
        if (scan != null) {
            DecimalFormat format = new DecimalFormat("#,##0");
            totalUnits.setText(format.format(scan.getTotalUnits()));
            totalChessUnits.setText(format.format(scan.getTotalChessUnits()));
        } else {
            totalUnits.setText("");
            totalChessUnits.setText("");
        }
    }

    /**
     * n is the number of rows returned, so a capped search reports "More than 1000 results
     * available", together with the 50000 export limit.
     */
    private void displayMoreResults(int n) {
        messageBoxProvider.get().showMessage(getNode(), "More Results", String.format("More than %d results available. Please refine your search criteria.\n" +
                "Use the Export button to export up to %d results.", n, MAX_EXPORT_RECORDS));
    }

    /**
     * Empty or null text gives null. So do text that Integer.parseInt rejects, such as "12a", " 5"
     * with a space, or "2147483648", which overflows int.
     */
    private static Integer toInteger(String str) {
        if (Strings.isNullOrEmpty(str)) {
            return null;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            // That's ok
            return null;
        }
    }

    /**
     * Text BigDecimal rejects, such as "" or "1,000", gives null, while "1e3" parses as 1E+3.
     */
    private static BigDecimal toBigDecimal(String str) {
        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /*
        Export
     */
    @FXML
    public void onExport(ActionEvent actionEvent) {
        // Exports the same pane performSearch would search, checked in the same order.
        if (holdingsTitledPane.isExpanded()) {
            exportHoldings();
        } else if (cnotesTitledPane.isExpanded()) {
            exportCnotes();
        } else if (ordersTitledPane.isExpanded()) {
            exportOrders();
        }
    }

    /**
     * When the last search returned everything, the table is exported as it stands. Otherwise the
     * scan is re-run with MAX_EXPORT_RECORDS, and the result is exported through a generator built
     * from holdingsTable and the fetched rows, leaving the table's own items unchanged.
     */
    void exportHoldings() {
        if (!hasMoreHoldings) {
            csvExporter.exportCsv(holdingsTable);
        } else {
            doSearchHoldings(MAX_EXPORT_RECORDS, new Callback<PimsScanProxy<PimsScanHoldingProxy>, Void>() {
                @Override
                public Void call(PimsScanProxy<PimsScanHoldingProxy> result) {
                    csvExporter.exportCsv(new TableViewStringGenerator<PimsScanHoldingProxy>(holdingsTable, result.getResults()));
                    return null;
                }
            });
        }
    }

    /**
     * Same as exportHoldings, for contract notes and hasMoreCnotes.
     */
    void exportCnotes() {
        if (!hasMoreCnotes) {
            csvExporter.exportCsv(cnotesTable);
        } else {
            doSearchCnotes(MAX_EXPORT_RECORDS, new Callback<PimsScanProxy<PimsScanCnoteProxy>, Void>() {
                @Override
                public Void call(PimsScanProxy<PimsScanCnoteProxy> result) {
                    csvExporter.exportCsv(new TableViewStringGenerator<PimsScanCnoteProxy>(cnotesTable, result.getResults()));
                    return null;
                }
            });
        }
    }

    /**
     * Same as exportHoldings, for orders and hasMoreOrders.
     */
    void exportOrders() {
        if (!hasMoreOrders) {
            csvExporter.exportCsv(ordersTable);
        } else {
            doSearchOrders(MAX_EXPORT_RECORDS, new Callback<PimsScanProxy<PimsScanOrderProxy>, Void>() {
                @Override
                public Void call(PimsScanProxy<PimsScanOrderProxy> result) {
                    csvExporter.exportCsv(new TableViewStringGenerator<PimsScanOrderProxy>(ordersTable, result.getResults()));
                    return null;
                }
            });
        }
    }

    /**
     * Snapshot of a selected row, used as the property value. equity is the only mutable field,
     * corrected after publication for order rows, and equals and hashCode cover all six fields,
     * equity included.
     */
    private static class SelectionDetails {
        private final String organisationCode;
        private final String accountCode;
        private final String optionAccountCode;
        private final String securityCode;
        private final Integer units;
        private boolean equity;

        private SelectionDetails(String organisationCode, String accountCode, String optionAccountCode, String securityCode, Integer units, boolean equity) {
            this.organisationCode = organisationCode;
            this.accountCode = accountCode;
            this.optionAccountCode = optionAccountCode;
            this.securityCode = securityCode;
            this.units = units;
            this.equity = equity;
        }

        public String getOrganisationCode() {
            return organisationCode;
        }

        private String getAccountCode() {
            return accountCode;
        }

        private String getOptionAccountCode() {
            return optionAccountCode;
        }

        private String getSecurityCode() {
            return securityCode;
        }

        private Integer getUnits() {
            return units;
        }

        private void setEquity(boolean equity) {
            this.equity = equity;
        }

        private boolean isEquity() {
            return equity;
        }

        /**
         * Compares every field null-safely, so details built from equal row data compare equal,
         * and the property then skips notifying its listeners.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectionDetails that = (SelectionDetails) o;

            if (equity != that.equity) return false;
            if (organisationCode != null ? !organisationCode.equals(that.organisationCode) : that.organisationCode != null)
                return false;
            if (accountCode != null ? !accountCode.equals(that.accountCode) : that.accountCode != null)
                return false;
            if (optionAccountCode != null ? !optionAccountCode.equals(that.optionAccountCode) : that.optionAccountCode != null)
                return false;
            if (securityCode != null ? !securityCode.equals(that.securityCode) : that.securityCode != null)
                return false;
            return units != null ? units.equals(that.units) : that.units == null;

        }

        /**
         * Combines the same fields as equals with multiplier 31, null fields contributing 0 and
         * equity contributing 1 or 0, which keeps it consistent with equals.
         */
        @Override
        public int hashCode() {
            int result = organisationCode != null ? organisationCode.hashCode() : 0;
            result = 31 * result + (accountCode != null ? accountCode.hashCode() : 0);
            result = 31 * result + (optionAccountCode != null ? optionAccountCode.hashCode() : 0);
            result = 31 * result + (securityCode != null ? securityCode.hashCode() : 0);
            result = 31 * result + (units != null ? units.hashCode() : 0);
            result = 31 * result + (equity ? 1 : 0);
            return result;
        }
    }
}
