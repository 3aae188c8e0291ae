package au.com.bravitro.trademax.client.widget.watchlist;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.support.date.DateUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javafx.beans.binding.ObjectBinding;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Produces the last update time text for an international instrument, in "H:mm" form, with the day
 * difference in brackets when the date is not today. Markets are classified as in
 * InternationalPriceDateBinding and fixed at construction. Today's date for the difference comes
 * from TimeProviderAspect.serverTimeOffsetDate, which is passed a closure over init$_aroundBody0.
 * The static initializer sets up the join point part that the closure needs before any instance
 * exists.
 */
class LastUpdatedBinding extends ObjectBinding<String> {

    /**
     * "H" is the 0-23 hour without padding, so 9:05 renders as "9:05" and 21:05 as "21:05".
     */
    private final static DateFormat TIME_FORMAT = new SimpleDateFormat("H:mm");

    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        // Must run before any computeValue call, because ajc$tjp_0 feeds Factory.makeJP there.
        ajc$preClinit();
    }

    private final InstrumentPriceData instrumentPriceData;

    private final boolean international;

    LastUpdatedBinding(InstrumentPriceData instrumentPriceData) {
        this.instrumentPriceData = instrumentPriceData;
        this.international = isInternationalInstrument(instrumentPriceData);
        if (international) {
            // Recomputation is triggered by issuedAtProperty changes; a non-international instance
            // binds nothing and stays null.
            bind(instrumentPriceData.issuedAtProperty());
        }
    }

    private boolean isInternationalInstrument(InstrumentPriceData instrumentPriceData) {
        return instrumentPriceData.getExchangeMarket() != ExchangeMarket.ASX && instrumentPriceData.getExchangeMarket() != ExchangeMarket.CXA && instrumentPriceData.getExchangeMarket() != ExchangeMarket.AU;
    }

    @Override
    protected String computeValue() {
        if (international && instrumentPriceData.priceUpdateDateIntlProperty().getValue() != null) {
            Date tsp = instrumentPriceData.priceUpdateDateIntlProperty().getValue();
            String timeString = TIME_FORMAT.format(tsp);
            if (!DateUtil.isToday(tsp)) {
                // the current date is obtained through the time provider aspect (server time offset applied)
                JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
                TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
                Object[] closureState = new Object[]{this, point};
                // The cast expects the aspect to hand back a Date; the closure passed in yields
                // new Date() through init$_aroundBody0.
                Date today = (Date) aspect.serverTimeOffsetDate(new LastUpdatedBinding$AjcClosure1(closureState).linkClosureAndJoinPoint(4096));
                long todayMillis = DateUtil.trunc(today).getTime();
                long tspMillis = DateUtil.trunc(tsp).getTime();
                // Both dates are truncated before subtracting, so whole days are counted. For
                // example, a price from two days before today gives -2 days of millis divided by
                // one day, which is -2, shown as "14:30 (-2)".
                int diff = (int) ((tspMillis - todayMillis) / TimeUnit.DAYS.toMillis(1));
                return timeString + " (" + diff + ")";
            } else {
                return timeString;
            }
        } else {
            return null;
        }
    }

    /**
     * Body that the closure runs to supply the current time.
     */
    static final Date init$_aroundBody0(LastUpdatedBinding binding, JoinPoint point) {
        return new Date();
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("LastUpdatedBinding.java", LastUpdatedBinding.class);
        // Records the static part describing a java.util.Date constructor call, which computeValue
        // uses to build the join point handed to the aspect.
        ajc$tjp_0 = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 43);
    }
}
