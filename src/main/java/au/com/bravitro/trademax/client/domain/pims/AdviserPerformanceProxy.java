/*
 * Typed by the contract note class T, it pairs a plain list of displayed notes with observable
 * statistics, BigDecimal totals and a moreResults flag.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.List;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;

/**
 * The contract notes of an adviser performance search, with monthly statistics and totals.
 */
public interface AdviserPerformanceProxy<T> extends BaseEntityProxy {
    /**
     * This is a plain getter returning List<T>, so unlike the other members it cannot be bound or
     * observed.
     */
    List<T> getDisplayedCnotes();
    BooleanProperty moreResultsProperty();
    ListProperty<AdviserPerformanceStatisticsProxy> statisticsProperty();
    ObjectProperty<BigDecimal> totalBrokerageProperty();
    ObjectProperty<BigDecimal> totalConsiderationProperty();
    ObjectProperty<BigDecimal> totalNettProperty();
}
