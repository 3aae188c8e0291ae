/*
 * Declares factory methods that build dialog and sub-view presenters for broker, risk, order and
 * widget-explorer screens from values the caller supplies. The Guice @Assisted import marks these
 * parameters as assisted-injection arguments: under that scheme the listed values come from the
 * caller, while the rest of each presenter's dependencies come from the injector. Many methods
 * take the record to show or edit plus a callback object from the caller. The last two take no
 * arguments at all.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountAddressProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountCommunicationProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDistributionProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerContactProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerDocumentProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerIssuerResidencyProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerNoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioHoldingProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSettlementDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSettlementProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerStatementProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsDemographicProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeScenarioProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeTransactionProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestMarginParametersBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestType;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.multivalue.MultiValueDialogPresenter;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.batch.BatchRequestErrorsPresenter;
import au.com.bravitro.trademax.client.widget.batch.BatchRequestProgressPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.crm.AccountCRMPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.crm.interest.AccountInterestPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.crm.phones.EditPhoneNumbersPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.crm.phones.PhoneNumberType;
import au.com.bravitro.trademax.client.widget.broker.account.maintenance.AccountMaintenancePresenter;
import au.com.bravitro.trademax.client.widget.broker.cnotes.detail.CnoteDetailPresenter;
import au.com.bravitro.trademax.client.widget.broker.cnotes.reprint.CnotesReprintPresenter;
import au.com.bravitro.trademax.client.widget.broker.holdings.transaction.PortfolioTransactionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.maintenance.address.AddressActionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.address.AddressPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.bank.SettBankAccountActionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.client.ClientActionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.client.ClientSelectionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.client.ClientsPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.communication.CommunicationActionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.communication.CommunicationPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.contact.ContactActionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.contact.ContactsPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.distribution.DistributionActionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.distribution.DistributionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.documents.DocumentActionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.documents.DocumentPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.misc.IssuerResidencyActionPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.misc.IssuerResidencyPresenter;
import au.com.bravitro.trademax.client.widget.broker.maintenance.notes.AddNotePresenter;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.BrokerAmendOrderPresenter;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.payment.SettBankAccountsPresenter;
import au.com.bravitro.trademax.client.widget.broker.orders.booking.BrokerOrderBookingPresenter;
import au.com.bravitro.trademax.client.widget.broker.orders.contract.BrokerOrderContractPresenter;
import au.com.bravitro.trademax.client.widget.broker.scan.emailclipboard.EmailClipboardPresenter;
import au.com.bravitro.trademax.client.widget.broker.search.AccountSearchPresenter;
import au.com.bravitro.trademax.client.widget.broker.search.advance.DetailedAccountSearchPresenter;
import au.com.bravitro.trademax.client.widget.broker.settlement.ActionType;
import au.com.bravitro.trademax.client.widget.broker.settlement.BrokerSettlementPresenter;
import au.com.bravitro.trademax.client.widget.broker.settlement.SettlementDetailPresenter;
import au.com.bravitro.trademax.client.widget.broker.settlement.scrip.EditScripPresenter;
import au.com.bravitro.trademax.client.widget.broker.statements.BrokerStatementPresenter;
import au.com.bravitro.trademax.client.widget.broker.statements.request.ClientStmtRequestPresenter;
import au.com.bravitro.trademax.client.widget.broker.statements.request.PortfolioStmtRequestPresenter;
import au.com.bravitro.trademax.client.widget.broker.statements.setting.StatementSettingsPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.params.AlgorithmParametersPresenter;
import au.com.bravitro.trademax.client.widget.orders.audit.OrderAuditLogPresenter;
import au.com.bravitro.trademax.client.widget.risk.account.ReshapeStressPresenter;
import au.com.bravitro.trademax.client.widget.risk.reshape.AddReshapeTransactionPresenter;
import au.com.bravitro.trademax.client.widget.risk.stress.EditMarginParametersPresenter;
import au.com.bravitro.trademax.client.widget.risk.stress.EditStressScenarioPresenter;
import au.com.bravitro.trademax.client.widget.roahistory.comments.RoaCommentsPresenter;
import au.com.bravitro.trademax.client.widget.tmc.TMCViewerPresenter;
import au.com.bravitro.trademax.client.widget.widgetexplorer.WidgetExplorerViewPresenter;
import au.com.bravitro.trademax.client.widget.widgetexplorer.WidgetItems;

import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.util.Callback;
import javafx.util.StringConverter;

public interface PresenterFactory {

    /**
     * The callback type is nested in AccountInterestPresenter, and the caller supplies its
     * implementation together with the account id.
     */
    public AccountInterestPresenter getAccountInterestPresenter(AccountIdProxy accountId, AccountInterestPresenter.Callback callback);

    /**
     * The note and the AddNotesCallback both come from the caller, not from the injector.
     */
    public AddNotePresenter getAddNotePresenter(BrokerNoteProxy clientNote, AddNotePresenter.AddNotesCallback callback);

    /**
     * Takes only the order detail proxy, with no callback argument.
     */
    public au.com.bravitro.trademax.client.widget.broker.orders.amend.BrokerAmendOrderPresenter getBrokerAmendOrderPresenter(AWSOrderDetailProxy awsOrderDetail);

    /**
     * Returns the orders.amend.payment SettBankAccountsPresenter, not the maintenance.bank one.
     * The JavaFX Callback has a Void result, so implementations return null.
     */
    public SettBankAccountsPresenter getSettBankAccountsPresenter(Callback<BrokerFinSettDetailProxy, Void> callback);

    /**
     * Takes a settlement detail, the settlement package's ActionType and the parent settlement,
     * with no callback.
     */
    public SettlementDetailPresenter getSettDetailPresenter(BrokerSettlementDetailProxy brokerSettlementDetail, ActionType actionType, BrokerSettlementProxy brokerSettlement);

    /**
     * The callback type comes from BrokerStatementPresenter, not from the returned
     * StatementSettingsPresenter.
     */
    public StatementSettingsPresenter getStatementSettingsPresenter(BrokerStatementProxy oldStatement, BrokerStatementPresenter.BrokerStatementCallback callback);

    /**
     * The client and portfolio request presenters take the same single BrokerStatementProxy, so
     * only the method called decides which presenter type comes back.
     */
    public ClientStmtRequestPresenter getStmtRequestPresenter(BrokerStatementProxy oldStatement);

    public PortfolioStmtRequestPresenter getPortfolioStmtRequestPresenter(BrokerStatementProxy oldStatement);

    /**
     * Takes only a callback, and that callback type is nested in AccountSearchPresenter rather
     * than in the detailed search presenter.
     */
    public DetailedAccountSearchPresenter getDetailedAccountSearchPresenter(AccountSearchPresenter.AccountSearchCallback callback);

    /**
     * The booking and contract presenters both take just the order proxy; the method name picks
     * the presenter.
     */
    public BrokerOrderBookingPresenter getBrokerOrderBookingPresenter(BrokerOrderProxy order);

    public BrokerOrderContractPresenter getBrokerOrderContractPresenter(BrokerOrderProxy order);

    /**
     * Takes a list of contract notes, where getCnoteDetailPresenter takes a single one.
     */
    public CnotesReprintPresenter getCnoteReprintPresenter(List<BrokerCnoteProxy> cnotes);

    public CnoteDetailPresenter getCnoteDetailPresenter(BrokerCnoteProxy cnote);

    public PortfolioTransactionPresenter getPortfolioTransactionPresenter(BrokerPortfolioHoldingProxy portfolioHolding);

    /**
     * The order id is a boxed Integer, not an int.
     */
    public OrderAuditLogPresenter getOrderAuditLogPresenter(Integer orderId);

    /**
     * Despite the add-style method name, the return type is ContactActionPresenter; its callback
     * is nested in ContactsPresenter.
     */
    public ContactActionPresenter getAddContactPresenter(BrokerContactProxy contact, ContactsPresenter.AddContactCallback callback);

    /**
     * Like the address, distribution, document, residency and client methods below, this takes one
     * record plus a callback nested in the matching list presenter.
     */
    public CommunicationActionPresenter getCommunicationActionPresenter(BrokerAccountCommunicationProxy communication, CommunicationPresenter.CommunicationActionCallback callback);

    public AddressActionPresenter getAddressActionPresenter(BrokerAccountAddressProxy address, AddressPresenter.AddressActionCallback callback);

    public DistributionActionPresenter getDistributionActionPresenter(BrokerAccountDistributionProxy accountDistribution, DistributionPresenter.DistributionActionCallback callback);

    public DocumentActionPresenter getDocumentActionPresenter(BrokerDocumentProxy document, DocumentPresenter.DocumentActionCallback callback);

    /**
     * The callback's owner is written fully qualified because the imported
     * SettBankAccountsPresenter is the orders.amend.payment class.
     */
    public SettBankAccountActionPresenter getSettBankAccountActionPresenter(BrokerFinSettDetailProxy settDetail, au.com.bravitro.trademax.client.widget.broker.maintenance.bank.SettBankAccountsPresenter.SettBankAccountActionCallback callback);

    public IssuerResidencyActionPresenter getIssuerResidencyActionPresenter(BrokerIssuerResidencyProxy selectedResidency, IssuerResidencyPresenter.IssuerResidencyCallback callback);

    public ClientActionPresenter getClientActionPresenter(BrokerClientDetailProxy client, ClientsPresenter.ClientActionCallback callback);

    /**
     * The callback type is nested in ClientActionPresenter, not in the ClientSelectionPresenter it
     * returns.
     */
    public ClientSelectionPresenter getClientSelectionPresenter(ClientActionPresenter.ClientActionPresenterCallback clientActionPresenterCallback);

    /**
     * The callback type is nested in BrokerSettlementPresenter.
     */
    public EditScripPresenter getEditScripPresenter(BrokerSettlementProxy brokerSettlement, BrokerSettlementPresenter.SettlementPresenterCallback callback);

    /**
     * The PhoneNumberType argument comes first, before the account data and a callback nested in
     * AccountCRMPresenter.
     */
    public EditPhoneNumbersPresenter getEditPhoneNumbersPresenter(PhoneNumberType phoneType, BrokerAccountDataProxy accountData, AccountCRMPresenter.UpdatePhoneNumbersCallback callback);

    /**
     * Takes only the BrokerDBCallMode value.
     */
    public AccountMaintenancePresenter getAccountMaintenancePresenter(BrokerDBCallMode dbCallMode);

    public TMCViewerPresenter getTMCViewerPresenter(InstrumentId tmcInstrumentId);

    public MultiValueDialogPresenter<PimsDemographicProxy> getDemographicsDialogPresenter(String title, List<PimsDemographicProxy> demographics, MultiValueDialogPresenter.SetListCallback<PimsDemographicProxy> callback, StringConverter<PimsDemographicProxy> demographicConverter, List<SuggestBoxSearchCategory<PimsDemographicProxy>> searchCategories);

    public RoaCommentsPresenter getRoaCommentsPresenter(@Assisted("title") String title, @Assisted("comments") String comments);

    /**
     * The mandatory flag is a boxed Boolean, passed alongside the destination type, strategy type
     * and attribute values.
     */
    public AlgorithmParametersPresenter getAlgorithmParametersPresenter(OrderDestinationTypeProxy orderDestinationType, Boolean algoMandatory, StrategyTypeProxy strategyType, List<AttributeValueBeanProxy> attributeValues, AlgorithmParametersPresenter.OnSaveCallback onSaveCallback);

    /**
     * Each risk method here takes its record plus a callback type nested in the presenter it
     * returns.
     */
    public AddReshapeTransactionPresenter getAddReshapeTransactionPresenter(ReshapeTransactionProxy newTransaction, AddReshapeTransactionPresenter.TransactionEnteredCallback transactionEnteredCallback);

    public ReshapeStressPresenter getAccountReshapeStressPresenter(String title, AccountIdProxy accountId, ReshapeScenarioProxy reshapeScenario, List<ReshapeTransactionProxy> reshapeTransactions, ReshapeStressPresenter.ReshapeScenarioSavedCallback reshapeScenarioSavedCallback);

    public EditStressScenarioPresenter getEditStressScenarioPresenter(StressTestType stressTestType, StressTestBeanProxy stress, EditStressScenarioPresenter.StressTestSavedCallback stressTestSavedCallback);

    public EditMarginParametersPresenter getEditMarginParametersPresenter(StressTestMarginParametersBeanProxy marginParameters, EditMarginParametersPresenter.MarginParametersUpdatedCallback marginParametersUpdatedCallback);

    public EmailClipboardPresenter getEmailClipboardPresenter(String content);

    /**
     * Takes the window and the widget items, with no callback.
     */
    public WidgetExplorerViewPresenter getWidgetExplorerViewPresenter(TradeMaxWindow tradeMaxWindow, WidgetItems widgets);

    /**
     * Has no parameters, so under assisted injection every dependency of the presenter comes from
     * the injector.
     */
    public BatchRequestProgressPresenter getBatchRequestProgressPresenter();

    public BatchRequestErrorsPresenter getBatchRequestErrorsPresenter();
}
