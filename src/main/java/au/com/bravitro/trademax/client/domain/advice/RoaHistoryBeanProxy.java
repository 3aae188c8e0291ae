/*
 * Exposes one historical record of advice as JavaFX properties, joining the advice itself with the
 * order it led to. The advice side covers the advice id, time and type text, the contact details,
 * the no-advice, best-interest and changed-circumstances flags, and the disclosures. The order
 * side covers the number, placer, instrument, market, side, style, validity, price, units,
 * brokerage and fee codes, and its legs. The general and personal advice usages appear only as
 * text, through the four SimpleStringProperty methods at the end.
 */
package au.com.bravitro.trademax.client.domain.advice;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountTypeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ContactInitiatedByTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStyleTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.domain.types.TimeValidityTypeProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public interface RoaHistoryBeanProxy extends BaseEntityProxy {
    /**
     * Boxed Integer properties such as this one, unlike primitive ones, can hold null.
     */
    ObjectProperty<Integer> adviceIdProperty();
    ObjectProperty<Date> adviceTimestampProperty();
    StringProperty adviceTypeStringProperty();
    ObjectProperty<AccountIdProxy> accountIdProperty();
    ObjectProperty<AccountTypeIdProxy> accountTypeIdProperty();
    ObjectProperty<AdviserCodeIdProxy> adviserCodeIdProperty();
    /**
     * The order fields below are ObjectProperty or StringProperty values, so a record that led to
     * no order can hold null in each of them.
     */
    ObjectProperty<Integer> orderNumberProperty();
    StringProperty instructionDescriptionProperty();
    StringProperty usernameProperty();
    ObjectProperty<Date> placedTimeProperty();
    StringProperty takenByProperty();
    StringProperty placerProperty();
    StringProperty clientReferenceProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<ExchangeMarket> exchangeMarketProperty();
    StringProperty baseCurrencyProperty();
    /**
     * Enum-valued parts of the order, such as destination, side, transaction type, method, style
     * and validity, are held as their proxy types rather than as text.
     */
    ObjectProperty<OrderDestinationTypeProxy> orderDestinationProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    ObjectProperty<TransactionTypeProxy> transactionTypeProperty();
    StringProperty orderTypeTextProperty();
    ObjectProperty<OrderMethodTypeProxy> orderMethodProperty();
    ObjectProperty<OrderStyleTypeProxy> orderStyleProperty();
    ObjectProperty<TimeValidityTypeProxy> timeValidityTypeProperty();
    /**
     * The expiry date sits next to timeValidityTypeProperty, but nothing here ties the two
     * together.
     */
    ObjectProperty<Date> expiryDateProperty();
    /**
     * Price, units, brokerage value and minimum brokerage are all BigDecimal, so decimal amounts
     * are kept exact rather than rounded as binary floating point.
     */
    ObjectProperty<BigDecimal> priceProperty();
    ObjectProperty<BigDecimal> unitsProperty();
    StringProperty brokerageCodeTextProperty();
    ObjectProperty<BigDecimal> brokerageValueProperty();
    StringProperty brokerageClassProperty();
    StringProperty gstTypeProperty();
    StringProperty stampDutyTypeProperty();
    ObjectProperty<BigDecimal> minimumBrokerageProperty();
    StringProperty adminFeeCodeTextProperty();
    StringProperty srnProperty();
    StringProperty cnoteCommentProperty();
    StringProperty boInstructionProperty();
    /**
     * The three advice flags are BooleanProperty values, which hold a primitive boolean and so
     * have no null state.
     */
    BooleanProperty noAdviceGivenProperty();
    BooleanProperty bestInterestProperty();
    BooleanProperty circumstancesChangedProperty();
    StringProperty natureOfContactTextProperty();
    ObjectProperty<ContactInitiatedByTypeProxy> contactInitiatedByProperty();
    StringProperty contactProperty();
    /**
     * Disclosures and legs are ListProperty values, so listeners see changes to single elements,
     * not only replacement of the list.
     */
    ListProperty<DisclosureUsageProxy> disclosureUsagesProperty();
    ListProperty<OrderLegProxy> legsProperty();


    /** The names of the general advice categories, as one text. */
    SimpleStringProperty generalAdviceUsagesProperty();

    /**
     * These four methods return the concrete SimpleStringProperty rather than StringProperty; this
     * one gives the comments that go with the general advice categories.
     */
    SimpleStringProperty generalAdviceCommentsProperty();

    /** The names of the personal advice categories, as one text. */
    SimpleStringProperty personalAdviceUsagesProperty();

    /**
     * Gives the comments that go with the personal advice categories, as one text in a
     * SimpleStringProperty.
     */
    SimpleStringProperty personalAdviceCommentsProperty();
}
