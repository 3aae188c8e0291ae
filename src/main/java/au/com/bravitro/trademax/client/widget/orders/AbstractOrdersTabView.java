/*
 * Base view for an orders tab: it loads its FXML layout, sets up the filter controls and
 * pagination buttons, and exposes each control's current value as a property for the presenter and
 * for filter bindings to observe. Side, market and venue choice boxes use a leading null item for
 * 'All', while account, instrument and adviser filters come from suggest boxes wrapped around text
 * fields. The bind...ToContext methods restore a saved choice from a widget context and then write
 * each later change back under a key built from the subclass's prefix. Page buttons, the
 * audit-events button and the TMC Viewer menu item forward to the presenter or presenter factory.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.Order.SideType;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.Pagination;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.util.StringConverter;

public abstract class AbstractOrdersTabView<P extends AbstractOrdersTabPresenter<P, V>, V extends AbstractOrdersTabView<P, V>> extends AbstractFXView<P> implements OrdersTabView<P, V> {

    /**
     * These fields are filled by FXBinder.createAndBindUi in the constructor and stay null before
     * that call; a control missing from a subclass's layout stays null for good.
     */
    @FXML
    protected ChoiceBox<Order.SideType> sideChoice;
    @FXML
    protected ChoiceBox<OrderMarketType> marketChoice;
    @FXML
    protected ChoiceBox<ExchangeMarket> exchangeMarket;
    @FXML
    protected CheckBox onlyMyOrdersCheckBox;
    @FXML
    protected TextField accountNumberCriterion;
    @FXML
    protected TextField instrumentIdCriterion;
    /**
     * Not every layout has this field, so the constructor and adviserCriterionProperty test it for
     * null.
     */
    @FXML
    protected TextField adviserCodeCriterion;
    @FXML
    protected TextField crossReferenceCriterion;
    @FXML
    protected TextField orderNoCriterion;
    @FXML
    protected Button showOrderAuditEvents;
    @FXML
    protected Pagination pagination;

    protected final PresenterFactory presenterFactory;
    /**
     * The selected object of each suggest box is the filter value that
     * AbstractFilteredOrderVisibleBinding reads.
     */
    private final SuggestBox<AccountProxy> accountSuggestBox;
    private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
    private final SuggestBox<AdviserCodeProxy> adviserSuggestBox;

    protected AbstractOrdersTabView(PresenterFactory presenterFactory) {
        this.presenterFactory = presenterFactory;

        // Must run before any step below, since each of them reads an @FXML field.
        initWidget(FXBinder.createAndBindUi(this));

        configureSideChoice();

        // The account box offers suggestions only once two characters are typed and uses a wider
        // popup list; the instrument box keeps the builder's default minimum.
        accountSuggestBox = new SuggestBoxBuilder(accountNumberCriterion)
                .minimumNumberOfCharacters(2)
                .visibleSuggestions(15)
                .popupSuggestionsDisplay()
                .preferredListViewWidth(700.0)
                .buildDisplay()
                .build();

        instrumentSuggestBox = new SuggestBoxBuilder(instrumentIdCriterion)
                .visibleSuggestions(15)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .build();
        // With no adviser field in the layout the suggest box stays null, which makes
        // adviserCriterionProperty return null; the filter binding checks for that before binding.
        if (adviserCodeCriterion != null) {
            adviserSuggestBox = new SuggestBoxBuilder(adviserCodeCriterion)
                    .minimumNumberOfCharacters(1)
                    .visibleSuggestions(15)
                    .popupSuggestionsDisplay()
                    .buildDisplay()
                    .build();
        } else {
            adviserSuggestBox = null;
        }

        initPagination();
    }

    @Override
    public BorderPane asNode() {
        return (BorderPane) super.asNode();
    }

    protected void configureSideChoice() {
        // The converter below shows this null entry as "B/S".
        sideChoice.getItems().add(0, null); // null is the 'All'
        sideChoice.getItems().addAll(SideType.values());
        // The converter is used only to render items; fromString throws because the choice box is
        // never edited as text.
        sideChoice.setConverter(new StringConverter<SideType>() {
            @Override
            public String toString(SideType sideType) {
                if (sideType == null) {
                    return "B/S";
                }
                // Any side value other than BUY and SELL gets an empty label.
                switch (sideType) {
                    case BUY:
                        return "B";
                    case SELL:
                        return "S";
                    default:
                        return "";
                }
            }

            @Override
            public SideType fromString(String s) {
                throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Built like configureSideChoice but not run by this constructor, so the market list stays
     * empty until it is called.
     */
    protected void configureMarketChoice() {
        marketChoice.getItems().add(0, null); // null is the 'All'
        marketChoice.getItems().addAll(OrderMarketType.values());
        marketChoice.setConverter(new StringConverter<OrderMarketType>() {
            @Override
            public String toString(OrderMarketType marketType) {
                if (marketType == null) {
                    return "All Markets";
                }
                switch (marketType) {
                    case DOMESTIC:
                        return "Domestic";
                    case INTERNATIONAL:
                        return "International";
                    default:
                        return "";
                }
            }

            @Override
            public OrderMarketType fromString(String s) {
                throw new UnsupportedOperationException();
            }
        });
    }

    protected void configureRestingVenueFilter() {
        exchangeMarket.getItems().add(0, null); // null is the 'All'
        // Keeps markets whose country code is AU, ignoring case, and drops any whose display name
        // is itself AU; the kept ones follow the null 'All Venues' entry.
        exchangeMarket.getItems().addAll(Arrays.stream(ExchangeMarket.values())
                .filter(market -> market.getCountryCode().equalsIgnoreCase("AU") && !market.getDisplayName().equalsIgnoreCase("AU"))
                .collect(Collectors.toList()));
        exchangeMarket.setConverter(new StringConverter<ExchangeMarket>() {
            @Override
            public String toString(ExchangeMarket exchangeMarket) {
                if (exchangeMarket == null) {
                    return "All Venues";
                }
                return exchangeMarket.getDisplayName();
            }

            @Override
            public ExchangeMarket fromString(String s) {
                // Text is never parsed back, so returning null here has no effect on the list.
                return null;
            }
        });

    }

    /**
     * Prepended to every key that the bind...ToContext methods store; for example a prefix "open-"
     * gives the keys "open-side", "open-market-type" and "open-only-my-orders".
     */
    protected abstract String getWidgetContextPrefix();

    /**
     * Empty hooks that subclasses may override to restore from or save to the widget context.
     */
    public void initWidgetContext(WidgetContext widgetContext) {
    }

    public void widgetContextWillSave(WidgetContext widgetContext) {
    }

    protected void bindSideChoiceToContext(WidgetContext widgetContext) {
        String contextPrefix = getWidgetContextPrefix();
        final String sideChoiceKey = contextPrefix + "side";

        // attempt to read the selected side from the user data
        try {
            // read the side from the widget context (stored as the string value)
            String side = widgetContext.getUserData(sideChoiceKey);
            // Enum.valueOf throws NullPointerException when no side was stored and
            // IllegalArgumentException for an unknown name, and the catch handles both by falling
            // back to 'All'.
            SideType sideType = Enum.valueOf(SideType.class, side);
            // initialize the side choice with the retrieved side
            sideChoice.setValue(sideType);
        } catch (Exception e) {
            sideChoice.setValue(null);
        }

        // The listener is added only after the restored value is set, so restoring does not write
        // the same value back; clearing to 'All' removes the key, so the next restore falls back
        // to null.
        sideChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<SideType>() {
            @Override
            public void changed(ObservableValue<? extends SideType> observableValue, SideType oldValue, SideType selected) {
                if (selected != null) {
                    // store the string version of the side in the context's user data
                    widgetContext.setUserData(sideChoiceKey, selected.toString());
                } else {
                    widgetContext.removeUserData(sideChoiceKey);
                }
            }
        });
    }

    protected void bindMarketChoiceToContext(WidgetContext widgetContext) {
        String contextPrefix = getWidgetContextPrefix();
        final String marketChoiceKey = contextPrefix + "market-type";

        // attempt to read the market from the user data
        try {
            // read the marketTypeProperty from the widget context (stored as the string value)
            String market = widgetContext.getUserData(marketChoiceKey);
            // Same restore rule as the side choice: a missing or unknown name selects the null
            // 'All Markets' entry.
            OrderMarketType marketType = Enum.valueOf(OrderMarketType.class, market);
            // initialize the market choice with the retrieved market
            marketChoice.setValue(marketType);
        } catch (Exception e) {
            marketChoice.setValue(null);
        }

        marketChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<OrderMarketType>() {
            @Override
            public void changed(ObservableValue<? extends OrderMarketType> observableValue, OrderMarketType oldValue, OrderMarketType selected) {
                if (selected != null) {
                    // store the string version of the marketTypeProperty in the context's user data
                    widgetContext.setUserData(marketChoiceKey, selected.toString());
                } else {
                    widgetContext.removeUserData(marketChoiceKey);
                }
            }
        });
    }

    protected void bindOnlyMyOrdersToContext(WidgetContext widgetContext) {
        String contextPrefix = getWidgetContextPrefix();
        final String onlyMyOrdersKey = contextPrefix + "only-my-orders";

        // read the only-my-orders flag from the context's flags
        onlyMyOrdersCheckBox.setSelected(widgetContext.getFlags().contains(onlyMyOrdersKey));

        // Added after the restore so the initial setSelected does not re-store the flag.
        onlyMyOrdersCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean selected) {
                if (selected) {
                    // store onlyMy selected in context's flags
                    widgetContext.setFlag(onlyMyOrdersKey);
                } else {
                    widgetContext.removeFlag(onlyMyOrdersKey);
                }
            }
        });
    }

    private void initPagination() {
        // The buttons belong to the Pagination control rather than this view's FXML, so they are
        // wired here to the same handlers the @FXML methods expose.
        pagination.firstPageButton.setOnAction(event -> handleFirstPage(event));
        pagination.previousPageButton.setOnAction(event -> handlePreviousPage(event));
        pagination.nextPageButton.setOnAction(event -> handleNextPage(event));
        pagination.lastPageButton.setOnAction(event -> handleLastPage(event));
    }

    @Override
    public ReadOnlyProperty<SideType> sideProperty() {
        // A null value is the 'All' entry, which AbstractFilteredOrderVisibleBinding treats as no
        // side filter.
        return sideChoice.getSelectionModel().selectedItemProperty();
    }

    @Override
    public ReadOnlyProperty<OrderMarketType> marketTypeProperty() {
        // Returns null when the choice box has no selection model, so callers must handle a null
        // property.
        if (marketChoice.getSelectionModel() != null)
            return marketChoice.getSelectionModel().selectedItemProperty();
        return null;
    }

    @Override
    public ReadOnlyProperty<ExchangeMarket> exchangeMarketProperty() {
        // Returns null when the layout has no venue choice box or it lacks a selection model.
        if (exchangeMarket != null) {
            if (exchangeMarket.getSelectionModel()!= null)
                return exchangeMarket.getSelectionModel().selectedItemProperty();
        }
        return null;
    }

    @Override
    public void setAccountSearch(SuggestBoxSearchCategory<AccountProxy> accountSearch) {
        // Each setter replaces the suggest box's whole search list with the single given category.
        accountSuggestBox.setSearches(Arrays.asList(accountSearch));
    }

    @Override
    public void setInstrumentSearch(SuggestBoxSearchCategory<InstrumentSearchResultProxy> instrumentSearch) {
        instrumentSuggestBox.setSearches(Arrays.asList(instrumentSearch));
    }

    @Override
    public void setAdviserSearch(SuggestBoxSearchCategory<AdviserCodeProxy> adviserSearch) {
        adviserSuggestBox.setSearches(Arrays.asList(adviserSearch));
    }

    @Override
    public ReadOnlyObjectProperty<AccountProxy> accountFilterProperty() {
        // Holds the account picked from the suggestions; AbstractFilteredOrderVisibleBinding
        // compares its account id with each order's.
        return accountSuggestBox.selectedObjectStandardProperty();
    }

    @Override
    public ReadOnlyObjectProperty<InstrumentSearchResultProxy> instrumentCriterionProperty() {
        return instrumentSuggestBox.selectedObjectStandardProperty();
    }

    @Override
    public BooleanProperty onlyMyOrdersFlagProperty() {
        return onlyMyOrdersCheckBox.selectedProperty();
    }

    @Override
    public ReadOnlyObjectProperty<AdviserCodeProxy> adviserCriterionProperty() {
        // Null for layouts without an adviser field; AbstractFilteredOrderVisibleBinding checks
        // for this before it binds or reads the value.
        return adviserSuggestBox != null ? adviserSuggestBox.selectedObjectStandardProperty() : null;
    }

    @Override
    public ReadOnlyStringProperty crossReferenceCriterionProperty() {
        // Plain text properties: unlike the suggest-box filters, these carry whatever has been
        // typed so far.
        return crossReferenceCriterion.textProperty();
    }

    @Override
    public ReadOnlyStringProperty orderNoCriterionProperty() {
        return orderNoCriterion.textProperty();
    }

    protected abstract Order getOrderForSelection();

    @FXML
    public void handleShowOrderAuditEvents(ActionEvent e) {
        // The subclass chooses which order counts as selected; the presenter receives that order
        // unchanged.
        getPresenter().showOrderAuditEvents(getOrderForSelection());
    }


    @Override
    public BooleanProperty firstPageDisabledProperty() {
        // Returned writable so the page buttons' disabled state can be set from outside this view,
        // for example at the first or last page.
        return pagination.firstPageButton.disableProperty();
    }

    @Override
    public BooleanProperty previousPageDisabledProperty() {
        return pagination.previousPageButton.disableProperty();
    }

    @Override
    public BooleanProperty nextPageDisabledProperty() {
        return pagination.nextPageButton.disableProperty();
    }

    @Override
    public BooleanProperty lastPageDisabledProperty() {
        return pagination.lastPageButton.disableProperty();
    }

    @Override
    public StringProperty pageDescriptionProperty() {
        // Writable text of the pagination label, to be filled with a description of the current
        // page.
        return pagination.pageDescription.textProperty();
    }

    @FXML
    public void handleFirstPage(ActionEvent e) {
        getPresenter().firstPage();
    }

    @FXML
    public void handlePreviousPage(ActionEvent e) {
        getPresenter().previousPage();
    }

    @FXML
    public void handleNextPage(ActionEvent e) {
        getPresenter().nextPage();
    }

    @FXML
    public void handleLastPage(ActionEvent e) {
        getPresenter().lastPage();
    }

    @Override
    public TradeMaxWindow getTradeMaxWindow() {
        // Looks up the window by this view's root node, so the result depends on the node being
        // attached to a window.
        return TradeMaxWindow.getWindowContainingChild(asNode());
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Offers a "TMC Viewer" item only for an order with more than one leg and a non-null
     * instrument id; otherwise it returns null and the caller must leave the item out. For
     * example, an order with two legs and an instrument id gets the item, while a single-leg order
     * gets null.
     */
    protected MenuItem createTMCViewMenuItem(final Order order) {
        if (order.legsProperty().size() > 1 && order.getInstrumentId() != null) {
            return MenuItemBuilder.create()
                    .text("TMC Viewer")
                    .onAction(new EventHandler<ActionEvent>() {
                                  @Override
                                  public void handle(ActionEvent actionEvent) {
                                      // The viewer presenter is created on each click, for the
                                      // order's instrument id, and started against this view's
                                      // root node.
                                      presenterFactory.getTMCViewerPresenter(order.getInstrumentId())
                                              .start(AbstractOrdersTabView.this.asNode());
                                  }
                              }
                    ).build();
        }
        return null;
    }
}
