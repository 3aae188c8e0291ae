/*
 * Presents the orders view through an injected presenter and keeps two filter properties bound
 * into it: one for instrument type and one for unsolicited orders. onInit hands the presenter the
 * widget context, seeds the unsolicited filter from client settings, binds both properties and
 * registers on the event bus, which destroy undoes. Each viewWillShow reads the context flags to
 * pick a tab and to select one of three radio items. Any change of radio selection runs
 * updateInstrumentTypeFilter, which writes the choice back as flags, sets the subtitle and sets
 * the instrument filter. Order-settings events from the bus replace the unsolicited filter.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.accounts.BackOffice;
import au.com.bravitro.trademax.client.events.OrderSettingsUpdatedEvent;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.widget.AbstractFXPresenterWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.shape.Rectangle;

public class OrdersWidget extends AbstractFXPresenterWidget<OrdersPresenter> {

    /**
     * Flag names kept in the widget context: the first three choose the tab opened by
     * viewWillShow, the last two record the instrument-type filter so it is restored on the next
     * show.
     */
    public static final String ORDERS_WIDGET_SHOW_MANAGER = "ORDERS_WIDGET_SHOW_MANAGER";
    public static final String ORDERS_WIDGET_SHOW_OPERATOR = "ORDERS_WIDGET_SHOW_OPERATOR";
    public static final String ORDERS_WIDGET_SHOW_OPERATOR_WORKING = "ORDERS_WIDGET_SHOW_OPERATOR_WORKING";
    public static final String ORDERS_WIDGET_OPTIONS_ONLY = "ORDERS_WIDGET_OPTIONS_ONLY";
    public static final String ORDERS_WIDGET_EXCLUDE_OPTIONS = "ORDERS_WIDGET_EXCLUDE_OPTIONS";
    private final OrdersPresenter ordersPresenter;
    private final EventBus eventBus;
    private final AppContext appContext;
    private final ClientSettings clientSettings;
    private final RadioMenuItem optionsOnlyMenuRadio;
    private final RadioMenuItem excludeOptionsMenuRadio;
    private final RadioMenuItem noFilterMenuRadio;
    /**
     * Null means no instrument-type filter; no radio item is selected at construction, so it stays
     * null until viewWillShow selects one.
     */
    private final Property<InstrumentTypeFilterType> instrumentTypeFilterProperty = new SimpleObjectProperty<>();
    /**
     * Null means unsolicited orders are not included; INCLUDE_UNSOLICITED is the only other value
     * set here.
     */
    private final Property<UnsolicitedFilterType> unsolicitedFilterProperty = new SimpleObjectProperty<>();
    /**
     * Lets the default tab be opened only on the first show without a tab flag, so later shows
     * keep whatever tab is current.
     */
    private boolean firstShow;

    @Inject
    public OrdersWidget(final OrdersPresenter ordersPresenter,
                        EventBus eventBus,
                        AppContext appContext,
                        final ClientSettings clientSettings) {
        super(WidgetType.WIDGET_ORDERS, ordersPresenter);
        this.ordersPresenter = ordersPresenter;
        this.eventBus = eventBus;
        this.appContext = appContext;
        this.clientSettings = clientSettings;

        // The group keeps the three items mutually exclusive, and the listener ignores the old and
        // new toggles and re-reads each item's isSelected, so it also runs when the selection
        // becomes empty.
        final ToggleGroup group = new ToggleGroup();
        RadioMenuItem optionsOnlyMenuRadio = new RadioMenuItem("Options Only");
        RadioMenuItem excludeOptionsMenuRadio = new RadioMenuItem("Exclude Options");
        RadioMenuItem noFilterMenuRadio = new RadioMenuItem("All Instruments");
        optionsOnlyMenuRadio.setToggleGroup(group);
        excludeOptionsMenuRadio.setToggleGroup(group);
        noFilterMenuRadio.setToggleGroup(group);
        group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observableValue, Toggle toggle, Toggle t1) {
                updateInstrumentTypeFilter();
            }
        });

        this.firstShow = true;
        this.optionsOnlyMenuRadio = optionsOnlyMenuRadio;
        this.excludeOptionsMenuRadio = excludeOptionsMenuRadio;
        this.noFilterMenuRadio = noFilterMenuRadio;
    }

    @Override
    protected void onInit(final WidgetContext context) {
        ordersPresenter.initWidgetContext(context);
        // The default depends only on whether the GENERIC back office is enabled, and is passed as
        // the fallback text for the setting.
        boolean defaultShowUnsolicitedOrders = appContext.getEnabledBackOffices().contains(BackOffice.GENERIC);
        // The stored text must equal "true" exactly; any other value, including "TRUE", leaves
        // unsolicited orders hidden.
        boolean showUnsolicited = clientSettings.get(ClientSetting.SHOW_UNSOLICITED_ORDERS, Boolean.toString(defaultShowUnsolicitedOrders)).equals("true");
        unsolicitedFilterProperty.setValue(showUnsolicited ? UnsolicitedFilterType.INCLUDE_UNSOLICITED : null);
        // The unsolicited value is set before binding, so the presenter sees it from the start;
        // registering on the bus last means events only arrive once both filters are bound.
        ordersPresenter.bindInstrumentTypeFilter(instrumentTypeFilterProperty);
        ordersPresenter.bindUnsolicitedFilter(unsolicitedFilterProperty);
        eventBus.register(this);
    }

    @Override
    public void viewWillShow() {
        // Tab flags are tested in fixed priority, manager, then operator, then operator-working,
        // and the first present wins; with none, only the first show opens the default tab.
        if (getContext().getFlags().contains(ORDERS_WIDGET_SHOW_MANAGER)) {
            ordersPresenter.showManagerTab(true);
        } else if (getContext().getFlags().contains(ORDERS_WIDGET_SHOW_OPERATOR)) {
            ordersPresenter.showOperatorTab(true);
        } else if (getContext().getFlags().contains(ORDERS_WIDGET_SHOW_OPERATOR_WORKING)) {
            ordersPresenter.showOperatorWorkingSLXTab(true);
        } else if (firstShow) {
            ordersPresenter.showDefaultTab();
            firstShow = false;
        }

        // Options-only wins if both filter flags are set. When a previously selected item is set
        // false the group is left empty, the listener fires and clears both flags, but the flags
        // were already tested here, so the next setSelected(true) puts the right flag back.
        if (getContext().getFlags().contains(ORDERS_WIDGET_OPTIONS_ONLY)) {
            optionsOnlyMenuRadio.setSelected(true);
            excludeOptionsMenuRadio.setSelected(false);
            noFilterMenuRadio.setSelected(false);
        } else if (getContext().getFlags().contains(ORDERS_WIDGET_EXCLUDE_OPTIONS)) {
            optionsOnlyMenuRadio.setSelected(false);
            excludeOptionsMenuRadio.setSelected(true);
            noFilterMenuRadio.setSelected(false);
        } else {
            optionsOnlyMenuRadio.setSelected(false);
            excludeOptionsMenuRadio.setSelected(false);
            noFilterMenuRadio.setSelected(true);
        }
    }

    /**
     * The superclass runs first, then the presenter writes its own state into the same context.
     */
    @Override
    public void widgetContextWillSave() {
        super.widgetContextWillSave();
        ordersPresenter.widgetContextWillSave(getContext());
    }

    /**
     * The same three item instances are added on every call; returning true reports the menu was
     * configured.
     */
    @Override
    public boolean configureContextMenu(final ContextMenu widgetContextMenu) {
        super.configureContextMenu(widgetContextMenu);
        final ObservableList<MenuItem> items = widgetContextMenu.getItems();
        items.add(optionsOnlyMenuRadio);
        items.add(excludeOptionsMenuRadio);
        items.add(noFilterMenuRadio);
        return true;
    }

    /**
     * Unregistering stops the bus from delivering further events to this widget after it is
     * destroyed.
     */
    @Override
    public void destroy() {
        super.destroy();
        eventBus.unregister(this);
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    @Override
    public boolean hasMinimumDimensionsForTransition() {
        return true;
    }

    /**
     * Fixed minimum of 520 by 250 at the origin.
     */
    @Override
    public Rectangle getMinimumDimensionsForTransition() {
        return new Rectangle(0, 0, 520, 250);
    }

    /**
     * Called by the bus once onInit has registered this widget; the event is passed straight to
     * the presenter.
     */
    @Subscribe
    public void onAcceptAndWorkThenSubmitEvent(final AcceptAndWorkThenSubmitOrderEvent event) {
        ordersPresenter.onAcceptAndWorkThenSubmitEvent(event);
    }

    /**
     * Uses the same mapping as onInit: true gives INCLUDE_UNSOLICITED, false gives null.
     */
    @Subscribe
    public void onOrderSettingsUpdatedEvent(final OrderSettingsUpdatedEvent event) {
        unsolicitedFilterProperty.setValue(event.isShowUnsolicitedOrders() ? UnsolicitedFilterType.INCLUDE_UNSOLICITED : null);
    }

    /**
     * Each branch sets one flag and removes the other so the context never holds both; for example
     * choosing Exclude Options leaves only ORDERS_WIDGET_EXCLUDE_OPTIONS, subtitle "Exclude
     * Options" and filter EXCLUDE_OPTIONS, while All Instruments removes both flags, clears the
     * subtitle and sets the filter to null.
     */
    private void updateInstrumentTypeFilter() {
        if (optionsOnlyMenuRadio.isSelected()) {
            getContext().setFlag(ORDERS_WIDGET_OPTIONS_ONLY);
            getContext().removeFlag(ORDERS_WIDGET_EXCLUDE_OPTIONS);
            setSubTitle("Options Only");
            instrumentTypeFilterProperty.setValue(InstrumentTypeFilterType.OPTIONS_ONLY);
        } else if (excludeOptionsMenuRadio.isSelected()) {
            getContext().removeFlag(ORDERS_WIDGET_OPTIONS_ONLY);
            getContext().setFlag(ORDERS_WIDGET_EXCLUDE_OPTIONS);
            setSubTitle("Exclude Options");
            instrumentTypeFilterProperty.setValue(InstrumentTypeFilterType.EXCLUDE_OPTIONS);
        } else {
            getContext().removeFlag(ORDERS_WIDGET_OPTIONS_ONLY);
            getContext().removeFlag(ORDERS_WIDGET_EXCLUDE_OPTIONS);
            setSubTitle(null);
            instrumentTypeFilterProperty.setValue(null);
        }
    }
}
