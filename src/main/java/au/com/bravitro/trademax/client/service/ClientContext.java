package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.BranchProxy;
import au.com.bravitro.trademax.client.domain.CompanyMenuItemProxy;
import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentCodeSearchResultProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.MFAInfoProxy;
import au.com.bravitro.trademax.client.domain.MarketParticipantProxy;
import au.com.bravitro.trademax.client.domain.advice.DayBookEntryBeanProxy;
import au.com.bravitro.trademax.client.domain.advice.RecordOfAdviceCriteriaProxy;
import au.com.bravitro.trademax.client.domain.advice.RoaHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.CreateCombinationRequestProxy;
import au.com.bravitro.trademax.client.domain.trading.CreateCombinationResponseProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.ExecutionVenueProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderAuditEventProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderHistoryCriteriaProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionHistoryBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionHistoryCriteriaProxy;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.domain.types.MFATypeProxy;

import java.util.List;
import java.util.Set;

/**
 * Every method here returns a Request, not a value, so results are read from that Request. The
 * facade name is a plain string, so the compiler cannot catch a rename on one side only.
 * SuppressWarnings only silences an IDE inspection about interfaces with no implementing class. It
 * has source retention and does not reach the compiled class.
 */
@ServiceMapping("ClientFacade")
public interface ClientContext extends RequestContext {
    // Order history

    /**
     * <code>findForOrderHistory</code> loads history order states.
     *
     * @param orderHistoryCriteria a {@link OrderHistoryCriteriaProxy}
     * @param maxResults           an <code>int</code>
     * @return a {@link Request} whose result is {@link List<OrderHistoryBeanProxy>}
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<OrderHistoryBeanProxy>> findForOrderHistory(final OrderHistoryCriteriaProxy orderHistoryCriteria, final int maxResults);

    /**
     * <code>findOrderInstructionHistory</code> loads order instruction history states.
     *
     * @param orderInstructionHistoryCriteria an {@link OrderInstructionHistoryCriteriaProxy}
     * @param maxResults                      an <code>int</code>
     * @return a {@link Request} whose result is {@link List<OrderInstructionHistoryBeanProxy>}
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<OrderInstructionHistoryBeanProxy>> findOrderInstructionHistory(final OrderInstructionHistoryCriteriaProxy orderInstructionHistoryCriteria, final int maxResults);

    // Records of advice

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<DayBookEntryBeanProxy>> findDayBookEntries(final RecordOfAdviceCriteriaProxy rec, final int maxResults);

    /**
     * Same parameters and result type as findDayBookEntries, so a call to the wrong one still
     * compiles. Only the method name tells them apart.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<DayBookEntryBeanProxy>> findAccessibleDayBookEntries(final RecordOfAdviceCriteriaProxy rec, final int maxResults);

    /**
     * <code>findRecordsOfAdvice</code> returns Records of Advice.
     *
     * @param rec        {@link RecordOfAdviceCriteriaProxy} containing the search criteria.
     * @param maxResults The maximum number of results to return.
     * @return A request whose value is the resulting {@link List<RoaHistoryBeanProxy>} or <code>null</code>.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<RoaHistoryBeanProxy>> findRecordsOfAdvice(final RecordOfAdviceCriteriaProxy rec, final int maxResults);

    // Adviser codes

    /**
     * <code>findActiveAdviserCodes</code> finds active (non-expired) adviser codes that match a piece of text.
     *
     * @param code       The search string.
     * @param maxResults The maximum number of items to return.
     * @return A request whose value is the resulting {@link List<AdviserCodeProxy>} or <code>null</code>.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<AdviserCodeProxy>> findActiveAdviserCodes(final String code, final int maxResults);

    // Company menu items

    /**
     * <code>getCompanyMenuItems</code> returns fixed menu items for the current company.
     *
     * @return A request whose value is the resulting {@link List<CompanyMenuItemProxy>} or <code>null</code>.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<CompanyMenuItemProxy>> getCompanyMenuItems();

    // Order audit history

    /**
     * <code>getOrderAuditEvent</code> gets the order audit events for an order.
     *
     * @param orderId The order ID.
     * @return A request whose value is the resulting {@link List<OrderAuditEventProxy>} or <code>null</code>.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<OrderAuditEventProxy>> getOrderAuditEvent(final int orderId);

    /**
     * <code>getOrderInstructionAuditEvent</code> gets the order audit events for an order instruction.
     *
     * @param orderInstructionId The order instruction ID.
     * @return A request whose value is the resulting {@link List<OrderAuditEventProxy>} or <code>null</code>.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<OrderAuditEventProxy>> getOrderInstructionAuditEvent(final int orderInstructionId);

    /**
     * <code>changePassword</code> changes the user's password.
     *
     * @param oldPassword The current password.
     * @param newPassword The new password.
     * @return <code>true</code> if the password was successfully changed.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Boolean> changePassword(final String oldPassword, final String newPassword);

    /**
     * <code>checkPasswordStrength</code> checks whether a password is valid and returns an optional strength hint code.
     *
     * @param password The new password.
     * @return Either an invalidity reason code or a strength hint code... or <code>null</code> if the password is valid.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<String> checkPasswordStrength(final String password);

    /**
     * Returns a prefix only, as a String. It has the same shape as
     * getRisCompanyAnnouncementDocumentUrlPrefix, so mixing the two up compiles.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<String> getRisDocumentUrlPrefix();

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<String> getRisCompanyAnnouncementDocumentUrlPrefix();

    /**
     * The whole document comes back as one byte array, so it is held in memory at once. The id is
     * a primitive int and cannot be null.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<byte[]> generateRecordOfAdviceDocument(final int recordOfAdviceId);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<MarketParticipantProxy>> getMarketParticipants();

    /**
     * promId is a primitive int, unlike the AccountIdProxy taken by the three report methods
     * below, so an account id cannot be passed here.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<byte[]> generateComprehensiveReport(final int promId);

    /**
     * This method and the two below share one signature shape, AccountIdProxy in and byte[] out.
     * Each call yields one whole report in memory, and only the method name picks which report.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<byte[]> generatePortfolioStatement(AccountIdProxy accountId);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<byte[]> generateSponsoredHoldingsReport(AccountIdProxy accountId);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<byte[]> generatePortfolioHoldingsReport(AccountIdProxy accountId);

    /**
     * The result is a boxed Integer, so it can hold null. Unboxing it into an int without a check
     * throws NullPointerException.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Integer> getUnderlyingInstrumentId(final int rightOrOptionInstrumentId);

    /**
     * excludeRightsAndWarrants and excludeWarrants are adjacent booleans, so swapping them
     * compiles silently. The exchangeId int and the Set<Exchange> are both sent as given.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<InstrumentSearchResultProxy>> searchInstruments(final String searchText, final int exchangeId, final boolean includeBulletins,
                                                                 final boolean excludeRightsAndWarrants, final boolean excludeWarrants,
                                                                 final Set<InstrumentType> instrumentTypes, final Set<Exchange> exchanges);

    /**
     * Takes the same filter flags as searchInstruments but no exchangeId, and yields a single
     * result, not a list.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<InstrumentSearchResultProxy> findInstrumentWithExactCode(final String exactCode, final boolean includeBulletins,
                                                                     final boolean excludeRightsAndWarrants, final boolean excludeWarrants,
                                                                     final Set<InstrumentType> instrumentTypes, final Set<Exchange> exchanges);

    /**
     * Filters by Set<ExchangeMarket>, not the Set<Exchange> used by the instrument searches. The
     * two set types are not interchangeable.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<InstrumentCodeSearchResultProxy>> searchInstrumentCodes(final String code, final int maxResults,
                                                                         final boolean includeBulletins,
                                                                         final Set<InstrumentType> instrumentTypes,
                                                                         final Set<ExchangeMarket> exchangeMarkets);

    /**
     * Same filters as searchInstrumentCodes, without maxResults, and yields a single result.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<InstrumentCodeSearchResultProxy> findInstrumentCodeWithExactCode(final String code, final boolean includeBulletins,
                                                                             final Set<InstrumentType> instrumentTypes,
                                                                             final Set<ExchangeMarket> exchangeMarkets);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<InstrumentCodeProxy> findInstrumentCodeForHoldingMarketValue(final int instrumentId);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<ExecutionVenueProxy>> getExecutionVenues();

    /**
     * Takes an Exchange, while isInstrumentCodeActive takes an ExchangeMarket for a similar code
     * lookup.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Boolean> isOption(final Exchange exchange, final String code);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Boolean> hasOrderOptionLeg(final int orderId);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Boolean> isInstrumentActive(final int instrumentId);

    /**
     * Takes an instrumentId and a code together. Both are sent, so they should refer to the same
     * instrument.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Boolean> isInstrumentCodeActive(final int instrumentId, ExchangeMarket exchangeMarket, final String code);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<CreateCombinationResponseProxy> createCombination(final CreateCombinationRequestProxy request);

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<BranchProxy>> findBranches();

    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<MFATypeProxy> getMFAType();

    /**
     * Returns an MFAInfoProxy, whereas the verify and disable calls below return only a Boolean.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<MFAInfoProxy> initialiseEnableMFA();

    /**
     * The verification code travels as a String, so leading zeros survive. For example, "012345"
     * is not turned into 12345.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Boolean> verifyEnableMFA(final String verificationCode);

    /**
     * Same signature as verifyEnableMFA, so a call to the wrong one still compiles.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<Boolean> disableMFA(final String verificationCode);
}
