/*
 * Defines the read side of a market announcement and adapts news articles both to it and to the
 * search proxy type. Two comparators give a newest-first order: live announcements by broadcast
 * date and search results by event timestamp. When both sides wrap articles, they defer to the
 * Article ordering instead. ArticleWrapper fills the Announcement methods from an Article's
 * derived properties and matches instruments against the article's company codes.
 * ArticleWrapperForProxy exposes the same article through AnnouncementProxy and returns null for
 * the values an article does not carry.
 */
package au.com.bravitro.trademax.client.marketdata.data.announcement;

import au.com.bravitro.trademax.client.domain.ris.AnnouncementProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.MarketAnnouncement;
import au.com.bravitro.trademax.client.marketdata.data.djnews.Article;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

public interface Announcement {

    /**
     * Sorts newest first and puts undated announcements after all dated ones. Two wrapped articles
     * skip the date and use Article.compareTo, which orders by article key rather than by display
     * date. Equal or missing dates on both sides fall back to identity hash codes, so distinct
     * objects usually get a non-zero result and are not merged by sorted collections.
     */
    public static final Comparator<Announcement> DATE_DESC_LIVE_COMPARATOR = new Comparator<Announcement>() {
        @Override
        public int compare(Announcement o1, Announcement o2) {
            if (o1 == o2) {
                return 0;
            } else if (o1 instanceof ArticleWrapper && o2 instanceof ArticleWrapper) {
                Article a1 = ((ArticleWrapper) o1).getArticle();
                Article a2 = ((ArticleWrapper) o2).getArticle();
                return a1.compareTo(a2);
            } else {
                Date d1 = o1.getBroadcastDate();
                Date d2 = o2.getBroadcastDate();
                if (d1 == null && d2 == null) {
                    return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
                } else if (d2 == null) {
                    return -1;
                } else if (d1 == null) {
                    return 1;
                } else {
                    // Negating reverses the natural date order: for d1 at 10:00 and d2 at 09:00,
                    // compareTo gives 1, which is negated to -1, so o1 sorts first.
                    int comp = -1 * d1.compareTo(d2);
                    if (comp != 0) {
                        return comp;
                    } else {
                        return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
                    }
                }
            }
        }
    };

    /**
     * Uses the same ordering as the live comparator but reads the proxy's event timestamp
     * property, so each proxy must return a non-null property object even when its value is null.
     */
    public static final Comparator<AnnouncementProxy> DATE_DESC_SEARCH_COMPARATOR = new Comparator<AnnouncementProxy>() {
        @Override
        public int compare(AnnouncementProxy o1, AnnouncementProxy o2) {
            if (o1 == o2) {
                return 0;
            } else if (o1 instanceof ArticleWrapperForProxy && o2 instanceof ArticleWrapperForProxy) {
                Article a1 = ((ArticleWrapperForProxy) o1).getArticle();
                Article a2 = ((ArticleWrapperForProxy) o2).getArticle();
                return a1.compareTo(a2);
            } else {
                Date d1 = o1.eventTimestampProperty().getValue();
                Date d2 = o2.eventTimestampProperty().getValue();
                if (d1 == null && d2 == null) {
                    return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
                } else if (d2 == null) {
                    return -1;
                } else if (d1 == null) {
                    return 1;
                } else {
                    int comp = -1 * d1.compareTo(d2);
                    if (comp != 0) {
                        return comp;
                    } else {
                        return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
                    }
                }
            }
        }
    };

    boolean isCompanyAnnouncement();

    Date getBroadcastDate();

    String getDestinationLevelDescription();

    Boolean isSensitive();

    List<String> getTextLines();

    String getMessageHeader();

    MarketAnnouncement.MarketAnnouncementVendor getVendor();

    boolean isApplicableToInstrumentId(Instrument instrument);

    /**
     * Presents an Article as a company announcement. Every getter reads the wrapped article's
     * current derived values, so the wrapper reflects later pushes to the same article without
     * being rebuilt.
     */
    class ArticleWrapper implements Announcement {

        /**
         * Holds the suffixes joined to a security code with a dot to form the company codes
         * carried by articles. An exchange that is not listed here has no entry, so get returns
         * null for it.
         */
        private static final Map<Exchange, String> EXCHANGE_TO_REUTERS_CODE = new HashMap<>();

        static {
            EXCHANGE_TO_REUTERS_CODE.put(Exchange.ASX, "AU");
            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XNZE, "NZ");

            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XNYS, "N");
            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XNAS, "O");
            EXCHANGE_TO_REUTERS_CODE.put(Exchange.ARCX, "P");

            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XSHE, "SZ");
            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XSHG, "SH");

            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XLON, "LN");

            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XTKS, "TO");
            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XTSE, "T");
            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XSES, "SG");
            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XHKG, "HK");

            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XETR, "XE");

            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XPAR, "FR");

            EXCHANGE_TO_REUTERS_CODE.put(Exchange.XASE, "A");
        }

        private final Article article;

        public ArticleWrapper(Article article) {
            this.article = article;
        }

        @Override
        public Date getBroadcastDate() {
            return article.parsedDisplayDateProperty().getValue();
        }

        @Override
        public boolean isCompanyAnnouncement() {
            return true;
        }

        @Override
        public String getDestinationLevelDescription() {
            return article.compiledCodesProperty().getValue();
        }

        /**
         * Articles carry no sensitivity flag and no separate text lines, so this method and
         * getTextLines return null, and callers must allow for that.
         */
        @Override
        public Boolean isSensitive() {
            return null;
        }

        @Override
        public List<String> getTextLines() {
            return null;
        }

        @Override
        public String getMessageHeader() {
            return article.compiledHeadlineProperty().getValue();
        }

        @Override
        public MarketAnnouncement.MarketAnnouncementVendor getVendor() {
            return MarketAnnouncement.MarketAnnouncementVendor.DJ;
        }

        @Override
        public boolean isApplicableToInstrumentId(Instrument instrument) {
            if (instrument != null) {
                String securityCode = instrument.getSecurityCode();
                // For security code ABC on Exchange.ASX this builds ABC.AU and looks for it in the
                // article's code list. A null security code or an unmapped exchange is written as
                // the text null, by String.valueOf and by StringBuilder.append respectively.
                String dowJonesCode = new StringBuilder(String.valueOf(securityCode)).append(".").append(EXCHANGE_TO_REUTERS_CODE.get(instrument.getExchange())).toString();
                return article.companyCodesProperty().get().contains(dowJonesCode);
            } else {
                return false;
            }
        }

        public Article getArticle() {
            return article;
        }
    }

    /**
     * Exposes an Article through AnnouncementProxy for search results. Only the headline and the
     * parsed display date are backed by the article; the id, page count, sensitivity and source
     * methods return null references.
     */
    class ArticleWrapperForProxy implements AnnouncementProxy {

        private final Article article;

        public ArticleWrapperForProxy(Article article) {
            this.article = article;
        }

        public Article getArticle() {
            return article;
        }

        @Override
        public ReadOnlyProperty<String> descriptionProperty() {
            return article.compiledHeadlineProperty();
        }

        @Override
        public ReadOnlyProperty<Integer> eventIdProperty() {
            return null;
        }

        @Override
        public ReadOnlyProperty<Date> eventTimestampProperty() {
            return article.parsedDisplayDateProperty();
        }

        public ReadOnlyProperty<Integer> numberOfPagesProperty() {
            return null;
        }

        @Override
        public ReadOnlyProperty<Boolean> sensitiveProperty() {
            return null;
        }

        /**
         * A single shared property holding null, returned as every wrapped article's document URL,
         * so callers get a property object whose value is null rather than a null reference.
         */
        private static final SimpleObjectProperty<String> nullValueProperty = new SimpleObjectProperty<String>(null);

        @Override
        public ReadOnlyProperty<String> documentUrlProperty() {
            return nullValueProperty;
        }

        @Override
        public ReadOnlyProperty<String> sourceProperty() {
            return null;
        }
    }
}
