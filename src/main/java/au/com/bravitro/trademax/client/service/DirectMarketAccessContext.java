/*
 * Declares direct market instructions sent through the DirectMarketAccessFacade mapping: entering
 * and deleting lines, cancelling trades, one-sided and two-sided trade reports, and starting,
 * querying and ending crossings on an instrument. Seven of the ten calls return a Request of
 * DirectMarketInstructionResultProxy. getCrossingInfoForInstrument and getCrossingSpecialSize
 * return crossing data instead, and enterCrossingLinesTwoSided returns a list of results. Legs
 * travel as lists of OrderLegProxy and regulatory details as RegulatoryDataProxy, with a leg1 and
 * a leg2 object in the two-sided calls. The signatures impose no call order, although the crossing
 * calls all key on the same Integer instrument id.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.crossings.CrossingInfoProxy;
import au.com.bravitro.trademax.client.domain.crossings.CrossingSpecialSizeProxy;
import au.com.bravitro.trademax.client.domain.trading.DirectMarketInstructionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The facade name for every call below comes from this annotation's value.
 */
@ServiceMapping("DirectMarketAccessFacade")
public interface DirectMarketAccessContext extends RequestContext {
    /**
     * osl and sideType identify the line, and allLegs is a flag sent alongside the orderLeg list.
     * orderLeg is the only parameter here not marked final.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<DirectMarketInstructionResultProxy> deleteLine(final String osl,
                                                           final SideTypeProxy sideType,
                                                           List<OrderLegProxy> orderLeg,
                                                           final boolean allLegs);

    /**
     * Takes twelve positional arguments. limitPrice, quantity and displayQuantity are all
     * BigDecimal, and executingBroker and instruction are both String. A misordered argument of
     * the same type therefore compiles, so match each argument to its name.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<DirectMarketInstructionResultProxy> enterLine(final ClientOrderTypeProxy type,
                                                          final BigDecimal limitPrice,
                                                          final BigDecimal quantity,
                                                          final SideTypeProxy side,
                                                          final TransactionTypeProxy transactionType,
                                                          final BigDecimal displayQuantity,
                                                          final TimeValidityTypeProxy validity,
                                                          final Date expiryDate,
                                                          final String executingBroker,
                                                          final String instruction,
                                                          final List<OrderLegProxy> legs,
                                                          final RegulatoryDataProxy regulatoryData);

    /**
     * Unlike enterLine, quantity is an int and legsLength a short. Values must be narrowed to fit:
     * legsLength can be at most 32767. legsLength is passed separately from legs, so the signature
     * does not tie it to the list size.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<DirectMarketInstructionResultProxy> cancelTrade(final SideTypeProxy side,
                                                            final List<OrderLegProxy> legs,
                                                            final short legsLength,
                                                            final int quantity);

    /**
     * leg1ExecutionsTotal is a boxed Integer, so null is accepted at the type level. The four
     * String parameters and the two Dates (effectiveDate first, then settlementDate) are
     * positional, so swapping two of the same type compiles silently.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<DirectMarketInstructionResultProxy> tradeReportOneSided(final SideTypeProxy side,
                                                                    final Integer leg1ExecutionsTotal,
                                                                    final BigDecimal execPrice, final BigDecimal leg1TotalQuantity,
                                                                    final BigDecimal netTotal, final String participantCode,
                                                                    final String armsLengthCode, final Date effectiveDate,
                                                                    final Date settlementDate, final String comment,
                                                                    final String clientReference,
                                                                    final RegulatoryDataProxy regulatoryDataProxy);

    /**
     * The two-sided report shares price, quantity and netTotal across both legs. Per-leg values
     * come in pairs: participant codes, then client references, then a comment, then leg1 and leg2
     * regulatory data. Each pair is the same type, so reversing legs compiles and goes unnoticed
     * here.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<DirectMarketInstructionResultProxy> tradeReportTwoSided(Integer leg1ExecutionsTotal,
                                                                    BigDecimal price,
                                                                    BigDecimal quantity,
                                                                    BigDecimal netTotal,
                                                                    Date effectiveDate,
                                                                    Date settlementdate,
                                                                    String leg1ParticipantCode,
                                                                    String leg2ParticipantCode,
                                                                    String leg1ClientReference,
                                                                    String leg2ClientReference,
                                                                    String comment,
                                                                    RegulatoryDataProxy leg1RegulatoryData,
                                                                    RegulatoryDataProxy leg2RegulatoryData);

    /**
     * Starting a crossing takes a BigDecimal reference price with the instrument id.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<DirectMarketInstructionResultProxy> startCrossing(final Integer instrumentId, final BigDecimal referencePrice);

    /**
     * Ending a crossing needs only the instrument id, so no reference price is sent.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<DirectMarketInstructionResultProxy> endCrossing(final Integer instrumentId);

    /**
     * Returns a CrossingInfoProxy rather than an instruction result. Use it to read crossing
     * state, not to change it.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<CrossingInfoProxy> getCrossingInfoForInstrument(final Integer instrumentId);

    /**
     * Buyer and seller values come in String pairs, broker first and then instruction.
     * isPendingCrossing is the final, primitive argument, so it must always be supplied. A list of
     * instruction results comes back, not a single one.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<DirectMarketInstructionResultProxy>> enterCrossingLinesTwoSided(BigDecimal price,
                                                                                 BigDecimal quantity,
                                                                                 BigDecimal netTotal,
                                                                                 String buyerBroker,
                                                                                 String sellerBroker,
                                                                                 String buyerInstruction,
                                                                                 String sellerInstruction,
                                                                                 RegulatoryDataProxy leg1RegulatoryData,
                                                                                 RegulatoryDataProxy leg2RegulatoryData,
                                                                                 List<OrderLegProxy> orderLegs,
                                                                                 boolean isPendingCrossing);

    /**
     * Takes the same Integer instrument id as the other crossing calls and returns a
     * CrossingSpecialSizeProxy.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<CrossingSpecialSizeProxy> getCrossingSpecialSize(final Integer instrumentId);
}
