/*
 * A record of advice given with an order. It holds an id, a timestamp, yes/no flags, contact
 * details, a duration, comment text and three lists of advice and disclosure usages, all as
 * bindable properties.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureUsageProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceUsageProxy;
import au.com.bravitro.trademax.client.domain.advice.NatureOfContactProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceUsageProxy;
import au.com.bravitro.trademax.client.domain.types.ContactInitiatedByTypeProxy;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface AdviceBeanProxy extends BaseEntityProxy {
    ObjectProperty<Integer> idProperty();
    ObjectProperty<Date> adviceTimestampProperty();
    /**
     * Three independent BooleanProperty flags; the interface does not stop noAdviceGiven from
     * being set together with the others.
     */
    BooleanProperty noAdviceGivenProperty();
    BooleanProperty bestInterestProperty();
    BooleanProperty circumstancesChangedProperty();
    /**
     * Who started the contact and its nature are proxy types, while the contact itself is free
     * text.
     */
    ObjectProperty<ContactInitiatedByTypeProxy> contactInitiatedByProperty();
    StringProperty contactProperty();
    ObjectProperty<NatureOfContactProxy> natureOfContactProperty();
    /**
     * The duration is a boxed Integer and may be null; its unit is not fixed here.
     */
    ObjectProperty<Integer> durationProperty();
    StringProperty generalAdviceCommentsProperty();
    StringProperty personalAdviceCommentsProperty();
    /**
     * General, personal and disclosure usages are kept in separate ListProperty fields, each
     * paired with its own comment text where one exists.
     */
    ListProperty<GeneralAdviceUsageProxy> generalAdviceUsagesProperty();
    ListProperty<PersonalAdviceUsageProxy> personalAdviceUsagesProperty();
    ListProperty<DisclosureUsageProxy> disclosureUsagesProperty();
}
