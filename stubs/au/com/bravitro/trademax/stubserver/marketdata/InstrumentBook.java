package au.com.bravitro.trademax.stubserver.marketdata;

import com.dionglobal.trademax.client.protocol.TCDepthReplayMoreDataResponse;
import com.dionglobal.trademax.client.protocol.TCDepthReplayResponse;
import com.dionglobal.trademax.client.protocol.TCDepthReplayStep;
import com.dionglobal.trademax.mdp.protocol.DTExchangeMarket;
import com.dionglobal.trademax.mdp.protocol.MDPAggregatedDepthLine;
import com.dionglobal.trademax.mdp.protocol.MDPDealData;
import com.dionglobal.trademax.mdp.protocol.MDPDepthData;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentCode;
import com.dionglobal.trademax.mdp.protocol.MDPInstrumentId;
import com.dionglobal.trademax.mdp.protocol.MDPOrderLine;
import com.dionglobal.trademax.mdp.protocol.MDPPriceData;
import com.dionglobal.trademax.mdp.protocol.MDPTradeType;
import com.dionglobal.trademax.mdp.protocol.DTParticipant;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.dionglobal.trademax.shared.EntityDescriptor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Part of the stand-in server (see {@link MarketDataServer}): one instrument's market. Its price walks
 * by a tick at a time within a tenth of its starting price (back towards it from outside); the market's own orders stand a few ticks
 * either side of the last price, and the client's open orders rest among them. Orders that cross
 * trade at the resting price, and each trade is a deal that moves the last price, the day's range
 * and the volume. Each change of its depth is kept, so a day's depth can be replayed.
 */
final class InstrumentBook {

    /** Levels of the market's own orders on each side. */
    private static final int LEVELS = 3;

    /** Steps of depth replay that one answer holds at most. */
    static final int REPLAY_STEPS = 50;

    /** A resting order: the market's own (no entity) or a client's order entity. */
    static final class Resting {
        final String number;
        final boolean buy;
        BigDecimal price;
        long units;
        final EntityDescriptor order;

        Resting(final String number, final boolean buy, final BigDecimal price, final long units, final EntityDescriptor order) {
            this.number = number;
            this.buy = buy;
            this.price = price;
            this.units = units;
            this.order = order;
        }
    }

    /** A trade of a client order, for its fill report. */
    static final class Fill {
        final EntityDescriptor order;
        final boolean buy;
        final long units;
        final BigDecimal price;
        final String dealNumber;

        Fill(final EntityDescriptor order, final boolean buy, final long units, final BigDecimal price, final String dealNumber) {
            this.order = order;
            this.buy = buy;
            this.units = units;
            this.price = price;
            this.dealNumber = dealNumber;
        }
    }

    /** A change of the depth, kept for replay: when it was made, and the lines of each side after it. */
    private static final class DepthChange {
        final long at;
        final List<MDPOrderLine> buy;
        final List<MDPOrderLine> sell;

        DepthChange(final long at, final List<MDPOrderLine> buy, final List<MDPOrderLine> sell) {
            this.at = at;
            this.buy = buy;
            this.sell = sell;
        }
    }

    final int instrumentId;
    final String securityCode;
    final String description;
    final DTExchangeMarket exchangeMarket;
    final String currencyCode;
    private final BigDecimal base;
    BigDecimal last;
    BigDecimal open;
    BigDecimal high;
    BigDecimal low;
    BigDecimal close;
    long volume;
    BigDecimal value = BigDecimal.ZERO;
    final List<Resting> bids = new ArrayList<>();
    final List<Resting> asks = new ArrayList<>();
    final List<MDPDealData> deals = new ArrayList<>();
    /** Deals and fills made since they were last taken, to be pushed. */
    final List<MDPDealData> newDeals = new ArrayList<>();
    final List<Fill> newFills = new ArrayList<>();
    /** The depth after each of its changes, oldest first. */
    private final List<DepthChange> depthChanges = new ArrayList<>();
    private final Random random;
    private int sequence;

    InstrumentBook(final int instrumentId, final String securityCode, final String description, final DTExchangeMarket exchangeMarket,
            final String currencyCode, final BigDecimal price) {
        this.instrumentId = instrumentId;
        this.securityCode = securityCode;
        this.description = description;
        this.exchangeMarket = exchangeMarket;
        this.currencyCode = currencyCode;
        this.base = price;
        this.random = new Random(instrumentId);
        last = open = high = low = close = price;
        quote();
        recordDepth();
    }

    /** The ASX price step at a price: 0.001 below ten cents, 0.005 below two dollars, else 0.01. */
    static BigDecimal tick(final BigDecimal price) {
        return price.compareTo(new BigDecimal("0.10")) < 0 ? new BigDecimal("0.001")
                : price.compareTo(new BigDecimal("2.00")) < 0 ? new BigDecimal("0.005") : new BigDecimal("0.01");
    }

    /**
     * One step of the walk: the market trades a tick up or down, within a tenth of the starting price (or, where a trade
     * took it outside, towards it), and quotes anew.
     */
    void walk() {
        final BigDecimal step = tick(last).multiply(BigDecimal.valueOf(random.nextInt(3) - 1));
        final BigDecimal next = last.add(step);
        if (step.signum() != 0 && (next.subtract(base).abs().compareTo(base.divide(BigDecimal.TEN, 3, RoundingMode.HALF_UP)) <= 0
                || next.subtract(base).abs().compareTo(last.subtract(base).abs()) < 0)) {
            trade(null, null, next, 100L * (1 + random.nextInt(20)));
        }
        quote();
        match();
    }

    /** Replaces the market's own orders with fresh ones a tick and more either side of the last price. */
    private void quote() {
        bids.removeIf(resting -> resting.order == null);
        asks.removeIf(resting -> resting.order == null);
        BigDecimal bid = last;
        BigDecimal ask = last;
        for (int level = 0; level < LEVELS; level++) {
            bid = bid.subtract(tick(bid.subtract(new BigDecimal("0.001"))));
            ask = ask.add(tick(ask));
            rest(new Resting("M" + instrumentId + "-" + (++sequence), true, bid, 100L * (5 + random.nextInt(20)), null));
            rest(new Resting("M" + instrumentId + "-" + (++sequence), false, ask, 100L * (5 + random.nextInt(20)), null));
        }
    }

    /** Puts an order on its side, behind those of a better or equal price. */
    void rest(final Resting resting) {
        final List<Resting> side = resting.buy ? bids : asks;
        int index = 0;
        while (index < side.size() && (resting.buy ? side.get(index).price.compareTo(resting.price) >= 0
                : side.get(index).price.compareTo(resting.price) <= 0))
            index++;
        side.add(index, resting);
    }

    /** Takes a client order off the book; true when it was there. */
    boolean remove(final String number) {
        return bids.removeIf(resting -> resting.number.equals(number)) | asks.removeIf(resting -> resting.number.equals(number));
    }

    /**
     * A client order comes in: it trades against the other side as far as its price reaches (all of
     * it for a market order, which has none), and a limit order's rest stands on the book.
     */
    void enter(final Resting incoming) {
        final List<Resting> other = incoming.buy ? asks : bids;
        final Iterator<Resting> it = other.iterator();
        while (incoming.units > 0 && it.hasNext()) {
            final Resting resting = it.next();
            if (incoming.price != null && (incoming.buy ? resting.price.compareTo(incoming.price) > 0 : resting.price.compareTo(incoming.price) < 0))
                break;
            final long units = Math.min(incoming.units, resting.units);
            trade(incoming.buy ? incoming : resting, incoming.buy ? resting : incoming, resting.price, units);
            incoming.units -= units;
            resting.units -= units;
            if (resting.units == 0)
                it.remove();
        }
        if (incoming.units > 0 && incoming.price != null)
            rest(incoming);
    }

    /** Trades the client orders that the market's new quotes have reached. */
    private void match() {
        for (final Resting resting : new ArrayList<>(bids))
            if (resting.order != null && bids.remove(resting))
                enter(resting);
        for (final Resting resting : new ArrayList<>(asks))
            if (resting.order != null && asks.remove(resting))
                enter(resting);
    }

    void trade(final Resting buyer, final Resting seller, final BigDecimal price, final long units) {
        last = price;
        high = high.max(price);
        low = low.min(price);
        volume += units;
        value = value.add(price.multiply(BigDecimal.valueOf(units)));
        final String number = dealNumber(deals.size() + 1);
        final MDPDealData deal = MDPDealData.newBuilder().setOriginalSequenceNumber(deals.size() + 1).setExchangeMarket(exchangeMarket)
                .setPrice(DataTypeUtils.encodeBigDecimal(price)).setQuantity(units).setDate(DataTypeUtils.encodeDate(new Date()))
                .setBuyOrderNumber(buyer == null ? "M-" + number : buyer.number).setSellOrderNumber(seller == null ? "M-" + number : seller.number)
                .setTradeSlipNumber(deals.size() + 1).setBuyTradeIsOwn(buyer != null && buyer.order != null)
                .setSellTradeIsOwn(seller != null && seller.order != null).setBuyParticipant(DTParticipant.newBuilder().setExchangeCustomer("MKT"))
                .setSellParticipant(DTParticipant.newBuilder().setExchangeCustomer("MKT")).setUpdatedLastPrice(true)
                .setInitiatingSide(seller != null && seller.order != null ? MDPDealData.InitiatingSide.SELL : MDPDealData.InitiatingSide.BUY).build();
        deals.add(deal);
        newDeals.add(deal);
        if (buyer != null && buyer.order != null)
            newFills.add(new Fill(buyer.order, true, units, price, number));
        if (seller != null && seller.order != null)
            newFills.add(new Fill(seller.order, false, units, price, number));
    }

    /** The number of the deal of a trade slip number, as its fills name it. */
    String dealNumber(final int tradeSlipNumber) {
        return String.valueOf(instrumentId * 100000 + tradeSlipNumber);
    }

    /**
     * Cancels the deal of the trade slip number on the side asked for, which must be one of the client's own: the deal
     * stays, marked cancelled as of now, and is pushed again. Gives why it can't be, or null once it is.
     */
    String cancel(final int tradeSlipNumber, final boolean buy) {
        for (int i = 0; i < deals.size(); i++) {
            final MDPDealData deal = deals.get(i);
            if (deal.getTradeSlipNumber() != tradeSlipNumber)
                continue;
            if (deal.hasCancelAsOfDate())
                return "Trade " + tradeSlipNumber + " of " + securityCode + " is already cancelled";
            if (!(buy ? deal.getBuyTradeIsOwn() : deal.getSellTradeIsOwn()))
                return "The " + (buy ? "buy" : "sell") + " side of trade " + tradeSlipNumber + " of " + securityCode + " is not yours";
            final MDPDealData cancelled = deal.toBuilder().setCancelAsOfDate(DataTypeUtils.encodeDate(new Date())).setCancelTradeType(MDPTradeType.CANCELLED).build();
            deals.set(i, cancelled);
            newDeals.add(cancelled);
            return null;
        }
        return "No trade " + tradeSlipNumber + " of " + securityCode;
    }

    MDPInstrumentCode code() {
        return MDPInstrumentCode.newBuilder().setInstrumentId(MDPInstrumentId.newBuilder().setId(instrumentId)).setExchangeMarket(exchangeMarket)
                .setCurrencyCode(currencyCode).build();
    }

    MDPPriceData price() {
        final MDPPriceData.Builder price = MDPPriceData.newBuilder().setInstrumentCode(code()).setIssuedAt(DataTypeUtils.encodeDate(new Date()))
                .setLastPrice(DataTypeUtils.encodeBigDecimal(last)).setHighPrice(DataTypeUtils.encodeBigDecimal(high))
                .setLowPrice(DataTypeUtils.encodeBigDecimal(low)).setOpeningPrice(DataTypeUtils.encodeBigDecimal(open))
                .setClosingPrice(DataTypeUtils.encodeBigDecimal(close)).setTurnover(volume).setTurnoverValue(DataTypeUtils.encodeBigDecimal(value))
                .setPointsChangeSinceOpen(DataTypeUtils.encodeBigDecimal(last.subtract(close)))
                .setPercentageChange(DataTypeUtils.encodeBigDecimal(last.subtract(close).multiply(BigDecimal.valueOf(100)).divide(close, 2, RoundingMode.HALF_UP)))
                .setVolumeForVwap(DataTypeUtils.encodeBigDecimal(BigDecimal.valueOf(volume)))
                .setVwap(DataTypeUtils.encodeBigDecimal(volume == 0 ? last : value.divide(BigDecimal.valueOf(volume), 3, RoundingMode.HALF_UP)));
        if (!bids.isEmpty())
            price.setBestBid(DataTypeUtils.encodeBigDecimal(bids.get(0).price)).setBestBidVolume(bids.get(0).units).setBidQuantity(total(bids));
        if (!asks.isEmpty())
            price.setBestAsk(DataTypeUtils.encodeBigDecimal(asks.get(0).price)).setBestAskVolume(asks.get(0).units).setAskQuantity(total(asks));
        return price.build();
    }

    private static long total(final List<Resting> side) {
        return side.stream().mapToLong(resting -> resting.units).sum();
    }

    static List<MDPOrderLine> lines(final List<Resting> side) {
        final List<MDPOrderLine> lines = new ArrayList<>();
        for (final Resting resting : side)
            lines.add(MDPOrderLine.newBuilder().setOrderNumber(resting.number).setShownQuantity(resting.units)
                    .setPremium(DataTypeUtils.encodeBigDecimal(resting.price)).setUndisclosedQuantity(false)
                    .setParty(DTParticipant.newBuilder().setExchangeCustomer(resting.order == null ? "MKT" : "TM")).build());
        return lines;
    }

    /** Keeps the depth as it stands now for replay, unless it is the same as the one kept last. */
    void recordDepth() {
        final List<MDPOrderLine> buy = lines(bids);
        final List<MDPOrderLine> sell = lines(asks);
        final DepthChange latest = depthChanges.isEmpty() ? null : depthChanges.get(depthChanges.size() - 1);
        if (latest == null || !latest.buy.equals(buy) || !latest.sell.equals(sell))
            depthChanges.add(new DepthChange(System.currentTimeMillis(), buy, sell));
    }

    /**
     * The replay of the day that holds the time from: the day's range, from its first change to its
     * last, and its steps from the one in force at that time on (the day's first if none was yet).
     */
    TCDepthReplayResponse replay(final long from, final boolean aggregated) {
        final int first = firstChangeFrom(midnight(from, 0));
        final int end = firstChangeFrom(midnight(from, 1));
        int position = first;
        while (position + 1 < end && depthChanges.get(position + 1).at <= from)
            position++;
        final TCDepthReplayResponse.Builder response = TCDepthReplayResponse.newBuilder()
                .setRangeStart(DataTypeUtils.encodeDate(new Date(first < end ? depthChanges.get(first).at : from)))
                .setRangeEnd(DataTypeUtils.encodeDate(new Date(first < end ? depthChanges.get(end - 1).at : from)));
        for (int i = position; i < Math.min(end, position + REPLAY_STEPS); i++)
            response.addStep(step(first, i, aggregated));
        return response.build();
    }

    /** The steps of the day that holds the time day right after the index-th (forward) or right before it, in index order. */
    TCDepthReplayMoreDataResponse moreReplay(final long day, final long index, final boolean forward, final boolean aggregated) {
        final int first = firstChangeFrom(midnight(day, 0));
        final int end = firstChangeFrom(midnight(day, 1));
        final long from = Math.max(first, forward ? first + index + 1 : first + index - REPLAY_STEPS);
        final long to = Math.min(end, forward ? from + REPLAY_STEPS : first + index);
        final TCDepthReplayMoreDataResponse.Builder response = TCDepthReplayMoreDataResponse.newBuilder();
        for (long i = from; i < to; i++)
            response.addStep(step(first, (int) i, aggregated));
        return response.build();
    }

    /** The change at a position as a replay step, numbered within its day, its lines summed by price if asked. */
    private TCDepthReplayStep step(final int first, final int position, final boolean aggregated) {
        final DepthChange change = depthChanges.get(position);
        final MDPDepthData.Builder depth = MDPDepthData.newBuilder().setValid(true).setAggregated(aggregated);
        if (aggregated)
            depth.addAllAggregatedBuyDepth(aggregate(change.buy)).addAllAggregatedSellDepth(aggregate(change.sell));
        else
            depth.addAllBuyDepth(change.buy).addAllSellDepth(change.sell);
        return TCDepthReplayStep.newBuilder().setIndex(position - first).setTimestamp(DataTypeUtils.encodeDate(new Date(change.at)))
                .setDepthData(depth).build();
    }

    /** The lines of one side in price levels, in their order: each price's total quantity and number of orders. */
    private static List<MDPAggregatedDepthLine> aggregate(final List<MDPOrderLine> lines) {
        final List<MDPAggregatedDepthLine> levels = new ArrayList<>();
        for (final MDPOrderLine line : lines) {
            final int level = levels.size() - 1;
            if (level >= 0 && DataTypeUtils.decodeBigDecimal(levels.get(level).getPremium()).compareTo(DataTypeUtils.decodeBigDecimal(line.getPremium())) == 0)
                levels.set(level, levels.get(level).toBuilder().setDemand(levels.get(level).getDemand() + line.getShownQuantity())
                        .setNumberOfOrders(levels.get(level).getNumberOfOrders() + 1).build());
            else
                levels.add(MDPAggregatedDepthLine.newBuilder().setPremium(line.getPremium()).setDemand(line.getShownQuantity()).setNumberOfOrders(1)
                        .setUndisclosedQuantity(false).build());
        }
        return levels;
    }

    /** The position of the first change kept at or after a time. */
    private int firstChangeFrom(final long time) {
        int position = 0;
        while (position < depthChanges.size() && depthChanges.get(position).at < time)
            position++;
        return position;
    }

    /** The start of the day that holds a time, or of a day that many days later. */
    private static long midnight(final long at, final int days) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }
}
