/*
 * Drives a broker scan screen that searches holdings, cnotes or orders across all accounts through
 * the back-office context and shows the results in the view's three tables. On-screen searches ask
 * for one row more than the display limit so that overflow can be detected. When overflow occurs,
 * the matching hasMore flag is set, the table is truncated and the user is told to refine the
 * search. onExport and onShowEmails read those flags to decide between reusing the table rows and
 * re-running the same search with the larger export limit. Each request takes a RequestToken, and
 * its response is applied only if that token is still current, so late replies from superseded
 * requests are dropped. Selecting a row loads account data and available-to-spend in one batch for
 * the detail widget.
 */
package au.com.bravitro.trademax.client.widget.broker.scan;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAvailableToSpendProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerHoldingEnquiryProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderCnoteRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerScanResultProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.ComparisonTypeProxy;
import au.com.bravitro.trademax.client.domain.types.HoldingTypeProxy;
import au.com.bravitro.trademax.client.events.BrokerDesktopShowTabEvent;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidget;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.dionglobal.trademax.common.ref.Reference;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Callback;

public class BrokerScanPresenter extends BrokerPresenter<BrokerScanView> {
    /**
     * Display limit for the on-screen tables. Searches request MAX_CLIENT_RECORDS + 1 rows. For
     * example, a reply of 1001 rows means more exist, so the table keeps the first 1000 and the
     * more-results message is shown.
     */
    private static final int MAX_CLIENT_RECORDS = 1000;
    /**
     * Row ceiling for export and email re-queries. No extra row is requested here, so a result
     * that hits this limit is not flagged as incomplete.
     */
    private static final int MAX_EXPORT_RECORDS = 50000;

    /**
     * Every search and selection load takes a token from this factory before firing. Its callback
     * then returns early unless that token still reports itself as current.
     */
    private final RequestTokenFactory requestTokenFactory;
    private final Provider<MessageBox> messageBoxProvider;
    private final EventBus eventBus;
    private final CsvExporter csvExporter;

    private final PresenterFactory presenterFactory;

    /**
     * Set only by the on-screen search callbacks and read by onExport and onShowEmails. While
     * false, the table is taken to hold the complete result, including the empty table before any
     * search has run.
     */
    private boolean hasMoreHoldings = false;
    private boolean hasMoreCnotes = false;
    private boolean hasMoreOrders = false;

    @Inject
    public BrokerScanPresenter(BrokerScanView view, BrokerContext brokerContext, Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, RequestTokenFactory requestTokenFactory, Provider<MessageBox> messageBoxProvider, EventBus eventBus, CsvExporter csvExporter, PresenterFactory presenterFactory) {
        super(view, brokerContext, brokerBackOfficeContextProvider, false);
        this.requestTokenFactory = requestTokenFactory;
        this.messageBoxProvider = messageBoxProvider;
        this.eventBus = eventBus;
        this.csvExporter = csvExporter;
        this.presenterFactory = presenterFactory;
    }

    /**
     * Data here is loaded only when the user runs a search, so a reload request from the base
     * presenter has nothing to refresh.
     */
    @Override
    protected void reloadPresenterData() {
        // Do nothing
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        viewDisplay.display(getView());
    }

    /**
     * Dispatches on the selected search type. A null or unlisted type matches no branch and does
     * nothing.
     */
    public void performSearch(BrokerScanView.SearchType searchType) {
        if (searchType == BrokerScanView.SearchType.HOLDINGS) {
            searchHoldings();
        } else if (searchType == BrokerScanView.SearchType.CNOTES) {
            searchCnotes();
        } else if (searchType == BrokerScanView.SearchType.ORDERS) {
            searchOrders();
        }
    }

    private void searchHoldings() {
        // Asks for 1001 rows so that a reply longer than 1000 proves more matches exist.
        doSearchHoldings(MAX_CLIENT_RECORDS + 1, new Callback<BrokerScanResultProxy<BrokerHoldingEnquiryProxy>, Void>() {
            @Override
            public Void call(BrokerScanResultProxy<BrokerHoldingEnquiryProxy> result) {
                List<BrokerHoldingEnquiryProxy> holdings = result.getResults();
                // A reply of exactly 1000 leaves the flag false and shows everything, since no
                // 1001st row came back.
                hasMoreHoldings = holdings.size() > MAX_CLIENT_RECORDS;
                if (hasMoreHoldings) {
                    holdings = holdings.subList(0, MAX_CLIENT_RECORDS);
                    // Passes the truncated size, so the message reads "More than 1000 results".
                    displayMoreResults(holdings.size());
                }
                getView().holdingsTable.getItems().setAll(holdings);
                // The table and totals receive the whole result object, not just the truncated
                // list.
                getView().holdingsTable.setResult(result);
                getView().displayTotals(result);
                return null;
            }
        });
    }

    /**
     * Shared by the on-screen search, export and email paths. Criteria are read from the form at
     * call time, so a later export or email re-query uses whatever the form holds then.
     */
    private void doSearchHoldings(int maxResults, Callback<BrokerScanResultProxy<BrokerHoldingEnquiryProxy>, Void> onSuccessCallback) {
        final HoldingTypeProxy holdingType = getView().getHoldingType();
        final String securityCode = getView().getSecurityCode();
        final String exchangeCode = getView().getExchange();
        final List<String> branches = getView().getBranches();
        final List<String> adviserCodes = getView().getAdvisers();
        final List<String> accountNumbers = getView().getAccounts();
        final BigDecimal minimumCmtBalance = getView().getMinimumCmtBalance();
        final Integer units = getView().getUnits();
        final ComparisonTypeProxy unitComparisonType = getView().getUnitComparisonType();
        // The token is taken before firing, so any request started after this one makes this
        // response stale.
        final RequestToken requestToken = requestTokenFactory.take();

        getBackOfficeContext().findHoldingAllAccount(holdingType, securityCode, exchangeCode,
                branches, adviserCodes, units, unitComparisonType,
                accountNumbers, minimumCmtBalance, maxResults)
                .fire(new AbstractReceiver<BrokerScanResultProxy<BrokerHoldingEnquiryProxy>>(getWidgetProgress(), getView().asNode()) {
                          @Override
                          public void onSuccess(BrokerScanResultProxy<BrokerHoldingEnquiryProxy> result) {
                              // Drops the reply if the presenter is no longer active or a newer
                              // request has taken a token since, which keeps old results from
                              // overwriting newer ones.
                              if (!isActive() || !requestToken.isCurrent()) {
                                  return;
                              }
                              onSuccessCallback.call(result);
                          }
                      }
                );
    }

    private void searchCnotes() {
        // The qualified this refers to the same presenter as an unqualified call would.
        BrokerScanPresenter.this.doSearchCnotes(MAX_CLIENT_RECORDS + 1, new Callback<BrokerScanResultProxy<BrokerCnoteProxy>, Void>() {
            @Override
            public Void call(BrokerScanResultProxy<BrokerCnoteProxy> result) {
                List<BrokerCnoteProxy> cnotes = result.getResults();
                hasMoreCnotes = cnotes.size() > MAX_CLIENT_RECORDS;
                if (hasMoreCnotes) {
                    cnotes = cnotes.subList(0, MAX_CLIENT_RECORDS);
                    displayMoreResults(cnotes.size());
                }
                getView().cnotesTable.getItems().setAll(cnotes);
                getView().cnotesTable.setResult(result);
                getView().displayTotals(result);
                return null;
            }
        });
    }

    private void doSearchCnotes(int maxResults, Callback<BrokerScanResultProxy<BrokerCnoteProxy>, Void> onSuccessCallback) {
        // Cnotes and orders share one request proxy type. This variant fills it with the cnote
        // side and cnote date range and sets no order status.
        final BrokerOrderCnoteRequestProxy orderCnoteSearchRequest = EntityProxy.createProxy(BrokerOrderCnoteRequestProxy.class);
        orderCnoteSearchRequest.unitsProperty().setValue(getView().getUnits());
        orderCnoteSearchRequest.buySellTypeProperty().set(getView().getCnoteSide());
        orderCnoteSearchRequest.minCmtBalanceProperty().setValue(getView().getMinimumCmtBalance());
        orderCnoteSearchRequest.accountNumbersProperty().setAll(getView().getAccounts());
        orderCnoteSearchRequest.adviserCodesProperty().setAll(getView().getAdvisers());
        orderCnoteSearchRequest.branchesProperty().setAll(getView().getBranches());
        orderCnoteSearchRequest.fromDateProperty().setValue(getView().getCnoteFromDate());
        orderCnoteSearchRequest.toDateProperty().setValue(getView().getCnoteToDate());
        orderCnoteSearchRequest.securityProperty().setValue(getView().getSecurityCode());
        orderCnoteSearchRequest.comparisonTypeProperty().setValue(getView().getUnitComparisonType());
        final RequestToken requestToken = requestTokenFactory.take();
        // The limit is sent to the server, which controls how many rows come back. The overflow
        // check happens in the caller's callback.
        getBackOfficeContext().findCnotesAllAccounts(orderCnoteSearchRequest, maxResults)
                .fire(new AbstractReceiver<BrokerScanResultProxy<BrokerCnoteProxy>>(getWidgetProgress(), getView().asNode()) {
                    @Override
                    public void onSuccess(BrokerScanResultProxy<BrokerCnoteProxy> result) {
                        if (!isActive() || !requestToken.isCurrent()) {
                            return;
                        }
                        onSuccessCallback.call(result);
                    }
                });
    }

    private void searchOrders() {
        doSearchOrders(MAX_CLIENT_RECORDS + 1, new Callback<BrokerScanResultProxy<BrokerOrderDetailProxy>, Void>() {
            @Override
            public Void call(BrokerScanResultProxy<BrokerOrderDetailProxy> result) {
                List<BrokerOrderDetailProxy> orders = result.getResults();
                hasMoreOrders = orders.size() > MAX_CLIENT_RECORDS;
                if (hasMoreOrders) {
                    orders = orders.subList(0, MAX_CLIENT_RECORDS);
                    displayMoreResults(orders.size());
                }
                getView().ordersTable.getItems().setAll(orders);
                getView().ordersTable.setResult(result);
                getView().displayTotals(result);
                return null;
            }
        });
    }

    private void doSearchOrders(int maxResults, Callback<BrokerScanResultProxy<BrokerOrderDetailProxy>, Void> onSuccessCallback) {
        // Same request shape as the cnotes search, but with the order side, order date range and
        // order status taken from the form.
        final BrokerOrderCnoteRequestProxy orderCnoteSearchRequest = EntityProxy.createProxy(BrokerOrderCnoteRequestProxy.class);
        orderCnoteSearchRequest.unitsProperty().setValue(getView().getUnits());
        orderCnoteSearchRequest.buySellTypeProperty().set(getView().getOrderSide());
        orderCnoteSearchRequest.minCmtBalanceProperty().setValue(getView().getMinimumCmtBalance());
        orderCnoteSearchRequest.accountNumbersProperty().setAll(getView().getAccounts());
        orderCnoteSearchRequest.adviserCodesProperty().setAll(getView().getAdvisers());
        orderCnoteSearchRequest.branchesProperty().setAll(getView().getBranches());
        orderCnoteSearchRequest.fromDateProperty().setValue(getView().getOrderFromDate());
        orderCnoteSearchRequest.toDateProperty().setValue(getView().getOrderToDate());
        orderCnoteSearchRequest.securityProperty().setValue(getView().getSecurityCode());
        orderCnoteSearchRequest.comparisonTypeProperty().setValue(getView().getUnitComparisonType());
        orderCnoteSearchRequest.orderStatusProperty().setValue(getView().getOrderStatus());
        final RequestToken requestToken = requestTokenFactory.take();
        // Results pass through the same token and active-state check before reaching the caller's
        // callback.
        getBackOfficeContext().findOrdersAllAccounts(orderCnoteSearchRequest, maxResults)
                .fire(new AbstractReceiver<BrokerScanResultProxy<BrokerOrderDetailProxy>>(getWidgetProgress(), getView().asNode()) {
                    @Override
                    public void onSuccess(BrokerScanResultProxy<BrokerOrderDetailProxy> result) {
                        if (!isActive() || !requestToken.isCurrent()) {
                            return;
                        }
                        onSuccessCallback.call(result);
                    }
                });
    }

    /**
     * The token is taken before the null checks. Clearing the selection, or selecting a row
     * without an account, therefore still makes any pending detail load stale so it cannot
     * overwrite the widget.
     */
    public void onSelectionChange(BrokerScanView.SelectionDetails selectionDetails) {
        final RequestToken token = requestTokenFactory.take();
        if (selectionDetails != null) {
            AccountIdProxy accountId = selectionDetails.getAccountId();
            // A row without an account id leaves the detail widget unchanged rather than clearing
            // it.
            if (accountId == null) {
                return;
            }

            // collect account data and available-to-spend, then update the display once the batch completes
            final Reference<BrokerAccountDataProxy> accountData = new Reference<>();
            final Reference<BrokerAvailableToSpendProxy> availableToSpend = new Reference<>();
            final BrokerBackOfficeContext brokerBackOfficeContext = getBackOfficeContext();
            // to() only attaches a receiver to the batch. Nothing is sent until the context's fire
            // call below.
            brokerBackOfficeContext.findAccountData(accountId).to(new AbstractReceiver<BrokerAccountDataProxy>() {
                @Override
                public void onSuccess(BrokerAccountDataProxy result) {
                    accountData.set(result);
                }
            });
            brokerBackOfficeContext.findAvailableToSpend(accountId).to(new AbstractReceiver<BrokerAvailableToSpendProxy>() {
                @Override
                public void onSuccess(BrokerAvailableToSpendProxy result) {
                    availableToSpend.set(result);
                }
            });
            // A single fire sends both queued calls. Its receiver owns the progress indicator and
            // error display for the batch.
            brokerBackOfficeContext.fire(new AbstractReceiver<Void>(
                    getWidgetProgress(), getView().asNode()) {
                @Override
                public void onSuccess(Void response) {
                    // Only the token is checked here, so a newer selection or a cleared selection
                    // discards this update.
                    if (!token.isCurrent()) {
                        return;
                    }
                    // The cmt balance stays null when available-to-spend came back empty. Account
                    // data may likewise be null when passed on.
                    BigDecimal cmt = null;
                    if (availableToSpend.get() != null) {
                        cmt = availableToSpend.get().cmtBalanceProperty().get();
                    }
                    getView().accountDetailWidget
                            .setDetails(accountData.get(), selectionDetails.getSecurityCode(), selectionDetails.getUnits(), cmt);
                }
            });
        } else {
            // A null selection clears all four detail fields.
            getView().accountDetailWidget.setDetails(null, null, null, null);
        }
    }

    public void onSelectAccount(AccountIdProxy accountId) {
        // Loads the full account record, not just the id, before handing it to the shared broker
        // context.
        getBackOfficeContext().findAccount(accountId).fire(new AbstractReceiver<AccountProxy>(getWidgetProgress(), getView().asNode()) {
            @Override
            public void onSuccess(AccountProxy response) {
                // The account is stored before the event is posted, so anything reacting to the
                // CRM tab switch can read the new account from the context.
                brokerContext.setAccount(response);
                eventBus.post(new BrokerDesktopShowTabEvent(BrokerWidget.BrokerTab.CRM));
            }
        });
    }

    /**
     * n is the number of rows shown, not the total available. The second figure in the message is
     * the export ceiling.
     */
    private void displayMoreResults(int n) {
        messageBoxProvider.get().showMessage(getView().asNode(), "More Results",
                String.format("More than %d results available. Please refine your search criteria.\nUse the Export button to export up to %d results.", n, MAX_EXPORT_RECORDS));
    }

    /**
     * If the last search did not overflow, the table already holds every matching row, so it is
     * exported directly with no server call. Otherwise, the search is re-run with the 50000 limit.
     * A null search type would throw NullPointerException at the switch.
     */
    public void onExport() {
        final BrokerScanView.SearchType searchType = getView().getSearchType();
        switch (searchType) {
            case HOLDINGS:
                if (!hasMoreHoldings) {
                    // table already contains results
                    doExportHoldings(getView().getHoldingsTable().getItems());
                    break;
                }
                // Re-fetches using the form's current criteria rather than reusing the truncated
                // table contents.
                exportHoldings();
                break;
            case CNOTES:
                if (!hasMoreCnotes) {
                    // table already contains results
                    doExportCnotes(getView().getCnotesTable().getItems());
                    break;
                }
                exportCnotes();
                break;
            case ORDERS:
                if (!hasMoreOrders) {
                    // table already contains results
                    doExportOrders(getView().getOrdersTable().getItems());
                    break;
                }
                exportOrders();
                break;
        }
    }

    /**
     * Uses the same table-or-requery choice as onExport, but collects each row's email field
     * instead of writing a CSV.
     */
    public void onShowEmails() {
        final BrokerScanView.SearchType searchType = getView().getSearchType();
        switch (searchType) {
            case HOLDINGS:
                if (!hasMoreHoldings) {
                    // table already contains results
                    showEmails(getView().getHoldingsTable().getItems().stream().map(item -> item.emailAddressesProperty().get()));
                    break;
                }
                getHoldingsEmails();
                break;
            case CNOTES:
                if (!hasMoreCnotes) {
                    // table already contains results
                    showEmails(getView().getCnotesTable().getItems().stream().map(item -> item.emailAddressesProperty().get()));
                    break;
                }
                getCnotesEmails();
                break;
            case ORDERS:
                if (!hasMoreOrders) {
                    // table already contains results
                    showEmails(getView().getOrdersTable().getItems().stream().map(item -> item.emailAddressesProperty().get()));
                    break;
                }
                getOrdersEmails();
                break;
        }
    }

    /**
     * Each row's email field may hold a comma-separated list. Null and empty fields are removed,
     * lists are split and trimmed, and duplicates are removed case-sensitively before a
     * case-insensitive sort. For example, "b@x, A@x" and "a@x" yield A@x, a@x and b@x on separate
     * lines, because the stable sort keeps first-seen order among equal keys.
     */
    public void showEmails(Stream<String> emailStream) {
        final String uniqueSortedEmails = emailStream
                .filter(value -> !Strings.isNullOrEmpty(value))
                .flatMap(emailCsv -> Stream.of(emailCsv.split(",")))
                .map(String::trim)
                .distinct()
                .sorted(Comparator.comparing(String::toLowerCase))
                .collect(Collectors.joining("\n"));

        // The joined newline-separated text goes to a new email clipboard presenter anchored on
        // this view's node.
        presenterFactory.getEmailClipboardPresenter(uniqueSortedEmails).start(getView().asNode());
    }

    private void exportHoldings() {
        // Re-runs the holdings search with the export ceiling, and the full reply goes straight to
        // CSV without touching the table.
        doSearchHoldings(MAX_EXPORT_RECORDS, new Callback<BrokerScanResultProxy<BrokerHoldingEnquiryProxy>, Void>() {

            @Override
            public Void call(BrokerScanResultProxy<BrokerHoldingEnquiryProxy> result) {
                doExportHoldings(result.getResults());
                return null;
            }
        });
    }

    /**
     * Re-queries up to 50000 holdings only to gather their email fields. The on-screen table and
     * hasMore flag are left unchanged.
     */
    private void getHoldingsEmails() {
        doSearchHoldings(MAX_EXPORT_RECORDS, new Callback<BrokerScanResultProxy<BrokerHoldingEnquiryProxy>, Void>() {

            @Override
            public Void call(BrokerScanResultProxy<BrokerHoldingEnquiryProxy> result) {
                showEmails(result.getResults().stream().map(item -> item.emailAddressesProperty().get()));
                return null;
            }
        });
    }

    /**
     * Columns come from the holdings table definition, but rows come from the given list, which
     * can be larger than what the table shows. An Email column carrying the row's stored email
     * string is appended.
     */
    private void doExportHoldings(List<BrokerHoldingEnquiryProxy> result) {
        final TableViewStringGenerator<BrokerHoldingEnquiryProxy> csvGenerator =
                new TableViewStringGenerator<>(getView().getHoldingsTable(), result);
        csvGenerator.addAdditionalColumn("Email", new Callback<BrokerHoldingEnquiryProxy, String>() {
            @Override
            public String call(BrokerHoldingEnquiryProxy param) {
                return param.emailAddressesProperty().get();
            }
        });
        csvExporter.exportCsv(csvGenerator);
    }

    /**
     * Cnotes counterpart of exportHoldings: it fetches up to 50000 rows and exports them without
     * updating the table.
     */
    private void exportCnotes() {
        doSearchCnotes(MAX_EXPORT_RECORDS, new Callback<BrokerScanResultProxy<BrokerCnoteProxy>, Void>() {
            @Override
            public Void call(BrokerScanResultProxy<BrokerCnoteProxy> result) {
                doExportCnotes(result.getResults());
                return null;
            }
        });
    }

    /**
     * Cnotes counterpart of getHoldingsEmails, feeding every fetched row's email field into
     * showEmails.
     */
    private void getCnotesEmails() {
        doSearchCnotes(MAX_EXPORT_RECORDS, new Callback<BrokerScanResultProxy<BrokerCnoteProxy>, Void>() {
            @Override
            public Void call(BrokerScanResultProxy<BrokerCnoteProxy> result) {
                showEmails(result.getResults().stream().map(item -> item.emailAddressesProperty().get()));
                return null;
            }
        });
    }

    /**
     * Uses the cnotes table's columns for the given rows and adds the same Email column as the
     * holdings export.
     */
    private void doExportCnotes(List<BrokerCnoteProxy> result) {
        final TableViewStringGenerator<BrokerCnoteProxy> csvGenerator =
                new TableViewStringGenerator<>(getView().getCnotesTable(), result);
        csvGenerator.addAdditionalColumn("Email", new Callback<BrokerCnoteProxy, String>() {
            @Override
            public String call(BrokerCnoteProxy param) {
                return param.emailAddressesProperty().get();
            }
        });
        csvExporter.exportCsv(csvGenerator);
    }

    /**
     * Orders counterpart of exportHoldings: it re-runs the orders search with the export ceiling
     * and writes the full reply to CSV.
     */
    private void exportOrders() {
        doSearchOrders(MAX_EXPORT_RECORDS, new Callback<BrokerScanResultProxy<BrokerOrderDetailProxy>, Void>() {
            @Override
            public Void call(BrokerScanResultProxy<BrokerOrderDetailProxy> result) {
                doExportOrders(result.getResults());
                return null;
            }
        });
    }

    /**
     * Orders counterpart of getHoldingsEmails. The re-query takes a fresh token, so any
     * still-pending on-screen orders search becomes stale.
     */
    private void getOrdersEmails() {
        doSearchOrders(MAX_EXPORT_RECORDS, new Callback<BrokerScanResultProxy<BrokerOrderDetailProxy>, Void>() {
            @Override
            public Void call(BrokerScanResultProxy<BrokerOrderDetailProxy> result) {
                showEmails(result.getResults().stream().map(item -> item.emailAddressesProperty().get()));
                return null;
            }
        });
    }

    /**
     * Uses the orders table's columns for the given rows plus an Email column, then hands the
     * generator to the CSV exporter.
     */
    private void doExportOrders(List<BrokerOrderDetailProxy> result) {
        final TableViewStringGenerator<BrokerOrderDetailProxy> csvGenerator =
                new TableViewStringGenerator<>(getView().getOrdersTable(), result);
        csvGenerator.addAdditionalColumn("Email", new Callback<BrokerOrderDetailProxy, String>() {
            @Override
            public String call(BrokerOrderDetailProxy param) {
                return param.emailAddressesProperty().get();
            }
        });
        csvExporter.exportCsv(csvGenerator);
    }
}
