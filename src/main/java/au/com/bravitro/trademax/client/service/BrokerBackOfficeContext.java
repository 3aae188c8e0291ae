/*
 * Declares the broker back-office calls a client can make: account lookups, notes, cnotes, orders,
 * settlements, statements, holdings, codes and account maintenance. Each method returns a Request
 * typed by what the call yields, and the interface holds no state of its own. Many calls are keyed
 * by an AccountIdProxy or an Integer id. Several reads are paired with a write that takes the same
 * proxy type back. Most writes and validations answer with a BrokerCallStatusProxy rather than the
 * changed object.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountAddressProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountClientProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountCommunicationProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDistributionProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountMiscProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountSearchRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountSettlementProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountStatisticsProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerActivityProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAddressProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAddressValidatorProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAdviserValidatorProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAvailableToSpendProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerBSBDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerBranchDepartmentProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerBranchProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerChargeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerChargeSettingProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientStmtRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientStmtSendRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteSettingProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteStatisticProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCommunicationProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerContactProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerDistributionServerProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerDocumentProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerDocumentStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerExchangeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDefaultProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettlementPropertiesProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettlementProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinancialDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerHinDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerHinSbnProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerHoldingEnquiryProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerHoldingsProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerIssuerResidencyProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerNomineeAccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerNoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerNoteTextProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderBookingProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderCnoteRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderHistoryProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderNewProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfStmtRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfStmtSendRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioHoldingProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioTxnDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerScanResultProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSettlementDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSettlementProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSponsHoldingProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSponsHoldingTxnDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerStatementProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerWithHoldRateProxy;
import au.com.bravitro.trademax.client.domain.broker.CommunicationDestRefProxy;
import au.com.bravitro.trademax.client.domain.broker.SecurityClassProxy;
import au.com.bravitro.trademax.client.domain.broker.SecurityCodeInfoProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.domain.pims.AdviserPerformanceProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerStatementTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ComparisonTypeProxy;
import au.com.bravitro.trademax.client.domain.types.HoldingTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StatementDestinationTypeProxy;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The façade interface exposed to the client app.
 * The @ServiceMapping annotation carries the name of the remote service
 * this context is bound to.
 */
@ServiceMapping("BrokerBackOfficeService")
public interface BrokerBackOfficeContext extends RequestContext {

    /**
     *
     * This method return Broker Account Data
     *
     * @param accountId
     *
     * @return Broker Account Data
     */
    Request<BrokerAccountDataProxy> findAccountData(AccountIdProxy accountId);

    /**
     * The answer is a boxed Boolean, as in hasOverdueSettlements below; unboxing it straight into
     * a boolean would throw if a call ever yields null.
     */
    Request<Boolean> hasNotes(AccountIdProxy accountId);

    Request<Boolean> hasOverdueSettlements(AccountIdProxy accountId);

    Request<BrokerAvailableToSpendProxy> findAvailableToSpend(AccountIdProxy accountId);

    /**
     * Besides the account, a visibility String is passed through. Note texts are a separate call,
     * findNoteTexts, keyed by an Integer note id, the same key createNoteTexts takes when adding
     * text.
     */
    Request<List<BrokerNoteProxy>> findNotes(AccountIdProxy accountId, String visibility);

    Request<List<BrokerNoteTextProxy>> findNoteTexts(Integer noteId);

    Request<List<BrokerClientDetailProxy>> findClientDetails(AccountIdProxy accountId);

    Request<BrokerAccountStatisticsProxy> findAccountStatistics(AccountIdProxy accountId);

    Request<List<BrokerCnoteStatisticProxy>> findCnoteStatistics(AccountIdProxy accountId);

    Request<List<BrokerActivityProxy>> findRecentActivity(AccountIdProxy accountId);

    Request<List<BrokerHinSbnProxy>> findHinSbn(AccountIdProxy accountId);

    /**
     * One of two findAccounts overloads. This one takes a free-text String and an int row count
     * and yields AccountProxy items, while the one taking a BrokerAccountSearchRequestProxy yields
     * BrokerAccountDetailProxy items. The argument types alone pick the overload at compile time.
     */
    Request<List<AccountProxy>> findAccounts(String searchCriteria, int maxRows);

    Request<AccountProxy> findAccount(AccountIdProxy accountId);

    Request<BrokerHoldingsProxy> findHoldings(AccountIdProxy accountId);

    /**
     * The note goes in with a createLocation String, and a BrokerNoteProxy comes back rather than
     * the call status most writes here return.
     */
    Request<BrokerNoteProxy> createNote(BrokerNoteProxy note, String createLocation);

    /**
     * Single-group form of findCodes: one codeGroup String yields a flat list, whereas the
     * overload taking a list of CodeTableFieldTypeProxy yields a map with one list per field type.
     */
    Request<List<BrokerCodeProxy>> findCodes(String codeGroup);

    Request<List<BrokerNoteTextProxy>> createNoteTexts(Integer noteId, String note);

    /**
     * Cnotes for one request object come back as a plain List; the all-accounts variant below
     * wraps its items in a BrokerScanResultProxy instead, as findOrdersAllAccounts and
     * findHoldingAllAccount also do.
     */
    Request<List<BrokerCnoteProxy>> findCnotes(BrokerCnoteRequestProxy request, int maxRows);

    Request<BrokerScanResultProxy<BrokerCnoteProxy>> findCnotesAllAccounts(BrokerOrderCnoteRequestProxy request, int maxRows);

    /**
     * Account ids travel here as plain Strings rather than AccountIdProxy, together with a Date
     * range and an adviserFilterPeriod String; the result is generic over BrokerCnoteProxy, like
     * the scan results.
     */
    Request<AdviserPerformanceProxy<BrokerCnoteProxy>> getAdviserPerformance(List<String> accountIds,
                                                                Date startDate, Date endDate, String adviserFilterPeriod);

    /**
     * The cnote number is not the only key here: the accountId goes with it.
     */
    Request<BrokerCnoteDetailProxy> findCnoteDetail(Integer cnoteNumber, AccountIdProxy accountId);

    Request<List<StatementDestinationProxy>> findDestinations(StatementDestinationTypeProxy destinationType, AccountIdProxy accountId);

    /**
     * The arguments match what other calls yield: the destinations have the type findDestinations
     * returns and the reason has the type findCodes returns, so both can be fed straight from
     * those calls.
     */
    Request<BrokerCallStatusProxy> sendCnotesToReprint(List<BrokerCnoteProxy> cnotes, List<StatementDestinationProxy> statementDestinations, BrokerCodeProxy reason);

    Request<List<BrokerOrderProxy>> findOrders(BrokerOrderRequestProxy request, int maxRows);

    /**
     * The final modifiers on interface parameters are not part of the signature, so they bind no
     * implementation and change nothing for callers. The same holds in findOrderDetail,
     * findHoldingAllAccount, findSecurityClass and findFinSettlementProperties.
     */
    Request<BrokerScanResultProxy<BrokerOrderDetailProxy>> findOrdersAllAccounts(final BrokerOrderCnoteRequestProxy request, int maxRows);

    /**
     * The AWSOrderDetailProxy returned here is the type saveOrder accepts, so a loaded detail can
     * be edited and passed back to it.
     */
    Request<AWSOrderDetailProxy> findOrderDetail(final BrokerOrderProxy order);

    Request<BrokerCallStatusProxy> saveOrder(AWSOrderDetailProxy orderDetail);

    /**
     * BrokerOrderNewProxy is also what createBrokerOrderNew yields, so its result can be passed to
     * this call.
     */
    Request<BrokerCallStatusProxy> saveNewOrder(BrokerOrderNewProxy orderNew);

    Request<List<BrokerNomineeAccountProxy>> findNominee(AccountIdProxy accountId);

    Request<List<BrokerPortfolioProxy>> findPortfolio(AccountIdProxy accountId);

    Request<List<BrokerFinSettDetailProxy>> findFinSettlementDetails(AccountIdProxy accountId);

    /**
     * Unlike the plain account reads, this one takes a Date range and an int maxRows as well as
     * the account.
     */
    Request<BrokerFinancialDataProxy> findFinancialData(AccountIdProxy accountId, Date startDate, Date endDate, int maxRows);

    /**
     * Batch form of findCodes: each requested field type becomes a key in the map, mapped to its
     * own list of codes.
     */
    Request<Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>>> findCodes(List<CodeTableFieldTypeProxy> codeTableFieldTypes);

    /**
     * The code types go in as a String array, not varargs, so a caller must build the array; the
     * map comes back keyed by String.
     */
    Request<Map<String, List<BrokerChargeProxy>>> findCharges(String[] codeType);

    Request<BrokerAdviserValidatorProxy> validateAdviser(String adviserCode);

    Request<BrokerBSBDetailProxy> findBSBDetails(String BSB);

    /**
     * escroId is passed as a String alongside the account, Date range and row count. Each
     * settlement's detail is a separate call keyed by an Integer settlementId.
     */
    Request<List<BrokerSettlementProxy>> findSettlements(AccountIdProxy accountId, String escroId, Date startDate, Date endDate, int maxRows);

    Request<BrokerSettlementDetailProxy> findSettlementDetail(Integer settlementId);

    /**
     * The amount goes over as a String rather than a BigDecimal, so the compiler does not check
     * that it is numeric.
     */
    Request<BrokerCallStatusProxy> saveScripLine(Integer detailId, String securityCode, String amount);

    /**
     * Statements come back grouped in a map keyed by BrokerStatementTypeProxy. A single
     * BrokerStatementProxy from it is the type updateStatementDate and sendHINStmtRequest take.
     */
    Request<Map<BrokerStatementTypeProxy, List<BrokerStatementProxy>>> findStatementFrequency(
            AccountIdProxy accountId);

    /**
     * Yields an Integer, not a call status.
     */
    Request<Integer> updateStatementDate(BrokerStatementProxy statement);

    /**
     * Varargs: a caller may pass no keys, several keys or a ready String array, and gets a
     * String-to-String map back.
     */
    Request<Map<String, String>> findUserParameters(String... keys);

    /**
     * Portfolio statements use two request types. This validation takes a
     * BrokerPortfStmtRequestProxy, while sendStmtRequest takes a BrokerPortfStmtSendRequestProxy
     * plus a requestType String and the destinations. Client statements have the same validate and
     * send pair in validateClientStmtRequest and sendClientStmtRequest.
     */
    Request<BrokerCallStatusProxy> validatePortfStatement(
            BrokerPortfStmtRequestProxy stmtRequest);

    Request<BrokerCallStatusProxy> sendHINStmtRequest(
            BrokerStatementProxy stmtRequest);

    Request<BrokerCallStatusProxy> sendStmtRequest( String requestType,
            BrokerPortfStmtSendRequestProxy stmtRequest,
            List<StatementDestinationProxy> stmtDestinations);

    Request<List<BrokerAccountDetailProxy>> findAccounts(BrokerAccountSearchRequestProxy searchCriteria);

    Request<BrokerCallStatusProxy> validateClientStmtRequest(BrokerClientStmtRequestProxy request);

    Request<BrokerCallStatusProxy> sendClientStmtRequest(BrokerClientStmtSendRequestProxy request, List<StatementDestinationProxy> destinations);

    /**
     * Order history can be looked up by order number here, or by cnote number through
     * findOrderHistoryByCNoteNumber; both yield the same item type.
     */
    Request<List<BrokerOrderHistoryProxy>> findOrderHistoryByOrderNumber(Integer orderNumber);

    /**
     * Booking details and contracts below are both keyed by a whole BrokerOrderProxy, as
     * findOrderDetail is, so one order object can feed all three calls.
     */
    Request<List<BrokerOrderBookingProxy>> findOrderBookingDetails(BrokerOrderProxy order);

    Request<List<BrokerCnoteProxy>> findOrderContracts(BrokerOrderProxy order);

    /**
     * Two forms: one with no arguments, and one with a description String and an int row count.
     */
    Request<List<BrokerAdviserCodeProxy>> findAdviserCodes();

    Request<List<BrokerAdviserCodeProxy>> findAdviserCodes(String description, int maxRows);

    Request<BrokerAccountDetailProxy> findUserAdviserAccount();

    Request<List<BrokerBranchProxy>> findBranch();

    Request<List<BrokerExchangeProxy>> findExchanges();

    /**
     * groupId is a boxed Integer, so a caller can pass null, while maxRows is a primitive int that
     * must always be supplied. comparison and value travel side by side, as do the branch, adviser
     * and nominee String lists.
     */
    Request<BrokerScanResultProxy<BrokerHoldingEnquiryProxy>> findHoldingAllAccount(final HoldingTypeProxy holdingType, final String securityCode, final String issuerCode, final List<String> branchCodes,
                                                                                final List<String> adviserCodes, Integer groupId, ComparisonTypeProxy comparison, List<String> includeNominees, BigDecimal value, int maxRows);

    /**
     * The date bound goes as a String rather than a Date, here and in findSponsHoldTxnDetails, so
     * the caller chooses the text form that is sent.
     */
    Request<List<BrokerPortfolioTxnDetailProxy>> findPortfolioTxnDetails(AccountIdProxy accountId, String securityCode, String fromTxnDateString);

    Request<List<BrokerSponsHoldingTxnDetailProxy>> findSponsHoldTxnDetails(AccountIdProxy accountId, String securityCode, String transactionDateString);

    /**
     * The request and the result share the SecurityClassProxy type.
     */
    Request<SecurityClassProxy> findSecurityClass(final SecurityClassProxy securityClassRequest);

    Request<SecurityCodeInfoProxy> findSecurityCodeInfo(String securityCode);

    /**
     * Lookup by one code is the call above; this one searches by description with an int row
     * count.
     */
    Request<List<SecurityCodeInfoProxy>> findSecurityCodeInfos(String description, int maxRows);

    Request<List<BrokerFinSettlementProxy>> findFinSettlementTypes();

    Request<List<BrokerBranchDepartmentProxy>> findDepartmentByBranch(String branchCode);

    /**
     * Takes and yields the same BrokerAccountDataProxy type, a pattern shared by actionSettlement,
     * actionBankAccount and the two selectOrUpdate calls.
     */
    Request<BrokerAccountDataProxy> actionAccountData(BrokerAccountDataProxy brokerData);

    /**
     * Both short-sell checks answer with a String, not a Boolean.
     */
    Request<String> checkRemoveShortSellCheck(AccountIdProxy accountId);

    Request<String> checkAllowShortSell(AccountIdProxy accountId);

    /**
     * Takes and yields a BrokerAddressProxy, while address validation below takes a separate
     * BrokerAddressValidatorProxy.
     */
    Request<BrokerAddressProxy> buildDefaultRegAddress(BrokerAddressProxy brokerAddress);

    Request<BrokerCallStatusProxy> validateRegisteredAddress(BrokerAddressValidatorProxy validator);

    Request<BrokerClientProxy> accountClient(BrokerClientProxy brokerClient);

    Request<BrokerCnoteSettingProxy> selectOrUpdateCnotesSettings(BrokerCnoteSettingProxy cnotesSetting);

    Request<BrokerChargeSettingProxy> selectOrUpdateChargeSettings(BrokerChargeSettingProxy chargeSetting);

    Request<List<BrokerContactProxy>> findContactsByAccount(AccountIdProxy accountId);

    /**
     * Contact writes answer with a call status, whereas addOrUpdateCommunication further down
     * yields the communication proxy itself.
     */
    Request<BrokerCallStatusProxy> addOrUpdateContact(BrokerContactProxy brokerContact);

    Request<List<BrokerAccountCommunicationProxy>> findAccountCommunications(AccountIdProxy accountId);

    Request<List<StatementDestinationProxy>> findSpecificDestination();

    /**
     * activeInd is a primitive boolean, so this call always sends an explicit true or false.
     */
    Request<List<CommunicationDestRefProxy>> findCommunicationDestRef(String userTypeCode, boolean activeInd);

    Request<List<BrokerAccountAddressProxy>> findAddresses(AccountIdProxy accountId);

    Request<BrokerCallStatusProxy> addOrEditAddress(BrokerAccountAddressProxy brokerAddress);

    Request<BrokerAccountSettlementProxy> actionSettlement(BrokerAccountSettlementProxy accountSettlement);

    Request<List<BrokerAccountDistributionProxy>> findDistribution(AccountIdProxy accountId);

    Request<List<BrokerDistributionServerProxy>> findDistributionServers();

    Request<List<BrokerCommunicationProxy>> findCommunicationCodes();

    Request<String> findBranchForAccount(AccountIdProxy accountId);

    Request<BrokerCallStatusProxy> addOrUpdateDistribution(BrokerAccountDistributionProxy brokerDistribution);

    /**
     * An error code goes in as a BigDecimal and comes back as a BrokerCallStatusProxy, the same
     * type the write calls return.
     */
    Request<BrokerCallStatusProxy> getErrorCodeMessage(BigDecimal errCode);

    Request<List<BrokerDocumentProxy>> findDocuments(AccountIdProxy accountId);

    Request<List<BrokerDocumentStatusProxy>> findDocumentStatus();

    Request<BrokerCallStatusProxy> addOrUpdateDocument(BrokerDocumentProxy document);

    Request<List<BrokerHinDetailProxy>> findHINDetails(AccountIdProxy accountId);

    Request<BrokerFinSettDefaultProxy> findFinSettDefaults(AccountIdProxy accountId, String category);

    /**
     * The lookup takes a BrokerAccountMiscProxy rather than an account id, and saveAccountMisc
     * takes that same type back.
     */
    Request<BrokerAccountMiscProxy> findAccountMisc(BrokerAccountMiscProxy accountMisc);

    Request<List<BrokerIssuerResidencyProxy>> findIssuerResidency(AccountIdProxy accountId);

    /**
     * Takes no argument, unlike findIssuerResidency above, which takes an account; both yield
     * BrokerIssuerResidencyProxy items.
     */
    Request<List<BrokerIssuerResidencyProxy>> findAllIssuers();

    Request<BrokerCallStatusProxy> addOrIssuerResidency(BrokerIssuerResidencyProxy issuerResidency);

    Request<BrokerCallStatusProxy> saveAccountMisc(BrokerAccountMiscProxy accountMisc);

    Request<Map<String, BrokerFinSettlementPropertiesProxy>> findFinSettlementProperties(final String settlementType);

    Request<BrokerAccountCommunicationProxy> addOrUpdateCommunication(BrokerAccountCommunicationProxy accountCommunication);

    Request<List<BrokerWithHoldRateProxy>> findWithholdTaxRates();

    /**
     * Client lookups here take plain Strings, not AccountIdProxy: a client code, an account code,
     * or four name, mail and filter Strings.
     */
    Request<List<BrokerAccountClientProxy>> findAccountClients(String clientCode);

    Request<List<BrokerClientProxy>> findClientByAccount(String accountCode);

    Request<List<BrokerClientProxy>> findClients(String clientFirstName, String clientLastName, String accMail, String filterClientBy);

    Request<BrokerFinSettDetailProxy> actionBankAccount(BrokerFinSettDetailProxy bankAccount);

    Request<List<BrokerOrderHistoryProxy>> findOrderHistoryByCNoteNumber(Integer cnoteNumber);

    /**
     * Both flags are primitive booleans, as in findPortfolioHolding, so each call must state them.
     */
    Request<List<BrokerSponsHoldingProxy>> findSponsoredHolding(AccountIdProxy accountId, boolean isCommodity, boolean isWestmore);

    Request<List<BrokerPortfolioHoldingProxy>> findPortfolioHolding(AccountIdProxy accountId, boolean isWestmore);

    /**
     * Builds a new-order object from an account and three Strings, in the type saveNewOrder
     * accepts.
     */
    Request<BrokerOrderNewProxy> createBrokerOrderNew(AccountIdProxy accountId, String eventFundTxnType, String eventSecurityCode, String fundCurrency);

    Request<List<String>> findOrderGivers(AccountIdProxy accountId);
}
