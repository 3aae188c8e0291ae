/*
 * Shows a live table of company announcements merged from two feeds: the market announcement list
 * and the map of Dow Jones articles, with each article wrapped as an Announcement. onInit starts
 * an asynchronous lookup of the document URL prefix and then fills the table. It also registers
 * weak listeners, so later feed changes flow through insertItem and removeItem, which keep the
 * rows in comparator order by binary search. The description column is a hyperlink that opens an
 * ASX document in the desktop browser or a Dow Jones article in a detail presenter, and destroy
 * detaches the listeners.
 */
package au.com.bravitro.trademax.client.widget.announcements;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.MarketAnnouncement;
import au.com.bravitro.trademax.client.marketdata.data.announcement.Announcement;
import au.com.bravitro.trademax.client.marketdata.data.djnews.Article;
import au.com.bravitro.trademax.client.marketdata.data.djnews.ArticleKey;
import au.com.bravitro.trademax.client.service.NewsContext;
import au.com.bravitro.trademax.client.support.DesktopIntegration;
import au.com.bravitro.trademax.client.support.cell.CompactDateCellFactory;
import au.com.bravitro.trademax.client.support.cell.HyperlinkCellFactory;
import au.com.bravitro.trademax.client.support.cell.YesNoCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.djnews.detail.DowJonesDetailPresenter;

import com.dionglobal.trademax.mdp.protocol.DTDate;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.WeakListChangeListener;
import javafx.collections.WeakMapChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class LiveAnnouncementsWidget extends AbstractWidget {
    @FXML
    TableView<Announcement> announcementsTable;

    @FXML
    TableColumn<Announcement, Date> dateTimeColumn;
    @FXML
    TableColumn<Announcement, String> securityCodeColumn;
    @FXML
    TableColumn<Announcement, String> announcementTypeColumn;
    @FXML
    TableColumn<Announcement, Boolean> sensitiveColumn;
    @FXML
    TableColumn<Announcement, String> descriptionColumn;

    private final MarketData marketData;
    private final Provider<NewsContext> newsContextProvider;
    private final Provider<DowJonesDetailPresenter> dowJonesDetailPresenterProvider;
    private final DesktopIntegration desktopIntegration;
    /**
     * Builds the dated folder of an ASX document URL; hyphens are stripped after formatting, so a
     * yyyy-MM-dd result becomes the eight digits yyyyMMdd.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Set only by the callback in initRisDocumentUrlPrefix; while it is still null, clicking an
     * ASX link does nothing.
     */
    private String msCompanyAnnouncementDocumentUrlPrefix;

    @Inject
    public LiveAnnouncementsWidget(MarketData marketData,
                                   Provider<NewsContext> newsContextProvider,
                                   Provider<DowJonesDetailPresenter> dowJonesDetailPresenterProvider,
                                   DesktopIntegration desktopIntegration) {
        super(WidgetType.WIDGET_LIVE_ANNOUNCEMENTS);

        this.marketData = marketData;
        this.newsContextProvider = newsContextProvider;
        this.dowJonesDetailPresenterProvider = dowJonesDetailPresenterProvider;
        this.desktopIntegration = desktopIntegration;

        // initTableColumns and the two lines after it dereference the @FXML fields, so they must
        // run after the UI is created and bound.
        initWidget(FXBinder.createAndBindUi(this, LiveAnnouncementsWidget.class));

        initTableColumns();

        announcementsTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        announcementsTable.getStyleClass().add("table-with-links");
    }

    @Override
    protected void onInit(WidgetContext context) {
        // The prefix request completes asynchronously, so the table loads without waiting for it.
        initRisDocumentUrlPrefix();
        loadTableContent();
    }

    protected void initRisDocumentUrlPrefix() {
        // The request is skipped once a value has arrived, but a second call made while a request
        // is still pending fires another one.
        if (msCompanyAnnouncementDocumentUrlPrefix == null) {
            newsContextProvider.get().getMorningStarDocumentUrlPrefix().fire(new AbstractReceiver<String>() {
                @Override
                public void onSuccess(String msCompanyAnnouncementDocumentUrlPrefix) {
                    LiveAnnouncementsWidget.this.msCompanyAnnouncementDocumentUrlPrefix = msCompanyAnnouncementDocumentUrlPrefix;
                }
            });
        }
    }

    protected void loadTableContent() {
        ObservableList<MarketAnnouncement> announcements = marketData.getAnnouncements();
        // The listener is attached before the existing items are copied; because insertItem skips
        // entries that already compare equal, an item seen by both paths is listed once.
        announcements.addListener(weakMarketAnnouncementsListener);
        for (Announcement announcement : announcements) {
            insertItem(announcement);
        }

        ObservableMap<ArticleKey, Article> articles = marketData.getDowJonesArticles();
        articles.addListener(weakDowJonesListener);
        // Only the map values are shown; the ArticleKey keys are not used here.
        for (Article article : articles.values()) {
            insertItem(article);
        }
    }

    protected void clearTable() {
        // Only the rows are cleared; the feed listeners stay attached, so later changes still add
        // rows.
        announcementsTable.getItems().clear();
    }

    @Override
    public void destroy() {
        super.destroy();

        // Removal must pass the same wrapper instances that loadTableContent added.
        marketData.getAnnouncements().removeListener(weakMarketAnnouncementsListener);
        marketData.getDowJonesArticles().removeListener(weakDowJonesListener);

        TableViewUtil.destroy(announcementsTable);
    }

    private void initTableColumns() {
        dateTimeColumn.setCellValueFactory(new ObservableValueFactory<Announcement, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(Announcement value) {
                return new ReadOnlyObjectWrapper<Date>(value.getBroadcastDate());
            }
        });
        dateTimeColumn.setCellFactory(new CompactDateCellFactory("dd/MM/yyyy h:mm a", "h:mm a"));
        Styles.alignHeaderLeft(dateTimeColumn);

        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<Announcement, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(Announcement value) {
                return new ReadOnlyStringWrapper(value.getDestinationLevelDescription());
            }
        });
        Styles.alignHeaderLeft(securityCodeColumn);

        announcementTypeColumn.setCellValueFactory(new ObservableValueFactory<Announcement, String>() {
            // One wrapper per label is shared by every row, and the label is chosen by the row's
            // runtime class rather than by getVendor.
            private final ReadOnlyStringWrapper dowJones = new ReadOnlyStringWrapper("DowJones");
            private final ReadOnlyStringWrapper ris = new ReadOnlyStringWrapper("ASX");

            @Override
            protected ObservableValue<String> getObservableValue(Announcement value) {
                if (value instanceof Announcement.ArticleWrapper) {
                    return dowJones;
                } else {
                    return ris;
                }
            }
        });
        Styles.alignHeaderLeft(announcementTypeColumn);

        sensitiveColumn.setCellValueFactory(new ObservableValueFactory<Announcement, Boolean>() {
            @Override
            protected ObservableValue<Boolean> getObservableValue(Announcement value) {
                return new ReadOnlyObjectWrapper<Boolean>(value.isSensitive());
            }
        });
        sensitiveColumn.setCellFactory(new YesNoCellFactory());

        descriptionColumn.setCellValueFactory(new ObservableValueFactory<Announcement, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(Announcement value) {
                return new ReadOnlyStringWrapper(value.getMessageHeader());
            }
        });
        descriptionColumn.setCellFactory(new HyperlinkCellFactory<Announcement>(new Callback<Announcement, Void>() {
            @Override
            public Void call(Announcement announcement) {
                MarketAnnouncement.MarketAnnouncementVendor vendor = announcement.getVendor();
                switch (vendor) {
                    case ASX:
                        if (msCompanyAnnouncementDocumentUrlPrefix != null) {
                            // The first text line holds the document id, so with prefix P and id
                            // abc the URL becomes P/asxdata/yyyyMMdd/pdf/abc.pdf.
                            String documentId = announcement.getTextLines().get(0);
                            if (!Strings.isNullOrEmpty(documentId)) {
                                String broadcastDate = dateFormat.format(announcement.getBroadcastDate()).replace("-", "");
                                String documentUrl = msCompanyAnnouncementDocumentUrlPrefix
                                        + "/asxdata/" + broadcastDate + "/pdf/" + documentId + ".pdf";

                                desktopIntegration.browse(documentUrl);
                            }
                        }
                        break;
                    case DJ:
                        // DJ rows are cast to ArticleWrapper, and the article opens in a fresh
                        // presenter that is given this widget's node.
                        dowJonesDetailPresenterProvider.get().start(((Announcement.ArticleWrapper) announcement).getArticle(), getNode());
                        break;
                }
                return null;
            }
        }, new Callback<Announcement, Boolean>() {
            @Override
            public Boolean call(Announcement announcement) {
                switch (announcement.getVendor()) {
                    case ASX:
                        List<String> textLines = announcement.getTextLines();
                        if (textLines != null && textLines.size() > 0 && !Strings.isNullOrEmpty(textLines.get(0))) {
                            return true;
                        } else {
                            return false;
                        }
                    case DJ:
                        return true;
                    default:
                        return false;
                }
            }
        }));
        Styles.alignHeaderLeft(descriptionColumn);

        // Turning sorting off keeps the items list in the comparator order that the binary
        // searches in insertItem and removeItem depend on.
        for (TableColumn<Announcement, ?> column : announcementsTable.getColumns()) {
            column.setSortable(false);
        }
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    /**
     * Both insertItem and removeItem apply this filter, so a subclass that overrides it changes
     * both paths the same way.
     */
    protected boolean isShowAnnouncement(Announcement announcement) {
        return announcement.isCompanyAnnouncement();
    }

    private void insertItem(Announcement announcement) {
        if (isShowAnnouncement(announcement)) {
            ObservableList<Announcement> announcements = announcementsTable.getItems();
            // keeps the list sorted; items already present are not added again
            int pos = Collections.binarySearch(announcements, announcement, Announcement.DATE_DESC_LIVE_COMPARATOR);
            if (pos < 0) {
                // For a missing item, binarySearch returns -(insertion point) - 1, so pos -3
                // inserts at index 2.
                announcements.add(-pos - 1, announcement);
            }
        }
    }

    private void removeItem(Announcement announcement) {
        if (isShowAnnouncement(announcement)) {
            ObservableList<Announcement> announcements = announcementsTable.getItems();
            // This finds any entry that compares equal under the comparator, which need not be the
            // object passed in; removeItem(Article) relies on this, since it searches with a fresh
            // wrapper.
            int pos = Collections.binarySearch(announcements, announcement, Announcement.DATE_DESC_LIVE_COMPARATOR);
            if (pos >= 0 && pos < announcements.size()) {
                announcements.remove(pos);
            }
        }
    }

    /**
     * Each sub-change is handled removals first, then additions, so a set that replaces an element
     * drops the old row before the new one is inserted.
     */
    private final ListChangeListener<Announcement> marketAnnouncementsListener = new ListChangeListener<Announcement>() {
        @Override
        public void onChanged(Change<? extends Announcement> change) {
            while (change.next()) {
                if (change.wasRemoved()) {
                    for (Announcement announcement : change.getRemoved()) {
                        removeItem(announcement);
                    }
                }
                if (change.wasAdded()) {
                    for (Announcement announcement : change.getAddedSubList()) {
                        insertItem(announcement);
                    }
                }
            }
        }
    };

    /**
     * Field initializers run in textual order, so this wrapper must follow its delegate. The
     * strong field keeps the delegate alive as long as the widget, while the feed list holds only
     * the weak wrapper.
     */
    private final WeakListChangeListener<Announcement> weakMarketAnnouncementsListener = new WeakListChangeListener<Announcement>(marketAnnouncementsListener);

    /**
     * Maps both a null DTDate and one flagged as null to a null Date; otherwise it builds a Date
     * from the epoch milliseconds.
     */
    public static Date decodeDate(DTDate date) {
        if (date != null && !date.getIsNull()) {
            return new Date(date.getMillis());
        } else {
            return null;
        }
    }

    private void insertItem(Article article) {
        // A new wrapper is made on each call, so later removal depends on comparator equality
        // rather than on object identity.
        insertItem(new Announcement.ArticleWrapper(article));
    }

    private void removeItem(Article article) {
        removeItem(new Announcement.ArticleWrapper(article));
    }

    private final MapChangeListener<ArticleKey, Article> dowJonesListener = new MapChangeListener<ArticleKey, Article>() {
        @Override
        public void onChanged(Change<? extends ArticleKey, ? extends Article> change) {
            // A replaced value reports both an addition and a removal, and the remove runs before
            // the insert, as the old and new values of one key compare equal.
            if (change.wasRemoved()) {
                removeItem(change.getValueRemoved());
            }
            if (change.wasAdded()) {
                insertItem(change.getValueAdded());
            }
        }
    };

    /**
     * Same pattern as the list listener: it is declared after dowJonesListener, which the strong
     * field keeps alive while the article map holds only this weak wrapper.
     */
    private final WeakMapChangeListener<ArticleKey, Article> weakDowJonesListener = new WeakMapChangeListener<ArticleKey, Article>(dowJonesListener);
}
