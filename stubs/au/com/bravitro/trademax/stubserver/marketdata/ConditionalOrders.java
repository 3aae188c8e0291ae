package au.com.bravitro.trademax.stubserver.marketdata;

import au.com.bravitro.trademax.stubserver.StubStore;

import com.dionglobal.trademax.client.protocol.TCAccount;
import com.dionglobal.trademax.client.protocol.TCAccountTypeId;
import com.dionglobal.trademax.client.protocol.TCAdviserCodeId;
import com.dionglobal.trademax.client.protocol.TCBranchId;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderCodeAndMessageData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderEventData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderEventType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderParamsData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderPriceComparisonType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderPriceTriggerType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipParamsData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipType;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderStatusType;
import com.dionglobal.trademax.client.protocol.TCOrderInstructionNewParamsData;
import com.dionglobal.trademax.client.protocol.TCOrderLeg;
import com.dionglobal.trademax.client.protocol.TCOrderType;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.EntityDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Part of the stand-in server (see {@link MarketDataServer}): the conditional order relationships
 * set by the client. Each conditional order of a relationship watches its instrument's reference
 * price (best bid, best ask, mid, last, open or close) against its own, and triggers when the
 * comparison holds; then, by the relationship's type, the others are cancelled (one cancels other)
 * or become active (one triggers other). A triggered order places its order as the client's order
 * pad does, and names the order placed.
 */
final class ConditionalOrders {

    private static final String DOMAIN = "au.com.bravitro.trademax.client.domain.";

    private final Map<String, TCConditionalOrderRelationshipData> relationships = new LinkedHashMap<>();
    /** Places an order from the parameters of the client's order pad, and gives its number (null when refused). */
    private final Function<Map<String, Object>, Integer> place;
    private int lastId;
    /** The store whose accounts name the accounts of the orders set; none until {@link MarketDataServer#alerts} hands it on. */
    StubStore store;

    ConditionalOrders(final Function<Map<String, Object>, Integer> place) {
        this.place = place;
    }

    List<TCConditionalOrderRelationshipData> all() {
        return new ArrayList<>(relationships.values());
    }

    /**
     * What a server's vetting refuses in a relationship, as the client shows it: no conditional orders, or one with no instrument or no
     * trigger value (its price, or a trailing one's offset), or an order of no instrument, no side, no units, or a limit order no price.
     */
    static List<TCConditionalOrderCodeAndMessageData> refusals(final TCConditionalOrderRelationshipParamsData params) {
        final List<String> reasons = new ArrayList<>();
        if (params.getConditionalOrderCount() == 0)
            reasons.add("The conditional order has no orders");
        for (final TCConditionalOrderParamsData order : params.getConditionalOrderList()) {
            if (order.getInstrumentId() == 0)
                reasons.add("No instrument given");
            if (order.getPriceTriggerType() == TCConditionalOrderPriceTriggerType.CO_PRICE_TRIGGER_TYPE_TRAILING ? !order.hasOffsetValue() : !order.hasReferencePrice())
                reasons.add("No trigger value given");
            if (!order.hasOrderInstructionNewParams())
                continue;
            final TCOrderInstructionNewParamsData instruction = order.getOrderInstructionNewParams();
            if (instruction.getLegList().stream().noneMatch(leg -> leg.getInstrumentId().getId() != 0))
                reasons.add("No order instrument given");
            if (!instruction.hasSide())
                reasons.add("No side given: buy or sell");
            if (!instruction.hasUnits() || DataTypeUtils.decodeBigDecimal(instruction.getUnits()).signum() <= 0)
                reasons.add("The order's units must be more than 0");
            if (instruction.getOrderTypeParams().getOrderType() == TCOrderType.ORDER_TYPE_LIMIT
                    && (!instruction.hasPrice() || DataTypeUtils.decodeBigDecimal(instruction.getPrice()).signum() <= 0))
                reasons.add("A limit order needs a price above 0");
        }
        final List<TCConditionalOrderCodeAndMessageData> refusals = new ArrayList<>();
        for (final String reason : reasons)
            refusals.add(TCConditionalOrderCodeAndMessageData.newBuilder().setCode("REFUSED").setMessage(reason).build());
        return refusals;
    }

    /** Sets a new relationship of the user, or replaces the one of the id at its current version; null when there is none such. */
    TCConditionalOrderRelationshipData set(final TCConditionalOrderRelationshipParamsData params, final boolean replace, final String username) {
        final TCConditionalOrderRelationshipData current = replace ? relationships.get(params.getId()) : null;
        if (replace && (current == null || current.getVersion() != params.getVersion()))
            return null;
        final String id = replace ? params.getId() : "COR" + ++lastId;
        final int version = replace ? current.getVersion() + 1 : 1;
        final TCConditionalOrderRelationshipType type = params.hasType() ? params.getType() : TCConditionalOrderRelationshipType.COR_TYPE_STANDALONE;
        final TCConditionalOrderRelationshipData.Builder relationship = TCConditionalOrderRelationshipData.newBuilder().setId(id).setVersion(version)
                .setType(type);
        final long now = System.currentTimeMillis();
        int index = 0;
        for (final TCConditionalOrderParamsData orderParams : params.getConditionalOrderList()) {
            final TCConditionalOrderData.Builder order = TCConditionalOrderData.newBuilder();
            for (final FieldDescriptor field : orderParams.getDescriptorForType().getFields()) {
                final FieldDescriptor target = TCConditionalOrderData.getDescriptor().findFieldByName(field.getName());
                if (target != null && !field.isRepeated() && orderParams.hasField(field))
                    order.setField(target, orderParams.getField(field));
            }
            if (order.hasOrderInstructionNewParams())
                order.getOrderInstructionNewParamsBuilder().setAccount(account(order.getOrderInstructionNewParams().getAccount()));
            final boolean waits = type == TCConditionalOrderRelationshipType.COR_TYPE_ONE_TRIGGERS_OTHER && index > 0;
            order.setId(id + "-" + ++index).setRelationshipId(id).setVersion(version).setModifiedTimestamp(DataTypeUtils.encodeDate(new Date(now)))
                    .setCreatedTimestamp(replace && index <= current.getConditionalOrderCount() ? current.getConditionalOrder(index - 1).getCreatedTimestamp()
                            : DataTypeUtils.encodeDate(new Date(now)))
                    .setStatus(waits ? TCConditionalOrderStatusType.CO_STATUS_TYPE_INACTIVE : TCConditionalOrderStatusType.CO_STATUS_TYPE_ACTIVE)
                    .addEvent(event(order.getId(), TCConditionalOrderEventType.COE_EVENT_TYPE_INFO, replace ? "Amended" : "Created"));
            if (username != null)
                order.setIamUserName(username);
            relationship.addConditionalOrder(order);
        }
        relationships.put(id, relationship.build());
        return relationships.get(id);
    }

    /** The account of the id the client sends, as the store keeps it: with its name, and its type, adviser and branch where it has them. */
    private TCAccount account(final TCAccount sent) {
        for (final EntityDescriptor account : store == null ? List.<EntityDescriptor>of() : store.all(StubStore.typeName("AccountProxy"))) {
            final Map<String, Object> kept = account.getProperties();
            final Map<String, Object> id = ((EntityDescriptor) kept.get("accountId")).getProperties();
            if (!sent.getAccountId().getAccountNumber().equals(id.get("accountNumber")) || !sent.getAccountId().getOrganisationCode().equals(id.get("organisationCode")))
                continue;
            final String organisation = sent.getAccountId().getOrganisationCode();
            final TCAccount.Builder named = sent.toBuilder().setAccountName(String.valueOf(kept.get("accountName")));
            if (code(kept, "adviserCodeId", "adviserCode") != null)
                named.setAdviserCodeId(TCAdviserCodeId.newBuilder().setOrganisationCode(organisation).setAdviserCode(code(kept, "adviserCodeId", "adviserCode")));
            if (code(kept, "accountTypeId", "accountType") != null)
                named.setAccountTypeId(TCAccountTypeId.newBuilder().setOrganisationCode(organisation).setAccountType(code(kept, "accountTypeId", "accountType")));
            if (code(kept, "branchId", "branchCode") != null)
                named.setBranchId(TCBranchId.newBuilder().setOrganisationCode(organisation).setBranchCode(code(kept, "branchId", "branchCode")));
            return named.build();
        }
        return sent;
    }

    private static String code(final Map<String, Object> account, final String id, final String name) {
        return account.get(id) instanceof EntityDescriptor && ((EntityDescriptor) account.get(id)).getProperties().get(name) != null
                ? String.valueOf(((EntityDescriptor) account.get(id)).getProperties().get(name)) : null;
    }

    /** Cancels the relationship of the id at its current version; null when there is none such. */
    TCConditionalOrderRelationshipData cancel(final String id, final int version) {
        final TCConditionalOrderRelationshipData current = relationships.get(id);
        if (current == null || current.getVersion() != version)
            return null;
        final TCConditionalOrderRelationshipData.Builder relationship = current.toBuilder().setVersion(version + 1);
        for (final TCConditionalOrderData.Builder order : relationship.getConditionalOrderBuilderList())
            if (open(order))
                end(order, TCConditionalOrderStatusType.CO_STATUS_TYPE_CANCELLED, "Cancelled").setCancelledTimestamp(DataTypeUtils.encodeDate(new Date()));
        relationships.put(id, relationship.build());
        return relationships.get(id);
    }

    /** Triggers the active conditional orders of the book's instrument whose comparison now holds; gives the relationships that changed. */
    List<TCConditionalOrderRelationshipData> trigger(final InstrumentBook book) {
        final List<TCConditionalOrderRelationshipData> changed = new ArrayList<>();
        for (final TCConditionalOrderRelationshipData current : all()) {
            final TCConditionalOrderRelationshipData.Builder relationship = current.toBuilder();
            boolean triggered = false;
            for (final TCConditionalOrderData.Builder order : relationship.getConditionalOrderBuilderList()) {
                final BigDecimal price = order.getInstrumentId() == book.instrumentId ? reference(order, book) : null;
                if (triggered || order.getStatus() != TCConditionalOrderStatusType.CO_STATUS_TYPE_ACTIVE || price == null || !order.hasReferencePrice())
                    continue;
                final int comparison = price.compareTo(DataTypeUtils.decodeBigDecimal(order.getReferencePrice()));
                if (order.getPriceComparisonType() == TCConditionalOrderPriceComparisonType.CO_PRICE_COMP_TYPE_LESS_THAN_OR_EQUAL_TO ? comparison <= 0
                        : comparison >= 0) {
                    end(order, TCConditionalOrderStatusType.CO_STATUS_TYPE_TRIGGERED, "Triggered at " + price)
                            .setTriggeredTimestamp(DataTypeUtils.encodeDate(new Date()));
                    order.getEventBuilder(order.getEventCount() - 1).setEventType(TCConditionalOrderEventType.COE_EVENT_TYPE_TRIGGER);
                    final Integer placed = order.hasOrderInstructionNewParams() ? place.apply(orderParameters(order)) : null;
                    if (placed != null)
                        order.setOrderId(placed);
                    triggered = true;
                }
            }
            if (!triggered)
                continue;
            for (final TCConditionalOrderData.Builder order : relationship.getConditionalOrderBuilderList())
                if (relationship.getType() == TCConditionalOrderRelationshipType.COR_TYPE_ONE_CANCELS_OTHER && open(order))
                    end(order, TCConditionalOrderStatusType.CO_STATUS_TYPE_CANCELLED, "Cancelled by the other's trigger");
                else if (relationship.getType() == TCConditionalOrderRelationshipType.COR_TYPE_ONE_TRIGGERS_OTHER
                        && order.getStatus() == TCConditionalOrderStatusType.CO_STATUS_TYPE_INACTIVE)
                    order.setStatus(TCConditionalOrderStatusType.CO_STATUS_TYPE_ACTIVE);
            relationship.setVersion(current.getVersion() + 1);
            relationships.put(current.getId(), relationship.build());
            changed.add(relationships.get(current.getId()));
        }
        return changed;
    }

    /** The order of a conditional order, as the order pad's createOrder parameters name it. */
    private static Map<String, Object> orderParameters(final TCConditionalOrderData.Builder order) {
        final TCOrderInstructionNewParamsData params = order.getOrderInstructionNewParams();
        final Map<String, Object> parameters = new HashMap<>();
        final EntityDescriptor account = new EntityDescriptor(DOMAIN + "AccountIdProxy");
        account.getProperties().put("accountSource", params.getAccount().getAccountId().getAccountSource().name());
        account.getProperties().put("organisationCode", params.getAccount().getAccountId().getOrganisationCode());
        account.getProperties().put("accountNumber", params.getAccount().getAccountId().getAccountNumber());
        parameters.put("accountId", account);
        parameters.put("exchangeMarket", (params.hasExchangeMarket() ? params.getExchangeMarket() : order.getExchangeMarket()).name().replace("EXCHANGE_MARKET_", ""));
        parameters.put("side", params.getSide().name());
        parameters.put("orderDestination", params.hasDestination() ? params.getDestination().name() : null);
        parameters.put("clientOrderType", params.getOrderTypeParams().getOrderType().name().replace("ORDER_TYPE_", ""));
        parameters.put("timeValidity", params.hasTimeValidityType() ? params.getTimeValidityType().name() : null);
        parameters.put("expiryDate", params.hasExpiryDate() ? DataTypeUtils.decodeDate(params.getExpiryDate()) : null);
        parameters.put("price", params.hasPrice() ? DataTypeUtils.decodeBigDecimal(params.getPrice()) : null);
        parameters.put("units", DataTypeUtils.decodeBigDecimal(params.getUnits()));
        parameters.put("clientReference", params.hasClientReference() ? params.getClientReference() : null);
        parameters.put("username", order.hasIamUserName() ? order.getIamUserName() : null);
        final List<Object> legs = new ArrayList<>();
        for (final TCOrderLeg leg : params.getLegList()) {
            final EntityDescriptor orderLeg = new EntityDescriptor(DOMAIN + "trading.OrderLegProxy");
            orderLeg.getProperties().put("instrumentId", leg.getInstrumentId().getId());
            orderLeg.getProperties().put("securityCode", leg.hasSecurityCode() ? leg.getSecurityCode() : null);
            orderLeg.getProperties().put("side", (leg.hasSide() ? leg.getSide() : params.getSide()).name());
            orderLeg.getProperties().put("ratio", leg.hasRatio() ? leg.getRatio() : 1);
            legs.add(orderLeg);
        }
        parameters.put("legs", legs);
        return parameters;
    }

    private static BigDecimal reference(final TCConditionalOrderData.Builder order, final InstrumentBook book) {
        final BigDecimal bid = book.bids.isEmpty() ? null : book.bids.get(0).price;
        final BigDecimal ask = book.asks.isEmpty() ? null : book.asks.get(0).price;
        switch (order.getReferencePriceType()) {
        case CO_REF_PRICE_TYPE_BEST_ASK:
            return ask;
        case CO_REF_PRICE_TYPE_BEST_BID:
            return bid;
        case CO_REF_PRICE_TYPE_MID:
            return bid == null || ask == null ? null : bid.add(ask).divide(BigDecimal.valueOf(2), 4, RoundingMode.HALF_UP);
        case CO_REF_PRICE_TYPE_OPEN:
            return book.open;
        case CO_REF_PRICE_TYPE_CLOSE:
            return book.close;
        default:
            return book.last;
        }
    }

    private static boolean open(final TCConditionalOrderData.Builder order) {
        return order.getStatus() == TCConditionalOrderStatusType.CO_STATUS_TYPE_ACTIVE || order.getStatus() == TCConditionalOrderStatusType.CO_STATUS_TYPE_INACTIVE;
    }

    private static TCConditionalOrderData.Builder end(final TCConditionalOrderData.Builder order, final TCConditionalOrderStatusType status,
            final String description) {
        return order.setStatus(status).setModifiedTimestamp(DataTypeUtils.encodeDate(new Date()))
                .addEvent(event(order.getId(), TCConditionalOrderEventType.COE_EVENT_TYPE_INFO, description));
    }

    private static TCConditionalOrderEventData event(final String orderId, final TCConditionalOrderEventType type, final String description) {
        return TCConditionalOrderEventData.newBuilder().setId(orderId + "/" + System.nanoTime()).setEventType(type)
                .setEventTimestamp(DataTypeUtils.encodeDate(new Date())).setDescription(description).build();
    }
}
