/*
 * A JavaFX form for entering trade reports, either one-sided (a single buy or sell against a
 * counter party) or crossing (both sides at once). The constructor fills the combo boxes and adds
 * listeners that enable, disable and wipe the buy and sell panes as the trade type and side
 * change. It also binds every control to a FormData bean that a FormValidator checks with Bean
 * Validation. onEnterTrade validates using groups picked from the current trade type and side,
 * then reads the controls and passes the values to the presenter's one-sided or two-sided
 * trade-report call. The presenter supplies lookup lists through setTradeReportTypes,
 * setExecutionVenues and setMarketParticipants.
 */
package au.com.bravitro.trademax.client.widget.tradereports;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.MarketParticipantProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExecutionVenueProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.types.CapacityOfParticipantTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.TradeReportType;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;

import com.dionglobal.trademax.common.validation.Decimal;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.validation.ValidatorFactory;
import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.validation.groups.Default;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class EnterTradesView extends AbstractFXView<EnterTradesPresenter> {
    /**
     * Bean that mirrors the form for validation: each Property is paired with a control in the
     * constructor, and each getter exposes the current value under its constraints. Constraints
     * with no group belong to Default and are checked on every submit. Constraints in BuyGroup or
     * SellGroup are checked only when getValidationGroups includes that group, so a disabled pane
     * is not validated.
     */
    private static class FormData {
        /**
         * Marker used only as a validation group name for buy-side constraints;
         * getValidationGroups adds it for a one-sided buy or a crossing.
         */
        @SuppressWarnings({"unused", "UnusedDeclaration"})
        private interface BuyGroup {}

        /**
         * Marker for sell-side constraints, including the short sell checks; added for a one-sided
         * sell or a crossing.
         */
        @SuppressWarnings({"unused", "UnusedDeclaration"})
        private interface SellGroup {}

        private final Property<InstrumentSearchResultProxy> instrument = new SimpleObjectProperty<>(null, "instrument");
        private final Property<String> price = new SimpleStringProperty(null, "price");
        private final Property<String> quantity = new SimpleStringProperty(null, "quantity");
        /**
         * Kept as typed text so that non-numeric input reaches validation instead of failing a
         * conversion; it is reset to "0" by enableSell and reset.
         */
        private final Property<String> shortSellQuantity = new SimpleStringProperty(null, "shortSellQuantity");
        private final Property<String> buyClient = new SimpleStringProperty(null, "buyClient");
        private final Property<String> buyInfo = new SimpleStringProperty(null, "buyInfo");
        private final Property<String> buyOrderOrigin = new SimpleStringProperty(null, "buyOrderOrigin");
        private final Property<CapacityOfParticipantTypeProxy> buyCapacityOfParticipant = new SimpleObjectProperty<>(null, "buyCapacityOfParticipant");
        private final Property<String> sellClient = new SimpleStringProperty(null, "sellClient");
        private final Property<String> sellInfo = new SimpleStringProperty(null, "sellInfo");
        private final Property<String> sellOrderOrigin = new SimpleStringProperty(null, "sellOrderOrigin");
        private final Property<CapacityOfParticipantTypeProxy> sellCapacityOfParticipant = new SimpleObjectProperty<>(null, "sellCapacityOfParticipant");
        private final Property<TradeReportType> conditions = new SimpleObjectProperty<>(null, "conditions");
        private final Property<String> tradeType = new SimpleStringProperty(null, "tradeType");
        private final Property<Date> tradeDate = new SimpleObjectProperty<>(null, "tradeDate");
        private final Property<Date> settlementDate = new SimpleObjectProperty<>(null, "settlementDate");
        /**
         * Holds either a participant picked from the list or free text typed into the editable
         * combo, as built by the converter's fromString.
         */
        private final Property<CounterParty> counterParty = new SimpleObjectProperty<>(null, "counterParty");
        private final Property<SideTypeProxy> side = new SimpleObjectProperty<>(null, "side");
        private final Property<ExecutionVenueProxy> executionVenue = new SimpleObjectProperty<>(null, "executionVenue");

        @NotNull
        public InstrumentSearchResultProxy getInstrument() {
            return instrument.getValue();
        }

        /**
         * Unlike quantity, price carries no lower bound here, so only the decimal format is
         * checked.
         */
        @NotNull
        @Decimal
        public String getPrice() {
            return price.getValue();
        }

        @NotNull
        @Decimal
        @DecimalMin("0")
        public String getQuantity() {
            return quantity.getValue();
        }

        @NotNull(groups = SellGroup.class)
        @Decimal(groups = SellGroup.class)
        @DecimalMin(value = "0", groups = SellGroup.class)
        public String getShortSellQuantity() {
            return shortSellQuantity.getValue();
        }

        @Size(min = 0, max = 10, groups = BuyGroup.class)
        public String getBuyClient() {
            return buyClient.getValue();
        }

        @Size(min = 0, max = 15, groups = BuyGroup.class)
        public String getBuyInfo() {
            return buyInfo.getValue();
        }

        /**
         * Unlike client and info, min 1 rejects "", and enableBuy sets this field to "", so an
         * order origin must be typed whenever the buy group is validated.
         */
        @Size(min = 1, max = 20, groups = BuyGroup.class)
        public String getBuyOrderOrigin() {
            return buyOrderOrigin.getValue();
        }

        @NotNull(groups = BuyGroup.class)
        public CapacityOfParticipantTypeProxy getBuyCapacityOfParticipant() {
            return buyCapacityOfParticipant.getValue();
        }

        @Size(min = 0, max = 10, groups = SellGroup.class)
        public String getSellClient() {
            return sellClient.getValue();
        }

        @Size(min = 0, max = 15, groups = SellGroup.class)
        public String getSellInfo() {
            return sellInfo.getValue();
        }

        @Size(min = 1, max = 20, groups = SellGroup.class)
        public String getSellOrderOrigin() {
            return sellOrderOrigin.getValue();
        }

        @NotNull(groups = SellGroup.class)
        public CapacityOfParticipantTypeProxy getSellCapacityOfParticipant() {
            return sellCapacityOfParticipant.getValue();
        }

        @NotNull
        public Date getSettlementDate() {
            return settlementDate.getValue();
        }

        @NotNull
        public Date getTradeDate() {
            return tradeDate.getValue();
        }

        @NotNull
        public String getTradeType() {
            return tradeType.getValue();
        }

        @NotNull
        public String getConditions() {
            return conditions.getValue() != null ? conditions.getValue().tradeReportIdProperty().getValue() : null;
        }

        @SuppressWarnings({"UnusedDeclaration"})
        @NotNull
        public ExecutionVenueProxy getExecutionVenue() {
            return executionVenue.getValue();
        }

        /**
         * Enforced only for one-sided trades; a crossing or an unset type passes. A listed
         * participant always passes because its submitted value starts with "AU", while a custom
         * entry fails on empty text.
         */
        @AssertTrue(message = "Counter party required")
        public boolean getCounterParty() {
            String tt = this.tradeType.getValue();
            if (tt != null && tt.equals(EnterTradesView.ONE_SIDED)) {
                CounterParty cp = counterParty.getValue();
                return !(cp == null || Strings.isNullOrEmpty(cp.getValueToSubmit()));
            }
            return true;
        }

        @AssertTrue(message = "Side required")
        public boolean getSide() {
            String tt = this.tradeType.getValue();
            // True unless the trade is one-sided with no side chosen; for example, Crossing with
            // no side gives true, and One-Sided with no side gives false.
            return !(tt != null && tt.equals(EnterTradesView.ONE_SIDED)) || (side.getValue() != null);
        }

        @SuppressWarnings({"UnusedDeclaration"})
        @AssertTrue(message = "Short sell quantity can not exceed quantity", groups = SellGroup.class)
        public boolean isShortSellQuantityLessThanOrEqualToQuantity() {
            try {
                BigDecimal quantity = new BigDecimal(this.quantity.getValue());
                BigDecimal shortSellQuantity = new BigDecimal(this.shortSellQuantity.getValue());

                return shortSellQuantity.compareTo(quantity) <= 0;
            } catch (Exception e) {
                return true;
            }
        }
    }

    /**
     * Counter party combo item. When custom is true the user's raw text is stored in pid and name
     * is null; otherwise name and pid come from a market participant or from text matching the
     * "Name [digits]" pattern.
     */
    private static class CounterParty {
        final String name;
        final String pid;
        final boolean custom;

        CounterParty(String name, String pid, boolean custom) {
            this.name = name;
            this.pid = pid;
            this.custom = custom;
        }

        private String getName() {
            return name;
        }

        private String getPid() {
            return pid;
        }

        /**
         * A listed participant gets an "AU" prefix and a custom one is sent as typed: pid "123"
         * gives "AU123", and custom "XYZ" gives "XYZ".
         */
        private String getValueToSubmit() {
            if (custom) return pid;
            return "AU" + pid;
        }
    }

    @FXML
    private VBox orderPane;

    @FXML
    private TextField buySideClient;
    @FXML
    private TextField buySideInfo;

    @FXML
    private TextField sellSideClient;
    @FXML
    private TextField sellSideInfo;

    @FXML
    private Button enterTradeButton;
    @FXML
    private Button cancelButton;
    @FXML
    private DateTextField tradeDate;
    @FXML
    private DateTextField settlementDate;
    @FXML
    private ComboBox<String> tradeType;
    @FXML
    private ComboBox<SideTypeProxy> buySell;
    @FXML
    private TextField quantity;
    @FXML
    private TextField shortSellQuantity;
    @FXML
    private TextField instrument;
    @FXML
    private TextField price;
    @FXML
    private ComboBox<CounterParty> counterParty;
    @FXML
    private ComboBox<TradeReportType> conditions;
    @FXML
    private Button conditionsButton;
    @FXML
    private Label buySideLabel;
    @FXML
    private Label sellSideLabel;
    @FXML
    private TextField buyOrderOrigin;
    @FXML
    private ComboBox<CapacityOfParticipantTypeProxy> buyCapacityOfParticipant;
    @FXML
    private TextField sellOrderOrigin;
    @FXML
    private ComboBox<CapacityOfParticipantTypeProxy> sellCapacityOfParticipant;
    @FXML
    private ComboBox<ExecutionVenueProxy> executionVenue;

    /**
     * These strings are both shown in the trade type combo and compared with equals in the
     * listeners, FormData, onEnterTrade and getValidationGroups, so changing the text changes
     * every one of those checks.
     */
    public static final String ONE_SIDED = "One-Sided";
    public static final String CROSSING = "Crossing";

    /**
     * Matches the converter's "Name [pid]" display text. Because (.*) is greedy, the last
     * bracketed number wins: "Alpha [1] Beta [22]" yields name "Alpha [1] Beta" and pid "22". Only
     * digits are accepted between the brackets.
     */
    private final Pattern counterPartyPattern = Pattern.compile("(.*) \\[(\\d+)]$");
    private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;

    private final FormValidator<FormData> formValidator;

    /**
     * Static join point for the GregorianCalendar constructor call, built by ajc$preClinit during
     * class initialisation, so it is set before any instance can call initDefaultDates.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        ajc$preClinit();
    }

    @Inject
    public EnterTradesView(Provider<ClientContext> clientContextProvider, final ValidatorFactory validatorFactory) {
        // Must run first: it fills the @FXML fields that every following statement uses.
        initWidget(FXBinder.createAndBindUi(this));

        tradeType.getItems().setAll(ONE_SIDED, CROSSING);
        buySell.getItems().setAll(SideTypeProxy.BUY, SideTypeProxy.SELL);

        buyCapacityOfParticipant.setConverter(new EnumStringConverter<>());
        buyCapacityOfParticipant.getItems().addAll(CapacityOfParticipantTypeProxy.values());
        // AGENCY is the starting capacity; enableBuy and enableSell restore it each time the panes
        // are toggled.
        buyCapacityOfParticipant.setValue(CapacityOfParticipantTypeProxy.AGENCY);

        sellCapacityOfParticipant.setConverter(new EnumStringConverter<>());
        sellCapacityOfParticipant.getItems().addAll(CapacityOfParticipantTypeProxy.values());
        sellCapacityOfParticipant.setValue(CapacityOfParticipantTypeProxy.AGENCY);

        // Shows "code - description", or just the code when the description is null or empty.
        // fromString throws, so this combo only works while it is not editable.
        executionVenue.setConverter(new StringConverter<ExecutionVenueProxy>() {
            @Override
            public String toString(ExecutionVenueProxy object) {
                StringBuilder sb = new StringBuilder().append(object.codeProperty().getValue());
                String description = object.descriptionProperty().getValue();
                if (!Strings.isNullOrEmpty(description)) {
                    sb.append(" - ").append(description);
                }
                return sb.toString();
            }

            @Override
            public ExecutionVenueProxy fromString(String string) {
                throw new UnsupportedOperationException();
            }
        });

        // Dates are set before the listeners and bindings exist, so the FormData date properties
        // take these values when bound.
        initDefaultDates();

        // Starting state: no side can be chosen and both panes are disabled until a trade type is
        // picked.
        enableBuySellSelection(false);
        enableBuy(false);
        enableSell(false);

        // One-sided enables side choice and the counter party but keeps both panes off until a
        // side is picked. Crossing enables both panes and disables side choice and the counter
        // party. Each switch wipes pane text and counter party selection and removes the
        // background, and any other value, such as null, only removes the background.
        tradeType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> value, String previous, String current) {
                if (ONE_SIDED.equals(current)) {
                    enableBuySellSelection(true);
                    enableBuy(false);
                    enableSell(false);
                    enableCounterParty(true);
                } else if (CROSSING.equals(current)) {
                    enableBuySellSelection(false);
                    enableBuy(true);
                    enableSell(true);
                    enableCounterParty(false);
                }
                applyBackground(null);
            }
        });

        // Only BUY or SELL change the panes; the null produced when enableBuySellSelection clears
        // the selection leaves them as they are.
        buySell.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<SideTypeProxy>() {
            @Override
            public void changed(ObservableValue<? extends SideTypeProxy> value, SideTypeProxy previous, SideTypeProxy current) {
                if (current == SideTypeProxy.BUY) {
                    enableBuy(true);
                    enableSell(false);
                    applyBackground(SideTypeProxy.BUY);
                } else if (current == SideTypeProxy.SELL) {
                    enableBuy(false);
                    enableSell(true);
                    applyBackground(SideTypeProxy.SELL);
                }
            }
        });

        // forceSelection makes the suggest box's selected object, not the raw text, the instrument
        // that is validated and submitted.
        instrumentSuggestBox = new SuggestBoxBuilder<InstrumentSearchResultProxy>(instrument).visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay().forceSelection(true).build();

        // A single search category queries instruments through the client context, with 25 passed
        // as the category's numeric argument.
        instrumentSuggestBox.setSearches(
                Arrays.asList(
                        new SuggestBoxSearchCategory<>(
                                "Instruments",
                                new InstrumentSearch(clientContextProvider),
                                25
                        )
                )
        );
        // Display text and lookup both use the trade report id only. fromString scans the current
        // items and returns the first one whose id equals the text, or null if none does, so
        // duplicate ids always resolve to the first item.
        conditions.setConverter(new StringConverter<TradeReportType>() {
            @Override
            public String toString(TradeReportType tradeReportType) {
                return formatTradeReport(tradeReportType);
            }

            @Override
            public TradeReportType fromString(String string) {
                for (TradeReportType c : conditions.getItems()) {
                    if (formatTradeReport(c).equals(string)) {
                        return c;
                    }
                }
                return null;
            }
        });

        // The drop-down list shows the id in bold on the left and the condition text on the right,
        // while the button cell still uses the id-only converter.
        conditions.setCellFactory(new Callback<ListView<TradeReportType>, ListCell<TradeReportType>>() {
            @Override
            public ListCell<TradeReportType> call(ListView<TradeReportType> listView) {
                return new ListCell<TradeReportType>() {
                    final HBox container = new HBox(5);
                    final Label left = new Label();
                    final Label right = new Label();

                    {
                        container.getChildren().addAll(left, right);
                        left.setStyle("-fx-font-weight: bold");
                        left.setMinWidth(30);
                        left.setPrefWidth(30);
                        left.setMaxWidth(40);
                        HBox.setHgrow(left, Priority.SOMETIMES);
                        HBox.setHgrow(right, Priority.SOMETIMES);
                    }

                    @Override
                    protected void updateItem(TradeReportType item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused while scrolling, so an empty or null item must drop the
                        // graphic or it would keep showing a previous entry.
                        if (empty || item == null) {
                            setGraphic(null);
                        } else {
                            left.setText(item.tradeReportIdProperty().getValue());
                            right.setText(item.conditionProperty().getValue());
                            setGraphic(container);
                        }
                    }
                };
            }
        });

        // Listed parties display as "Name [pid]", custom ones as their raw text, and null as "".
        counterParty.setConverter(new StringConverter<CounterParty>() {
            @Override
            public String toString(CounterParty counterParty) {
                if (counterParty == null) {
                    return "";
                } else if (counterParty.custom) {
                    return counterParty.pid;
                } else {
                    return String.format("%s [%s]", counterParty.getName(), counterParty.getPid());
                }
            }

            @Override
            public CounterParty fromString(String string) {
                // Text that matches the pattern is treated as a listed participant even if typed
                // by hand, so "Beta [99]" is submitted as "AU99". Any other text becomes custom,
                // so "XYZ" is submitted unchanged.
                Matcher matcher = counterPartyPattern.matcher(string);
                if (matcher.matches()) {
                    return new CounterParty(matcher.group(1), matcher.group(2), false);
                } else {
                    return new CounterParty(null, string, true);
                }
            }
        });

        // A local instance: after the constructor it is reachable only through the validator and
        // the property pairings below.
        final FormData formData = new FormData();

        // Each FormData property is paired with the value or text property of its control, so the
        // getters validated by the FormValidator see what is on screen.
        formValidator = new FormValidator<>(validatorFactory, formData)
                .bindBidirectional(formData.instrument, instrumentSuggestBox.selectedObjectProperty())
                .bindBidirectional(formData.price, price.textProperty())
                .bindBidirectional(formData.quantity, quantity.textProperty())
                .bindBidirectional(formData.shortSellQuantity, shortSellQuantity.textProperty())
                .bindBidirectional(formData.buyClient, buySideClient.textProperty())
                .bindBidirectional(formData.buyInfo, buySideInfo.textProperty())
                .bindBidirectional(formData.buyOrderOrigin, buyOrderOrigin.textProperty())
                .bindBidirectional(formData.buyCapacityOfParticipant, buyCapacityOfParticipant.valueProperty())
                .bindBidirectional(formData.sellClient, sellSideClient.textProperty())
                .bindBidirectional(formData.sellInfo, sellSideInfo.textProperty())
                .bindBidirectional(formData.sellOrderOrigin, sellOrderOrigin.textProperty())
                .bindBidirectional(formData.sellCapacityOfParticipant, sellCapacityOfParticipant.valueProperty())
                .bindBidirectional(formData.conditions, conditions.valueProperty())
                .bindBidirectional(formData.tradeType, tradeType.valueProperty())
                .bindBidirectional(formData.tradeDate, tradeDate.dateValueProperty())
                .bindBidirectional(formData.settlementDate, settlementDate.dateValueProperty())
                .bindBidirectional(formData.counterParty, counterParty.valueProperty())
                .bindBidirectional(formData.side, buySell.valueProperty())
                .bindBidirectional(formData.executionVenue, executionVenue.valueProperty());

        // Errors are shown both as CSS styling and as an information popup to the right of the
        // control mapped to the failing property.
        new CompositeErrorVisualizer(
                new CssErrorVisualizer(),
                new ErrorInfoPopupVisualizer(Side.RIGHT)
        )
                .addMapping(formData.instrument, instrument)
                .addMapping(formData.price, price)
                .addMapping(formData.quantity, quantity)
                .addMapping(formData.shortSellQuantity, shortSellQuantity)
                .addMapping(formData.buyClient, buySideClient)
                .addMapping(formData.buyInfo, buySideInfo)
                .addMapping(formData.buyOrderOrigin, buyOrderOrigin)
                .addMapping(formData.buyCapacityOfParticipant, buyCapacityOfParticipant)
                .addMapping(formData.sellClient, sellSideClient)
                .addMapping(formData.sellInfo, sellSideInfo)
                .addMapping(formData.sellOrderOrigin, sellOrderOrigin)
                .addMapping(formData.sellCapacityOfParticipant, sellCapacityOfParticipant)
                .addMapping(formData.conditions, conditions)
                .addMapping(formData.tradeType, tradeType)
                .addMapping(formData.tradeDate, tradeDate)
                .addMapping(formData.settlementDate, settlementDate)
                .addMapping(formData.counterParty, counterParty)
                .addMapping(formData.side, buySell)
                .addMapping(formData.executionVenue, executionVenue)
                .addPathMapping("shortSellQuantityLessThanOrEqualToQuantity", "shortSellQuantity")
                .attachTo(formValidator);
    }

    /**
     * Sets the trade date to now and the settlement date to three calendar days later, pushed
     * forward to Monday if that lands on a weekend. For example, a Wednesday trade lands on
     * Saturday and moves 2 days to Monday, a Thursday trade lands on Sunday and moves 1 day to
     * Monday, and a Friday trade lands on Monday and stays.
     */
    private void initDefaultDates() {
        // The calendar is created through the time provider aspect, which adjusts it to server time
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
        TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
        Object[] state = new Object[2];
        state[0] = this;
        state[1] = point;
        // The closure carries this view and the join point; the aspect's advice receives it and
        // returns the calendar it decides on. The cast requires that result to be a
        // GregorianCalendar.
        GregorianCalendar cal = (GregorianCalendar) aspect.serverTimeOffsetGregorian(
                new EnterTradesView$AjcClosure1(state).linkClosureAndJoinPoint(4096));

        // getTime copies the current instant into a new Date, so the later add calls on cal do not
        // change the trade date.
        tradeDate.setDateValue(cal.getTime());

        cal.add(GregorianCalendar.DAY_OF_MONTH, 3);
        int dayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);
        if (dayOfWeek == GregorianCalendar.SATURDAY) {
            cal.add(GregorianCalendar.DAY_OF_MONTH, 2);
        } else if (dayOfWeek == GregorianCalendar.SUNDAY) {
            cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
        }

        settlementDate.setDateValue(cal.getTime());
    }

    /**
     * Clears only instrument, price, quantity, short sell and counter party; trade type, side,
     * dates and pane texts stay. Short sell returns to "0" rather than "" so its sell-group checks
     * still pass. The validator is cleared last, after these edits.
     */
    public void reset() {
        quantity.setText("");
        shortSellQuantity.setText("0");
        instrument.setText("");
        price.setText("");
        counterParty.getSelectionModel().clearSelection();

        formValidator.clear();
    }

    /**
     * The only text form of a trade report type, used in both directions by the conditions
     * converter, so two types with equal ids cannot be told apart.
     */
    private String formatTradeReport(TradeReportType type) {
        return type.tradeReportIdProperty().getValue();
    }

    public void setTradeReportTypes(final Collection<TradeReportType> tradeReportTypes) {
        conditions.getItems().clear();
        conditions.getItems().setAll(tradeReportTypes);
    }

    /**
     * Selects the first venue whose default flag is set; if none is flagged, the combo's previous
     * value is left as it was.
     */
    public void setExecutionVenues(final Collection<ExecutionVenueProxy> executionVenues) {
        executionVenue.getItems().clear();
        executionVenue.getItems().setAll(executionVenues);

        for (ExecutionVenueProxy e : executionVenues) {
            if (e.defaultFlagProperty().get()) {
                executionVenue.setValue(e);
                break;
            }
        }
    }

    /**
     * The selection is cleared before disabling so that a side chosen earlier cannot stay active
     * while the combo is off.
     */
    private void enableBuySellSelection(boolean enable) {
        buySell.getSelectionModel().clearSelection();
        buySell.setDisable(!enable);
    }

    /**
     * Wipes the buy pane's text and resets capacity to AGENCY every time, even when enabling, so
     * changing trade type or side discards entered buy data.
     */
    private void enableBuy(boolean enabled) {
        buySideLabel.setDisable(!enabled);
        buySideClient.setDisable(!enabled);
        buySideInfo.setDisable(!enabled);
        buyOrderOrigin.setDisable(!enabled);
        buyCapacityOfParticipant.setDisable(!enabled);

        buySideClient.setText("");
        buySideInfo.setText("");
        buyOrderOrigin.setText("");
        buyCapacityOfParticipant.setValue(CapacityOfParticipantTypeProxy.AGENCY);
    }

    /**
     * Also owns the short sell field, so short selling can be entered only when the sell pane is
     * active; it is reset to "0", not "".
     */
    private void enableSell(boolean enabled) {
        sellSideLabel.setDisable(!enabled);
        sellSideClient.setDisable(!enabled);
        sellSideInfo.setDisable(!enabled);
        sellOrderOrigin.setDisable(!enabled);
        sellCapacityOfParticipant.setDisable(!enabled);
        shortSellQuantity.setDisable(!enabled);

        sellSideClient.setText("");
        sellSideInfo.setText("");
        sellOrderOrigin.setText("");
        sellCapacityOfParticipant.setValue(CapacityOfParticipantTypeProxy.AGENCY);
        shortSellQuantity.setText("0");
    }

    private void enableCounterParty(boolean enabled) {
        counterParty.setDisable(!enabled);
        counterParty.getSelectionModel().clearSelection();
    }

    /**
     * Both classes are removed first so that at most one remains; null, as passed on a trade type
     * change, leaves the pane with neither.
     */
    private void applyBackground(SideTypeProxy side) {
        StyleClassUtils.removeAllStyleClasses(orderPane, "buyOrderPad", "sellOrderPad");

        if (side == SideTypeProxy.BUY) {
            StyleClassUtils.addStyleClass(orderPane, "buyOrderPad");
        } else if (side == SideTypeProxy.SELL) {
            StyleClassUtils.addStyleClass(orderPane, "sellOrderPad");
        }
    }

    /**
     * Parsing only after validate succeeds relies on Default-group constraints: quantity and price
     * must be non-null decimals, trade type non-null, and for one-sided trades the side and
     * counter party present.
     */
    public void onEnterTrade(ActionEvent event) {
        if (formValidator.validate(getValidationGroups())) {
            BigDecimal quantity = new BigDecimal(this.quantity.getText());
            // Stays zero for a one-sided buy; only a one-sided sell or a crossing reads the short
            // sell field.
            BigDecimal shortSellQuantity = BigDecimal.ZERO;
            BigDecimal price = new BigDecimal(this.price.getText());

            final InstrumentSearchResultProxy instrument = instrumentSuggestBox.getSelectedObject();
            final String condition = conditions.getValue() != null ? conditions.getValue().tradeReportIdProperty().getValue() : null;

            final String tradeType = this.tradeType.getSelectionModel().getSelectedItem();

            Date tradeDate = this.tradeDate.getDateValue();
            Date settlementDate = this.settlementDate.getDateValue();

            SideTypeProxy side = buySell.getValue();

            // tradeType is non-null here because getTradeType is @NotNull in the Default group.
            // side is non-null for one-sided trades because of the side assertion.
            if (tradeType.equals(ONE_SIDED)) {
                String client = null;
                String clientInfo = null;

                switch (side) {
                    case BUY:
                        client = buySideClient.getText();
                        clientInfo = buySideInfo.getText();
                        break;
                    case SELL:
                        client = sellSideClient.getText();
                        clientInfo = sellSideInfo.getText();
                        shortSellQuantity = new BigDecimal(this.shortSellQuantity.getText());
                        break;
                }

                // The counter party comes from the selection model, whose item the counter party
                // assertion has already required to be non-null.
                getPresenter().tradeReportOneSided(side, instrument, quantity, shortSellQuantity, price, client, clientInfo, tradeDate, settlementDate, counterParty.getSelectionModel().getSelectedItem().getValueToSubmit(), condition, getRegulatoryData(side));
            } else if (tradeType.equals(CROSSING)) {
                shortSellQuantity = new BigDecimal(this.shortSellQuantity.getText());
                // A crossing sends both panes' client and info along with regulatory data built
                // separately for each side, against one shared quantity, short sell quantity and
                // price.
                getPresenter().tradeReportTwoSided(instrument, quantity, shortSellQuantity, price, buySideClient.getText(), buySideInfo.getText(), getRegulatoryData(SideTypeProxy.BUY), sellSideClient.getText(), sellSideInfo.getText(), getRegulatoryData(SideTypeProxy.SELL), tradeDate, settlementDate, condition);

            }
        }
    }

    /**
     * Default is always included. A one-sided trade adds the group for the chosen side, and a
     * crossing adds both. For example, One-Sided with SELL gives {Default, SellGroup}, so the
     * short sell checks run. With no type, or one-sided with no side, only Default is returned,
     * and it then fails on the trade type or the side assertion.
     */
    private Class[] getValidationGroups() {
        Class[] groups = {Default.class};

        String tt = tradeType.getSelectionModel().getSelectedItem();
        if (tt != null) {
            if (tt.equals(ONE_SIDED)) {
                SideTypeProxy value = buySell.getValue();
                if (value != null) {
                    switch (value) {
                        case BUY:
                            groups = new Class[]{Default.class, FormData.BuyGroup.class};
                            break;
                        case SELL:
                            groups = new Class[]{Default.class, FormData.SellGroup.class};
                            break;
                    }
                }
            } else if (tt.equals(CROSSING)) {
                groups = new Class[]{Default.class, FormData.BuyGroup.class, FormData.SellGroup.class};
            }
        }
        return groups;
    }

    /**
     * Builds a new proxy on each call: order origin and capacity come from the given side's pane,
     * and the execution venue is shared by both sides.
     */
    private RegulatoryDataProxy getRegulatoryData(SideTypeProxy side) {
        RegulatoryDataProxy regulatoryData = EntityProxy.createProxy(RegulatoryDataProxy.class);

        switch (side) {
            case BUY:
                regulatoryData.orderOriginProperty().setValue(buyOrderOrigin.getText());
                regulatoryData.capacityOfParticipantProperty().setValue(buyCapacityOfParticipant.getValue());
                break;
            case SELL:
                regulatoryData.orderOriginProperty().setValue(sellOrderOrigin.getText());
                regulatoryData.capacityOfParticipantProperty().setValue(sellCapacityOfParticipant.getValue());
                break;
        }

        regulatoryData.executionVenueProperty().setValue(executionVenue.getValue());

        return regulatoryData;
    }

    /**
     * Only delegates; the form's contents are left to the presenter.
     */
    public void onCancel(ActionEvent event) {
        getPresenter().doCancel();
    }

    /**
     * Replaces the whole list. Each participant becomes a non-custom CounterParty, shown as "Name
     * [id]" and submitted with the "AU" prefix.
     */
    public void setMarketParticipants(List<MarketParticipantProxy> response) {
        counterParty.getItems().clear();
        for (MarketParticipantProxy pp : response) {
            counterParty.getItems().add(new CounterParty(pp.getParticipantName(), pp.getParticipantId(), false));
        }
    }

    /**
     * The body that the around advice proceeds into: a calendar at the current local time. Its
     * parameters only match the closure's call shape.
     */
    static final GregorianCalendar init$_aroundBody0(EnterTradesView view, JoinPoint point) {
        return new GregorianCalendar();
    }

    /**
     * Called once from the static initializer; builds the static join point description for the
     * GregorianCalendar constructor call used in initDefaultDates.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("EnterTradesView.java", EnterTradesView.class);
        ajc$tjp_0 = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.GregorianCalendar", "", "", ""), 332);
    }
}
