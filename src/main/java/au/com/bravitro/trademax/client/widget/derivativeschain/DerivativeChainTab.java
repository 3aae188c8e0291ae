/*
 * Provides the shared parts of a derivatives chain widget's tab panes: comparators that order
 * DerivativeData rows, builders for the filter controls, and helpers that save control values and
 * table column layout. Saved values go into the WidgetContext user data under a key made of the
 * tab's context prefix followed by a UserDataKey text, so anything that later reads a value back
 * must build the same key. adjustCheckListPopup rebuilds the expiry-month list from a set of rows
 * and decides its selection. Subclasses supply the show, hide and menu hooks.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.Market;
import au.com.bravitro.trademax.client.marketdata.data.MarketGroup;
import au.com.bravitro.trademax.client.marketdata.data.MarketIdentifier;
import au.com.bravitro.trademax.client.marketdata.data.OptionDuration;
import au.com.bravitro.trademax.client.support.checklist.CheckListPopup;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;

import com.dionglobal.trademax.mdp.protocol.DTOptionStyle;
import com.dionglobal.trademax.mdp.protocol.DTOptionType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * Abstract base pane whose subclasses reach the widget directly, while the market data, context
 * prefix and context stay private and are used only through the helper methods below.
 */
public abstract class DerivativeChainTab extends BorderPane {

    /**
     * Enum driving initial sort
     */
    public enum DefaultSort {

        /**
         * ID of derivative
         */
        ID, /**
         * Expiry date, then strike, then ID of derivative
         */
        EXPIRY_DATE_STRIKE_ID, /**
         * Expiry date, then strike, then option type
         */
        EXPIRY_DATE_STRIKE_TYPE,
    }

    /**
     * Names of the values a tab saves; the text of each constant is appended to the context prefix
     * to form the stored user data key.
     */
    protected enum UserDataKey {

        EXPIRY_MONTH("expiry-month"),
        TYPE("type"),
        STYLE("style"),
        VISIBLE_COLUMNS("visible-columns"),
        COLUMN_ORDER("column-order"),
        UNDERLYING_COLUMN_ORDER("underlying-column-order"),
        CALL_COLUMN_ORDER("call-column-order"),
        PUT_COLUMN_ORDER("put-column-order"),
        DURATION("duration")
        ;

        /** Text type representation of the entry */
        private final String key;

        /** Private constructor for textual representation */
        private UserDataKey(String key) {
            this.key = key;
        }

        /** @return Text type representation of the entry */
        protected String getKey() {
            return this.key;
        }

        /** @return The entry with the given text representation, or null if there is none */
        public static UserDataKey forKey(String key) {
            // Linear search over every constant; an unknown key, or a null one (equals never
            // matches null), gives null rather than an exception.
            for (UserDataKey value : values()) {
                if (value.key.equals(key)) {
                    return value;
                }
            }
            return null;
        }
    }

    private final MarketData marketData;
    /**
     * Prepended to every UserDataKey text so that each tab's saved values have their own names;
     * for example, a prefix of "chain." with TYPE gives the key "chain.type".
     */
    private final String contextPrefix;
    private final WidgetContext context;

    /**
     * Widget instance this tab is for
     */
    protected final DerivativesChainWidget widget;

    /**
     * Comparator which compares the securityAndExchangeCode() attributes.
     */
    protected final Comparator<DerivativeData> ID_COMPARATOR = new Comparator<DerivativeData>() {
        @Override
        public int compare(DerivativeData o1, DerivativeData o2) {
            // Identity shortcut; otherwise the natural ordering of securityAndExchangeCode
            // decides, so two rows with equal codes compare as 0.
            if (o1 == o2) {
                return 0;
            }
            final Instrument i1 = o1.getInstrument();
            final Instrument i2 = o2.getInstrument();
            return i1.getSecurityAndExchangeCode().compareTo(i2.getSecurityAndExchangeCode());
        }
    };

    /**
     * Comparator which compares expiry date and strike price.
     * <p>
     * If expiry dates and strike prices are identical then the
     * securityAndExchangeCode() attributes are compared.
     */
    protected final Comparator<DerivativeData> EXPIRY_DATE_COMPARATOR = new Comparator<DerivativeData>() {
        @Override
        public int compare(DerivativeData o1, DerivativeData o2) {
            if (o1 == o2) {
                return 0;
            }
            final Instrument i1 = o1.getInstrument();
            final Instrument i2 = o2.getInstrument();
            final Date e1 = i1.getExpiryDate();
            final Date e2 = i2.getExpiryDate();
            // Dates take part only when at least one side has one, and a missing date sorts before
            // a present one; when both are missing, the strike comparison decides.
            if (e1 != null || e2 != null) {
                if (e1 == null) {
                    return -1;
                } else if (e2 == null) {
                    return 1;
                }
                final int comp = e1.compareTo(e2);
                if (comp != 0) {
                    return comp;
                }
            }
            // Strikes follow the same rule, so strikes null and 5.00 give -1, while 5.00 and 5.0
            // compare equal because BigDecimal.compareTo ignores scale, leaving the code
            // comparison to decide.
            final BigDecimal s1 = i1.getStrikePrice();
            final BigDecimal s2 = i2.getStrikePrice();
            if (s1 != null || s2 != null) {
                if (s1 == null) {
                    return -1;
                } else if (s2 == null) {
                    return 1;
                }
                final int comp = s1.compareTo(s2);
                if (comp != 0) {
                    return comp;
                }
            }
            // Final tie-break gives rows with the same expiry and strike a repeatable order by
            // code instead of leaving them equal.
            return i1.getSecurityAndExchangeCode().compareTo(i2.getSecurityAndExchangeCode());
        }
    };

    /**
     * Comparator which compares expiry date and strike price, and then the
     * ordinal of the <code>DTOptionType</code>.
     * <p>
     * Missing values sort first.
     */
    protected final Comparator<DerivativeData> EXPIRY_DATE_STRIKE_TYPE_COMPARATOR = new Comparator<DerivativeData>() {
        @Override
        public int compare(DerivativeData o1, DerivativeData o2) {
            if (o1 == o2) {
                return 0;
            }
            final Instrument i1 = o1.getInstrument();
            final Instrument i2 = o2.getInstrument();
            final Date e1 = i1.getExpiryDate();
            final Date e2 = i2.getExpiryDate();
            if (e1 != null || e2 != null) {
                if (e1 == null) {
                    return -1;
                } else if (e2 == null) {
                    return 1;
                }
                final int comp = e1.compareTo(e2);
                if (comp != 0) {
                    return comp;
                }
            }
            final BigDecimal s1 = i1.getStrikePrice();
            final BigDecimal s2 = i2.getStrikePrice();
            if (s1 != null || s2 != null) {
                if (s1 == null) {
                    return -1;
                } else if (s2 == null) {
                    return 1;
                }
                final int comp = s1.compareTo(s2);
                if (comp != 0) {
                    return comp;
                }
            }
            // Unlike the other comparators there is no code tie-break, so rows with the same
            // expiry, strike and option type, or with both types missing, compare as 0.
            final DTOptionType t1 = i1.getOptionType();
            final DTOptionType t2 = i2.getOptionType();
            if (t1 == null && t2 == null) {
                return 0;
            } else if (t1 == null) {
                return -1;
            } else if (t2 == null) {
                return 1;
            }
            // Ordinal order follows the declaration order of the DTOptionType constants, not their
            // names.
            return Integer.compare(t1.ordinal(), t2.ordinal());
        }
    };

    protected DerivativeChainTab(MarketData marketData, String contextPrefix, WidgetContext context, DerivativesChainWidget widget) {
        this.marketData = marketData;
        this.contextPrefix = contextPrefix;
        this.context = context;
        this.widget = widget;
    }

    public abstract void viewWillShow();

    public abstract void viewDidHide();

    public abstract MenuItem getMenuItem();

    /**
     * Chooses the selection in this order: restored months that still appear in the data, then the
     * popup's current selection, and when both are empty the first month in the set.
     */
    protected void adjustCheckListPopup(CheckListPopup<ExpiryMonth> checkListPopup, List<DerivativeData> prefiltered,
            List<ExpiryMonth> restoredExpiryMonths) {
        // Adjusted to the server time offset by TimeProviderAspect
        Calendar expiryDateCalendar = Calendar.getInstance();
        // The TreeSet drops duplicate months from rows sharing a year and month and keeps them in
        // ExpiryMonth's ordering, so first() is the lowest; rows without an expiry add nothing.
        final SortedSet<ExpiryMonth> expiries = new TreeSet<>();
        for (DerivativeData instrumentPriceData : prefiltered) {
            Instrument instrument = instrumentPriceData.getInstrument();
            if (instrument.getExpiryDate() != null) {
                expiryDateCalendar.setTime(instrument.getExpiryDate());
                // Calendar.MONTH is zero based, so a March expiry is stored as month 2.
                expiries.add(new ExpiryMonth(expiryDateCalendar.get(Calendar.YEAR), expiryDateCalendar.get(Calendar.MONTH)));
            }
        }
        // This changes the caller's list: for example, restored [Jan, Mar] against data months
        // [Mar, Jun] leaves [Mar].
        restoredExpiryMonths.retainAll(expiries);
        List<ExpiryMonth> oldSelection = checkListPopup.getSelectedItems();
        List<ExpiryMonth> initialSelection;
        if (restoredExpiryMonths.size() == 0) {
            // When there are no expiries at all, the empty old selection is passed through rather
            // than a default being invented.
            if (oldSelection.size() == 0 && expiries.size() > 0) {
                initialSelection = new ArrayList<>();
                initialSelection.add(expiries.first());
            } else {
                initialSelection = oldSelection;
            }
        } else {
            initialSelection = restoredExpiryMonths;
        }
        checkListPopup.setItems(expiries, initialSelection, true);
    }

    /**
     * @param underlyingId Instrument ID of the underlying
     * @param derivatives  List of <code>DerivativeData</code>
     * @return The entry whose instrument has the given ID, or null if there is none.
     */
    protected DerivativeData getUnderlyingPriceData(InstrumentId underlyingId, List<DerivativeData> derivatives) {
        // First match wins; underlyingId must not be null, because equals is called on it.
        for (DerivativeData derivative : derivatives) {
            InstrumentId instrumentId = derivative.getInstrument().getInstrumentId();
            if (underlyingId.equals(instrumentId)) {
                return derivative;
            }
        }
        return null;
    }

    /**
     * A null spec from TableViewSortUtil removes the saved entry instead of storing null, so a
     * later read finds nothing rather than an old layout.
     */
    protected void persistVisibleColumns(TableView tableView, UserDataKey userDataKey) {
        String visibleSpec = TableViewSortUtil.getVisibleSpec(tableView);
        if (visibleSpec != null) {
            context.setUserData(contextPrefix + userDataKey.getKey(), visibleSpec);
        } else {
            context.removeUserData(contextPrefix + userDataKey.getKey());
        }
    }

    protected void setVisibleColumns(TableView tableView, String value) {
        TableViewSortUtil.setVisibleSpec(tableView, value);
    }

    /**
     * Column order is saved under the key chosen by the caller, which lets the separate
     * underlying, call and put column groups keep their own orders.
     */
    protected void persistColumnOrder(TableView tableView, UserDataKey userDataKey) {
        String orderSpec = TableViewSortUtil.getOrderSpec(tableView);
        if (orderSpec != null) {
            context.setUserData(contextPrefix + userDataKey.getKey(), orderSpec);
        } else {
            context.removeUserData(contextPrefix + userDataKey.getKey());
        }
    }

    protected void setColumnOrder(TableView tableView, String value) {
        TableViewSortUtil.setOrderSpec(tableView, value);
    }

    /**
     * Overload that applies an order spec to one TableColumn instead of to a whole TableView.
     */
    protected void setColumnOrder(TableColumn parentColumn, String value) {
        TableViewSortUtil.setOrderSpec(parentColumn, value);
    }

    /**
     * Gives null when the instrument's market id has no entry in the markets lookup or the market
     * has no identifier, so callers must handle null.
     */
    protected MarketGroup getMarketGroup(Instrument instrument) {
        Market market = marketData.getMarkets().get(instrument.getMarketId());
        if (market == null) {
            return null;
        }
        MarketIdentifier marketIdentifier = market.getMarketIdentifier();
        if (marketIdentifier == null) {
            return null;
        }
        return marketIdentifier.getMarketGroup();
    }

    /**
     * Saves the constant's name(), the form that setEnumChoiceBoxValue turns back into a constant
     * with Enum.valueOf; an empty (null) choice clears the entry.
     */
    protected <E extends Enum<E>> void persistEnumChoiceBoxValue(final ChoiceBox<E> choiceBox, UserDataKey userDataKey) {
        Enum value = choiceBox.getValue();
        if (value != null) {
            context.setUserData(contextPrefix + userDataKey.getKey(), value.name());
        } else {
            context.removeUserData(contextPrefix + userDataKey.getKey());
        }
    }

    /**
     * Same store-or-remove rule for plain strings, so passing null deletes any earlier value for
     * that key.
     */
    protected void persistValue(UserDataKey userDataKey, String value) {
        if (value != null) {
            context.setUserData(contextPrefix + userDataKey.getKey(), value);
        } else {
            context.removeUserData(contextPrefix + userDataKey.getKey());
        }
    }

    /**
     * Any failure falls back to defaultValue, including a null value (Enum.valueOf throws
     * NullPointerException) and a name with no matching constant (IllegalArgumentException), so
     * stale or missing saved text never leaves the box unset.
     */
    protected static <E extends Enum<E>> void setEnumChoiceBoxValue(ChoiceBox<E> choiceBox, Class<E> enumType, String value, E defaultValue) {
        try {
            choiceBox.setValue(Enum.valueOf(enumType, value));
        } catch (Exception e) {
            choiceBox.setValue(defaultValue);
        }
    }

    protected static CheckListPopup<ExpiryMonth> createCheckListPopup() {
        CheckListPopup<ExpiryMonth> checkListPopup = new CheckListPopup<>();
        // Items in the popup are shown as text through ExpiryMonth's converter.
        checkListPopup.setStringConverter(ExpiryMonth.STRING_CONVERTER);
        return checkListPopup;
    }

    protected static ChoiceBox<DTOptionType> createOptionTypeChoiceBox() {
        final ChoiceBox<DTOptionType> optionTypeChoiceBox = new ChoiceBox<>();
        optionTypeChoiceBox.setConverter(new EnumStringConverter<>());
        // A leading null item gives the box an empty choice meaning no filter on this field;
        // persistEnumChoiceBoxValue stores that choice by removing the key.
        optionTypeChoiceBox.getItems().add(null);
        optionTypeChoiceBox.getItems().addAll(DTOptionType.values());
        return optionTypeChoiceBox;
    }

    protected static ChoiceBox<DTOptionStyle> createOptionStyleChoiceBox() {
        final ChoiceBox<DTOptionStyle> optionStyleChoiceBox = new ChoiceBox<>();
        optionStyleChoiceBox.setConverter(new EnumStringConverter<>());
        // Built the same way as the option type box: an empty choice first, then every
        // DTOptionStyle constant in declaration order.
        optionStyleChoiceBox.getItems().add(null);
        optionStyleChoiceBox.getItems().addAll(DTOptionStyle.values());
        return optionStyleChoiceBox;
    }

    protected static ChoiceBox<OptionDuration> createOptionDurationChoiceBox() {
        final ChoiceBox<OptionDuration> optionDurationChoiceBox = new ChoiceBox<>();
        optionDurationChoiceBox.setConverter(new EnumStringConverter<>());
        // Same layout for durations: an empty choice first, then every OptionDuration constant.
        optionDurationChoiceBox.getItems().add(null);
        optionDurationChoiceBox.getItems().addAll(OptionDuration.values());
        return optionDurationChoiceBox;
    }

    protected static HBox groupLabelAndNode(String labelText, Node node) {
        // Places the label and node side by side with a gap of 2, centred, and adds a CSS class
        // for left padding.
        final HBox expiryMonth = new HBox(2);
        expiryMonth.setAlignment(Pos.CENTER);
        expiryMonth.getChildren().add(new Label(labelText));
        expiryMonth.getChildren().add(node);
        expiryMonth.getStyleClass().add("toolbar-item-padding-left");
        return expiryMonth;
    }

    protected TradeMaxWindow getTradeMaxWindow() {
        // Looks up the window that holds the widget's node on each call instead of keeping it in a
        // field.
        return TradeMaxWindow.getWindowContainingChild(widget.getNode());
    }
}
