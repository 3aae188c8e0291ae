/*
 * Holds one row of international index figures: a name and place fixed at construction, plus
 * observable values that each push message overwrites through updateFromPush. Views read these
 * through the property accessors, which return the same observable instances every time, so
 * listeners stay attached across updates. Decimal and date values are decoded with DataTypeUtils
 * before they are stored. Optional fields that a message lacks are cleared to null rather than
 * left at their earlier value.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteIntegerObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;

import com.dionglobal.trademax.mdp.protocol.MDPInternationalIndexData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.Date;

import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;

public class InternationalIndexData {
    /**
     * Name and place are plain final strings rather than observables, so a push never changes
     * them.
     */
    private final String name;
    private final String place;

    /**
     * InternationalIndexDataCollection.set reads this as its sort key at the moment set is called.
     * A later push that changes the id does not move the row until set runs again.
     */
    private final LiteIntegerObservable sortOrderId;

    private final LiteObjectObservable<BigDecimal> latest;
    private final LiteObjectObservable<BigDecimal> pointsChange;
    private final LiteObjectObservable<BigDecimal> changePercent;

    private final LiteObjectObservable<BigDecimal> longTermChangePercent;
    /**
     * Stored as the raw string from the message, unlike updatedDate, which is decoded into a Date.
     */
    private final LiteStringObservable longTermDate;

    private final LiteObjectObservable<Date> updatedDate;
    private final LiteStringObservable status;


    public InternationalIndexData(final String name, final String place) {
        this.sortOrderId = new LiteIntegerObservable();
        this.latest = new LiteObjectObservable<BigDecimal>();
        this.pointsChange = new LiteObjectObservable<BigDecimal>();
        this.changePercent = new LiteObjectObservable<BigDecimal>();
        this.longTermChangePercent = new LiteObjectObservable<BigDecimal>();
        this.longTermDate = new LiteStringObservable();
        this.updatedDate = new LiteObjectObservable<Date>();
        this.status = new LiteStringObservable();
        this.name = name;
        this.place = place;
    }

    /**
     * Each push overwrites every field, so a message is a full snapshot rather than a delta. The
     * sortOrderId set here also orders the row in InternationalIndexDataCollection.set.
     */
    public void updateFromPush(final MDPInternationalIndexData fromPush) {
        this.sortOrderId.setValue(fromPush.getSortOrderId());

        // The price and change fields are copied with no presence check; whatever the getters
        // return is decoded and stored.
        this.latest.setValue(DataTypeUtils.decodeBigDecimal(fromPush.getLatest()));

        this.pointsChange.setValue(DataTypeUtils.decodeBigDecimal(fromPush.getChange()));
        this.changePercent.setValue(DataTypeUtils.decodeBigDecimal(fromPush.getChangePercentage()));

        this.longTermChangePercent.setValue(DataTypeUtils.decodeBigDecimal(fromPush.getLongTermChangePercentage()));
        this.longTermDate.setValue(fromPush.getLongTermDate());

        // Without the else branch, a date from an earlier push would survive a message that omits
        // it and would sit beside the newer prices.
        if (fromPush.hasUpdatedDate()) {
            this.updatedDate.setValue(DataTypeUtils.decodeDate(fromPush.getUpdatedDate()));
        }
        else {
            this.updatedDate.setValue(null);
        }

        // Same clearing rule as updatedDate: a message with no status leaves status null rather
        // than keeping the old text.
        if (fromPush.hasStatus()) {
            this.status.setValue(fromPush.getStatus());
        }
        else {
            this.status.setValue(null);
        }
    }

    public String getName() {
        return this.name;
    }

    public String getPlace() {
        return this.place;
    }

    /**
     * Each accessor returns a read-only view, so callers can observe but cannot write; only
     * updateFromPush changes these values.
     */
    public ObservableIntegerValue sortOrderIdProperty() {
        return this.sortOrderId;
    }

    public ObservableObjectValue<BigDecimal> latestProperty() {
        return this.latest;
    }

    public ObservableObjectValue<BigDecimal> pointsChangeProperty() {
        return this.pointsChange;
    }

    public ObservableObjectValue<BigDecimal> changePercentProperty() {
        return this.changePercent;
    }

    public ObservableObjectValue<BigDecimal> longTermChangePercentProperty() {
        return this.longTermChangePercent;
    }

    public ObservableStringValue longTermDateProperty() {
        return this.longTermDate;
    }

    public ObservableObjectValue<Date> updatedDateProperty() {
        return this.updatedDate;
    }

    public ObservableStringValue statusProperty() {
        return this.status;
    }
}
