package au.com.bravitro.trademax.stubserver.marketdata;

import au.com.bravitro.trademax.stubserver.StubStore;

import com.dionglobal.trademax.client.protocol.TCUserMessage;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.EntityDescriptor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Part of the stand-in server (see {@link MarketDataServer}): the market alerts that the users keep in
 * the store. Each active alert of a book's instrument, within its start and end times, is checked
 * against the book's new prices: its conditions (last, bid, ask or open price, or volume, above or
 * below a value, or a percentage up or down on the close) all hold, or one of them for OR; a
 * company-news alert fires on an announcement or an article of its instrument. A fired
 * alert is made inactive, dated, and sends its notification, which the store keeps until the user
 * acknowledges it.
 */
public final class Alerts {

    /** The store's key of the notifications not yet acknowledged (a user's own key, so the other services pass them by). */
    public static final String MESSAGES = "UserMessage@server";

    private final StubStore store;

    Alerts(final StubStore store) {
        this.store = store;
    }

    /** Fires the alerts that the book's prices now meet; gives their notifications. */
    List<TCUserMessage> fire(final InstrumentBook book) {
        return fire(book.instrumentId, properties -> holds(properties, book), TCUserMessage.UserMessageType.PRICE_VOLUME_ALERT,
                book.securityCode + " last " + book.last.toPlainString() + ", volume " + book.volume);
    }

    /** Fires the company-news alerts of the instrument on news of its company (a headline or an announcement's header); gives their notifications. */
    List<TCUserMessage> news(final int instrumentId, final String headline) {
        return fire(instrumentId, properties -> "COMPANY_NEWS".equals(name(properties.get("alertType"))), TCUserMessage.UserMessageType.COMPANY_NEWS_ALERT,
                headline);
    }

    private List<TCUserMessage> fire(final int instrumentId, final Predicate<Map<String, Object>> met, final TCUserMessage.UserMessageType type,
            final String text) {
        final List<TCUserMessage> sent = new ArrayList<>();
        final Date now = new Date();
        for (final EntityDescriptor alert : store.all(StubStore.typeName("AlertProxy"))) {
            final Map<String, Object> properties = alert.getProperties();
            if (!Boolean.TRUE.equals(properties.get("active")) || !StubStore.same(properties.get("instrumentId"), instrumentId)
                    || properties.get("startTime") instanceof Date && now.before((Date) properties.get("startTime"))
                    || properties.get("endTime") instanceof Date && now.after((Date) properties.get("endTime")) || !met.test(properties))
                continue;
            properties.put("active", false);
            properties.put("lastTriggerDate", now);
            final int id = store.newId();
            store.add(MESSAGES, entity(id, now, String.valueOf(properties.get("description")), text, type));
            sent.add(message(id, now, String.valueOf(properties.get("description")), text, type));
        }
        return sent;
    }

    /** The notifications not yet acknowledged, oldest first. */
    List<TCUserMessage> held() {
        final List<TCUserMessage> held = new ArrayList<>();
        for (final EntityDescriptor message : store.all(MESSAGES))
            held.add(message((Integer) message.getProperties().get("id"), (Date) message.getProperties().get("date"), (String) message.getProperties().get("title"),
                    (String) message.getProperties().get("text"), (TCUserMessage.UserMessageType) message.getProperties().get("type")));
        return held;
    }

    private static boolean holds(final Map<String, Object> alert, final InstrumentBook book) {
        final boolean any = "OR".equals(name(alert.get("conditionOperand")));
        int checked = 0;
        for (final Object element : alert.get("conditions") instanceof List ? (List<?>) alert.get("conditions") : List.of()) {
            final Map<String, Object> condition = ((EntityDescriptor) element).getProperties();
            final String operator = name(condition.get("conditionOperator"));
            final BigDecimal value = value(name(condition.get("conditionType")), book);
            if (operator.equals("NO_OP") || operator.equals("null") || condition.get("triggerValue") == null)
                continue;
            final BigDecimal trigger = new BigDecimal(condition.get("triggerValue").toString());
            final BigDecimal change = value == null || book.close.signum() == 0 ? null
                    : value.subtract(book.close).multiply(BigDecimal.valueOf(100)).divide(book.close, 4, RoundingMode.HALF_UP);
            final boolean met = value != null && (operator.equals("GREATER_THAN_VALUE") ? value.compareTo(trigger) > 0
                    : operator.equals("LESS_THAN_VALUE") ? value.compareTo(trigger) < 0
                    : change != null && (operator.equals("PERCENTAGE_INCREASE") ? change : change.negate()).compareTo(trigger) >= 0);
            if (met && any)
                return true;
            if (!met && !any)
                return false;
            checked++;
        }
        return !any && checked > 0;
    }

    /** The book's value that a condition type watches; none for news. */
    private static BigDecimal value(final String type, final InstrumentBook book) {
        switch (type) {
        case "LAST_TRADED_PRICE":
            return book.last;
        case "BID_PRICE":
            return book.bids.isEmpty() ? null : book.bids.get(0).price;
        case "ASK_PRICE":
            return book.asks.isEmpty() ? null : book.asks.get(0).price;
        case "OPEN_PRICE":
            return book.open;
        case "VOLUME":
            return BigDecimal.valueOf(book.volume);
        default:
            return null;
        }
    }

    private static String name(final Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
    }

    private static EntityDescriptor entity(final int id, final Date date, final String title, final String text, final TCUserMessage.UserMessageType type) {
        final EntityDescriptor message = new EntityDescriptor(MESSAGES);
        message.getProperties().putAll(Map.of("id", id, "date", date, "title", title, "text", text, "type", type));
        return message;
    }

    private static TCUserMessage message(final int id, final Date date, final String title, final String text, final TCUserMessage.UserMessageType type) {
        return TCUserMessage.newBuilder().setId(id).setDate(DataTypeUtils.encodeDate(date)).setUserMessageType(type)
                .setTitle(title).setText(text).build();
    }
}
