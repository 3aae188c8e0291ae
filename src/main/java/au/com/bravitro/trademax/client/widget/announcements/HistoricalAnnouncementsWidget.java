/*
 * Lists company announcements for the context's security over a date range, fetched on demand and
 * kept in descending date order. The constructor binds the FXML view and sets up the columns;
 * onInit sets the default range and restores the linked flag, and an instrument change resets the
 * range and fetches again. getAnnouncements validates the range, cancels any earlier request and
 * fires a NewsContext query, whose results insertItem places one by one by binary search. While
 * the view is shown the widget is on the event bus, and when linked it follows instrument
 * selections from the same window. Clicking a description either opens the item's body in a modal
 * or browses its document URL.
 */
package au.com.bravitro.trademax.client.widget.announcements;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.ris.AnnouncementProxy;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.announcement.Announcement;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.NewsContext;
import au.com.bravitro.trademax.client.support.DesktopIntegration;
import au.com.bravitro.trademax.client.support.cell.CompactDateCellFactory;
import au.com.bravitro.trademax.client.support.cell.HyperlinkCellFactory;
import au.com.bravitro.trademax.client.support.cell.YesNoCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.daterange.DateRange;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.djnews.detail.DowJonesDetailPresenter;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.validation.ValidatorFactory;

public class HistoricalAnnouncementsWidget extends AbstractWidgetWithInstrumentSearch {

    /**
     * Context flag name that persists the Linked menu choice; widgetContextWillSave writes it and
     * onInit reads it back.
     */
    private static final String LINKED_TO_INSTRUMENT_SELECTION = "HISTORICAL_NEWS_WIDGET_LINKED";
    @FXML
    private DateRangeWidget dateRangeWidget;
    @FXML
    private TableView<AnnouncementProxy> announcementsTable;
    @FXML
    private TableColumn<AnnouncementProxy, Date> dateTimeColumn;
    @FXML
    private TableColumn<AnnouncementProxy, Boolean> sensitiveColumn;
    @FXML
    private TableColumn<AnnouncementProxy, String> descriptionColumn;
    private final Provider<NewsContext> newsContextProvider;
    private final Provider<DowJonesDetailPresenter> dowJonesDetailPresenterProvider;
    private final DesktopIntegration desktopIntegration;
    private final EventBus eventBus;
    /**
     * Context-menu toggle; when selected, onInstrumentSelectedEvent moves this widget to
     * instruments selected elsewhere in the same window.
     */
    private final RadioMenuItem linkedToInstrumentSelectionRadio = new RadioMenuItem("Linked");
    @FXML
    public TableColumn<AnnouncementProxy, String> securityCodeColumn;
    @FXML
    public TableColumn<AnnouncementProxy, String> typeColumn;
    /**
     * Handle of the latest announcements request, null until the first search; kept so the next
     * search can cancel it.
     */
    private RequestHandle msRequestHandle;

    @Inject
    public HistoricalAnnouncementsWidget(ValidatorFactory validatorFactory, Provider<ClientContext> clientContextProvider, InstrumentSubscriptionManager instrumentSubscriptionManager, Provider<NewsContext> newsContextProvider, Provider<DowJonesDetailPresenter> dowJonesDetailPresenterProvider, DesktopIntegration desktopIntegration, EventBus eventBus) {
        super(WidgetType.WIDGET_HISTORICAL_ANNOUNCEMENTS, clientContextProvider, instrumentSubscriptionManager);

        this.newsContextProvider = newsContextProvider;
        this.dowJonesDetailPresenterProvider = dowJonesDetailPresenterProvider;
        this.desktopIntegration = desktopIntegration;
        this.eventBus = eventBus;

        // Must come before the steps below, which dereference the @FXML fields that this binding
        // fills.
        initWidget(FXBinder.createAndBindUi(this));

        dateRangeWidget.init(validatorFactory);

        initTableColumns();

        announcementsTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        announcementsTable.getStyleClass().add("table-with-links");
    }

    private void initTableColumns() {
        dateTimeColumn.setCellValueFactory(new ObservableValueFactory<AnnouncementProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(AnnouncementProxy value) {
                return value.eventTimestampProperty();
            }
        });
        // Two patterns are given: one with date and time, one with the time only.
        dateTimeColumn.setCellFactory(new CompactDateCellFactory("dd/MM/yyyy h:mm a", "h:mm a"));
        Styles.alignHeaderLeft(dateTimeColumn);

        sensitiveColumn.setCellValueFactory(new ObservableValueFactory<AnnouncementProxy, Boolean>() {
            @Override
            protected ObservableValue<Boolean> getObservableValue(AnnouncementProxy value) {
                return value.sensitiveProperty();
            }
        });
        sensitiveColumn.setCellFactory(new YesNoCellFactory<AnnouncementProxy>());

        descriptionColumn.setCellValueFactory(new ObservableValueFactory<AnnouncementProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(AnnouncementProxy value) {
                return value.descriptionProperty();
            }
        });

        typeColumn.setCellValueFactory(new ObservableValueFactory<AnnouncementProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(AnnouncementProxy value) {
                return value.sourceProperty();
            }
        });
        Styles.alignHeaderLeft(typeColumn);

        // The first function handles a click: items whose source is not ASX ComNews, compared
        // ignoring case, have their body fetched by event id and shown in a modal. ASX ComNews
        // items instead open their document URL in the desktop browser.
        descriptionColumn.setCellFactory(new HyperlinkCellFactory<>(
                announcementBean -> {
                    if (!(announcementBean.sourceProperty().getValue()).equalsIgnoreCase("ASX ComNews")) {
                        newsContextProvider.get().getNewsItemBody(announcementBean.eventIdProperty().getValue())
                                .fire(new AbstractRisReceiver<String>(this, getNode()) {
                                    @Override
                                    public void onSuccess(String response) {
                                        dowJonesDetailPresenterProvider.get().showModal(response, getNode());
                                    }
                                });
                    } else {
                        String documentUrl = announcementBean.documentUrlProperty().getValue();
                        desktopIntegration.browse(documentUrl);
                    }
                    return null;
                }, announcementBean -> {
            // ASX items are only links when they have a document URL; other items always are.
            if ((announcementBean.sourceProperty().getValue()).equalsIgnoreCase("ASX ComNews")) {
                String urlText = (announcementBean == null || announcementBean.documentUrlProperty() == null) ? null : announcementBean.documentUrlProperty()
                        .getValue();
                // A URL of only spaces counts as missing: for "  " the trim leaves length 0, so
                // the cell is not a link.
                boolean result = !(Strings.isNullOrEmpty(urlText) || urlText.trim().length() <= 0);
                return result;
            } else
                return true;
        }));

        Styles.alignHeaderLeft(descriptionColumn);

        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<AnnouncementProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(AnnouncementProxy value) {
                // Article wrappers show their article's own compiled codes; any other row shows
                // the context's security and exchange code, so all such rows show the same value.
                if (value instanceof Announcement.ArticleWrapperForProxy) {
                    return ((Announcement.ArticleWrapperForProxy) value).getArticle().compiledCodesProperty();
                }
                return getContext().securityAndExchangeCodeProperty();
            }
        });
        Styles.alignHeaderLeft(securityCodeColumn);

        // User sorting would reorder the items list, while insertItem's binary search needs it to
        // stay in descending date order.
        for (TableColumn<AnnouncementProxy, ?> column : announcementsTable.getColumns()) {
            column.setSortable(false);
        }
    }


    @Override
    protected void onInit(WidgetContext context) {
        super.onInit(context);

        initDateRange();

        // Restores the Linked toggle from the saved context flags.
        linkedToInstrumentSelectionRadio.setSelected(context.getFlags().contains(LINKED_TO_INSTRUMENT_SELECTION));

        refresh();
    }

    @Override
    public void viewDidShow() {
        // Registered only while shown, so instrument selections reach onInstrumentSelectedEvent
        // only then; viewDidHide undoes it.
        eventBus.register(this);
    }

    @Override
    public void viewDidHide() {
        eventBus.unregister(this);
    }

    @Override
    public void widgetContextWillSave() {
        // Keeps the saved flag in step with the toggle so the next onInit restores the same state.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get()) {
            getContext().setFlag(LINKED_TO_INSTRUMENT_SELECTION);
        } else {
            getContext().removeFlag(LINKED_TO_INSTRUMENT_SELECTION);
        }
    }

    @Override
    public boolean configureContextMenu(ContextMenu menu) {
        menu.getItems().add(linkedToInstrumentSelectionRadio);
        return true;
    }

    @Subscribe
    public void onInstrumentSelectedEvent(final InstrumentSelectedEvent event) {
        // Ignored unless the widget is linked and the event comes from this window; an event with
        // no instrument code changes nothing.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get() && isSameTradeMaxWindow(event.getSourceWindow())) {
            if (event.getInstrumentCode() != null) {
                getContext().setInstrumentId(event.getInstrumentCode().getInstrumentId());
            }
        }
    }

    private void initDateRange() {
        // Calendar construction is shifted to server time by TimeProviderAspect.
        GregorianCalendar defaultFrom = new GregorianCalendar();
        // Default start is midnight today moved back three months; Calendar.add keeps the day of
        // month where it can and clamps it to a shorter month's last day, so the 31st becomes the
        // 30th where needed.
        defaultFrom.set(GregorianCalendar.HOUR_OF_DAY, 0);
        defaultFrom.set(GregorianCalendar.MINUTE, 0);
        defaultFrom.set(GregorianCalendar.SECOND, 0);
        defaultFrom.set(GregorianCalendar.MILLISECOND, 0);
        defaultFrom.add(GregorianCalendar.MONTH, -3);

        GregorianCalendar defaultTo = new GregorianCalendar();
        // Default end is the last millisecond of today, so every item stamped today falls inside
        // the range.
        defaultTo.set(GregorianCalendar.HOUR_OF_DAY, 23);
        defaultTo.set(GregorianCalendar.MINUTE, 59);
        defaultTo.set(GregorianCalendar.SECOND, 59);
        defaultTo.set(GregorianCalendar.MILLISECOND, 999);

        dateRangeWidget.fromProperty().set(defaultFrom.getTime());
        dateRangeWidget.toProperty().set(defaultTo.getTime());
    }


    @Override
    public void destroy() {
        super.destroy();
        TableViewUtil.destroy(announcementsTable);
    }

    @FXML
    public void handleSearch(ActionEvent event) {
        // Searches again with whatever range the user has set.
        getAnnouncements();
    }

    @Override
    protected void onInstrumentChanged(Instrument instrument) {
        super.onInstrumentChanged(instrument);
        // A new instrument resets any range the user chose back to the default before fetching.
        initDateRange();
        getAnnouncements();
    }


    private void getAnnouncements() {
        String securityCode = getContext().securityCodeProperty().getValue();

        // The subtitle is blanked first so it stays empty when either early return below is taken.
        setSubTitle("");

        // With no security selected, the table is emptied and the title is reset to the widget
        // type's title.
        if (securityCode == null) {
            announcementsTable.getItems().clear();
            setTitle(getWidgetType().getWidgetTitle());
            return;
        }

        // A range failing validation under the MustBeInPast group stops here, leaving the rows
        // from the previous search in place.
        if (!dateRangeWidget.validate(DateRange.MustBeInPast.class)) {
            return;
        }

        String description = selectedInstrumentDescriptionProperty().get();
        // Prefers the instrument description and falls back to the security code.
        setSubTitle(description != null ? description : securityCode);

        Date from = dateRangeWidget.fromProperty().get();
        Date to = dateRangeWidget.toProperty().get();

        announcementsTable.getItems().clear();
        // A request from an earlier search is cancelled before the new one is fired and its handle
        // is replaced.
        if (msRequestHandle != null) {
            msRequestHandle.cancel();
        }
        msRequestHandle = newsContextProvider.get().getCompanyAnnouncements(securityCode, from, to)
                .fire(new AbstractRisReceiver<List<AnnouncementProxy>>(this, getNode()) {
                    @Override
                    public void onSuccess(List<AnnouncementProxy> announcementProxies) {
                        // Each result goes through insertItem, so the table ends in descending
                        // date order whatever order the response used.
                        for (AnnouncementProxy announcementProxy : announcementProxies) {
                            insertItem(announcementProxy);
                        }
                    }
                });
    }

    private void insertItem(AnnouncementProxy announcement) {
        // Keep the list sorted by date, descending.
        ObservableList<AnnouncementProxy> announcements = announcementsTable.getItems();
        // binarySearch returns the match index, or minus the insertion point minus one, so -3
        // means insert at index 2. A result of zero or more means an item comparing equal under
        // the comparator is already listed, and the new one is not added.
        final int pos = Collections.binarySearch(announcements, announcement, Announcement.DATE_DESC_SEARCH_COMPARATOR);
        if (pos < 0)
            announcements.add(-pos - 1, announcement);
    }

}
