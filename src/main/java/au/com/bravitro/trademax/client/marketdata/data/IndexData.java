/*
 * Holds the live values of one market index as observables and keeps two derived values current
 * through bindings. updateFromPush copies only the fields present in a push message, so a partial
 * message leaves the others unchanged. open is bound to last minus pointsChangeSinceOpen.
 * changePercentSinceOpen is bound to a percentage of pointsChangeSinceOpen against open. Equality
 * and hashing use the instrument id alone.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;

import com.dionglobal.trademax.mdp.protocol.MDPIndexData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;

import javafx.beans.value.ObservableObjectValue;

public class IndexData {
    private final InstrumentId instrumentId;
    private final String securityCode;
    private final String description;
    /**
     * high, low and last are written only by updateFromPush and exposed as read-only observables.
     */
    private final LiteObjectObservable<BigDecimal> high = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> low = new LiteObjectObservable<>();
    private final LiteObjectObservable<BigDecimal> last = new LiteObjectObservable<>();
    //open = last-pointsChangeSinceOpen
    private final LiteObjectProperty<BigDecimal> open = new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> pointsChangeSinceOpen= new LiteObjectProperty<>();
    private final LiteObjectProperty<BigDecimal> changePercentSinceOpen= new LiteObjectProperty<>();

    public IndexData(InstrumentId instrumentId, String securityCode, String description) {
        this.instrumentId = instrumentId;
        this.securityCode = securityCode;
        this.description = description;

        // Example: last 5000 and a points change of 25 give open 4975.
        open.bind(new BigDecimalBindings.BigDecimalSubtractBinding(last,pointsChangeSinceOpen));
        changePercentSinceOpen.bind(new BigDecimalBindings.BigDecimalPercentageBinding(pointsChangeSinceOpen,open, 2));
    }

    public void updateFromPush(MDPIndexData fromPush) {

        // Each field is set only when the message carries it, after decoding the wire value with
        // DataTypeUtils.
        if(fromPush.hasHigh())
            high.set(DataTypeUtils.decodeBigDecimal(fromPush.getHigh()));
        if(fromPush.hasLow())
            low.set(DataTypeUtils.decodeBigDecimal(fromPush.getLow()));
        if(fromPush.hasLast())
            last.set(DataTypeUtils.decodeBigDecimal(fromPush.getLast()));
        // Setting the points change feeds both bindings made in the constructor.
        if(fromPush.hasPointsChangeSinceOpen())
            pointsChangeSinceOpen.set(DataTypeUtils.decodeBigDecimal(fromPush.getPointsChangeSinceOpen()));
    }

    public InstrumentId getInstrumentId() {
        return instrumentId;
    }

    public ObservableObjectValue<BigDecimal> highProperty() {
        return high;
    }

    public ObservableObjectValue<BigDecimal> lastProperty() {
        return last;
    }

    public ObservableObjectValue<BigDecimal> lowProperty() {
        return low;
    }

    public ObservableObjectValue<BigDecimal> pointsChangeSinceOpenProperty() {
        return pointsChangeSinceOpen;
    }

    public ObservableObjectValue<BigDecimal> changePercentSinceOpenProperty() {
        return changePercentSinceOpen;
    }

    public BigDecimal getOpen() {
        return open.get();
    }

    public ObservableObjectValue<BigDecimal> openProperty() {
        return open;
    }

    public void setOpen(BigDecimal open) {
        this.open.set(open);
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndexData indexData = (IndexData) o;

        return instrumentId.equals(indexData.instrumentId);
    }

    @Override
    public int hashCode() {
        return instrumentId.hashCode();
    }
}
