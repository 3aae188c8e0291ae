package au.com.bravitro.trademax.client.marketdata.data.djnews;

import au.com.bravitro.trademax.client.jfx.observable.LiteStringObservable;
import au.com.bravitro.trademax.client.jfx.property.LiteListProperty;
import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;
import au.com.bravitro.trademax.client.jfx.property.LiteStringProperty;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;

import com.dionglobal.trademax.mdp.protocol.MDPDowJonesArticle;
import com.dionglobal.trademax.mdp.protocol.MDPDowJonesCopyright;
import com.dionglobal.trademax.mdp.protocol.MDPDowJonesHeadline;
import com.dionglobal.trademax.mdp.protocol.MDPDowJonesMetadata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ObservableListValue;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.FXCollections;

public class Article implements Comparable<Article> {

    /**
     * Parses display dates laid out as yyyyMMdd'T'HHmm'Z' and reads them as GMT. SimpleDateFormat
     * keeps parse state and is not thread-safe, so this single shared instance must not be used by
     * several threads at once.
     */
    private static final SimpleDateFormat UI_THREAD_DATE_FORMAT;

    static {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmm'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        UI_THREAD_DATE_FORMAT = dateFormat;
    }

    private final ArticleKey articleKey;

    private final LiteStringObservable text = new LiteStringObservable();

    private final LiteStringObservable holder = new LiteStringObservable();

    private final LiteStringObservable year = new LiteStringObservable();

    private class CompiledCopyrightBinding extends StringBinding {

        private CompiledCopyrightBinding() {
            bind(year, holder);
        }

        @Override
        protected String computeValue() {
            String yearText = year.getValue();
            String holderText = holder.getValue();
            if (yearText == null && holderText == null) {
                return "";
            }

            StringBuilder compiledCopyright = new StringBuilder("Copyright (c) ");
            if (yearText != null && yearText.trim().length() > 0) {
                compiledCopyright.append(yearText).append(' ');
            }
            if (holderText != null && holderText.trim().length() > 0) {
                compiledCopyright.append(holderText);
            }
            return compiledCopyright.toString();
        }
    }

    private final LiteStringProperty compiledCopyright = new LiteStringProperty();

    private final LiteStringObservable prefix = new LiteStringObservable();

    private final LiteStringObservable brandDisplay = new LiteStringObservable();

    private final LiteStringObservable headline = new LiteStringObservable();

    /**
     * Joins prefix, brand and headline. The prefix is appended with no separator, the brand is
     * followed by a space, and a blank prefix or brand is skipped. With the prefix "UPDATE: ", the
     * brand "X" and the headline "Shares rise", the result is "UPDATE: X Shares rise".
     */
    private class CompiledHeadlineBinding extends StringBinding {

        private CompiledHeadlineBinding() {
            bind(prefix, brandDisplay, headline);
        }

        @Override
        protected String computeValue() {
            String prefixText = prefix.getValue();
            String brandDisplayText = brandDisplay.getValue();
            String headlineText = headline.getValue();

            StringBuilder compiledHeadline = new StringBuilder();
            if (prefixText != null && prefixText.trim().length() > 0) {
                compiledHeadline.append(prefixText);
            }
            if (brandDisplayText != null && brandDisplayText.trim().length() > 0) {
                compiledHeadline.append(brandDisplayText).append(' ');
            }
            compiledHeadline.append(headlineText);
            return compiledHeadline.toString();
        }
    }

    private final LiteStringProperty compiledHeadline = new LiteStringProperty();

    private final LiteStringObservable displayDate = new LiteStringObservable();

    /**
     * Any failure to parse, including a null display date, yields null instead of an exception.
     * The announcement comparators then place such articles after the dated ones.
     */
    private class ParsedDisplayDateBinding extends ObjectBinding<Date> {

        private ParsedDisplayDateBinding() {
            bind(displayDate);
        }

        @Override
        protected Date computeValue() {
            try {
                return UI_THREAD_DATE_FORMAT.parse(displayDate.getValue());
            } catch (Exception e) {
                return null;
            }
        }
    }

    private final LiteObjectProperty<Date> parsedDisplayDate = new LiteObjectProperty<>();

    private final ListProperty<String> companyCodes = new LiteListProperty<>(FXCollections.<String> observableArrayList());

    /**
     * Listens for invalidation on the code list, so adding, removing or replacing codes marks the
     * joined string stale. Codes are joined with a comma and a space, so A.AU and B.NZ give "A.AU,
     * B.NZ". A null or empty list gives an empty string.
     */
    private class CompiledCodesBinding extends StringBinding {

        private CompiledCodesBinding() {
            companyCodes.addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable observable) {
                    invalidate();
                }
            });
        }

        @Override
        protected String computeValue() {
            List<String> codes = companyCodes.getValue();
            if (codes == null || codes.isEmpty()) {
                return "";
            }

            StringBuilder compiledCodes = new StringBuilder();
            for (String code : codes) {
                if (compiledCodes.length() > 0) {
                    compiledCodes.append(", ");
                }
                compiledCodes.append(code);
            }
            return compiledCodes.toString();
        }
    }

    private final LiteStringProperty compiledCodes = new LiteStringProperty();

    /**
     * Holds the instrument ids from the push's company data, kept apart from the code strings. The
     * getter returns this set itself, which is emptied and refilled on every article push.
     */
    private final Set<InstrumentId> companyCodeInstrumentIds = new HashSet<>();

    /**
     * The only way to create an Article, because the constructor is private; it builds the
     * instance and fills it from the first push in one step.
     */
    public static Article createFromPush(ArticleKey articleKey, MDPDowJonesArticle pushArticle) {
        Article article = new Article(articleKey);
        article.updateFromPush(pushArticle);
        return article;
    }

    /**
     * Each derived property is bound once, for the article's lifetime, to a binding over this
     * instance's raw fields. Those fields are already set by their initialisers when this runs.
     */
    private Article(ArticleKey articleKey) {
        this.articleKey = articleKey;

        compiledHeadline.bind(new CompiledHeadlineBinding());
        compiledCodes.bind(new CompiledCodesBinding());
        compiledCopyright.bind(new CompiledCopyrightBinding());
        parsedDisplayDate.bind(new ParsedDisplayDateBinding());
    }

    /**
     * Each absent section clears its fields, so a push replaces earlier content instead of merging
     * with it. Without metadata the code list is emptied.
     */
    public void updateFromPush(MDPDowJonesArticle pushArticle) {
        if (pushArticle.hasMetadata()) {
            updateFromPush(pushArticle.getMetadata());
        } else {
            displayDate.setValue(null);
            companyCodes.clear();
        }

        if (pushArticle.hasHeadline()) {
            updateFromPush(pushArticle.getHeadline());
        } else {
            prefix.setValue(null);
            brandDisplay.setValue(null);
            headline.setValue(null);
        }

        if (pushArticle.hasCopyright()) {
            updateFromPush(pushArticle.getCopyright());
        } else {
            holder.setValue(null);
            year.setValue(null);
        }

        if (pushArticle.hasText()) {
            text.setValue(pushArticle.getText());
        } else {
            text.setValue(null);
        }

        // The set is rebuilt from scratch on every push, so ids missing from the latest push are
        // dropped and repeated ids collapse into one entry.
        companyCodeInstrumentIds.clear();
        for (Integer instrumentId : pushArticle.getCompanyDataInstrumentIdList()) {
            companyCodeInstrumentIds.add(InstrumentId.forId(instrumentId));
        }
    }

    public void updateFromPush(MDPDowJonesCopyright pushCopyright) {
        if (pushCopyright.hasHolder()) {
            holder.setValue(pushCopyright.getHolder());
        } else {
            holder.setValue(null);
        }

        if (pushCopyright.hasYear()) {
            year.setValue(pushCopyright.getYear());
        } else {
            year.setValue(null);
        }

    }

    public void updateFromPush(MDPDowJonesHeadline pushHeadline) {
        if (pushHeadline.hasPrefix()) {
            prefix.setValue(pushHeadline.getPrefix());
        } else {
            prefix.setValue(null);
        }

        if (pushHeadline.hasBrandDisplay()) {
            brandDisplay.setValue(pushHeadline.getBrandDisplay());
        } else {
            brandDisplay.setValue(null);
        }

        if (pushHeadline.hasHeadline()) {
            headline.setValue(pushHeadline.getHeadline());
        } else {
            headline.setValue(null);
        }
    }

    /**
     * The display date is cleared when absent. setAll replaces the whole code list, so codes never
     * accumulate across pushes.
     */
    public void updateFromPush(MDPDowJonesMetadata pushMetadata) {
        if (pushMetadata.hasDisplayDate()) {
            displayDate.setValue(pushMetadata.getDisplayDate());
        } else {
            displayDate.setValue(null);
        }
        companyCodes.setAll(pushMetadata.getCompanyCodesList());
    }

    public Set<InstrumentId> getCompanyCodeInstrumentIds() {
        return companyCodeInstrumentIds;
    }

    public ObservableListValue<String> companyCodesProperty() {
        return companyCodes;
    }

    public ReadOnlyProperty<Date> parsedDisplayDateProperty() {
        return parsedDisplayDate;
    }

    public ReadOnlyProperty<String> compiledHeadlineProperty() {
        return compiledHeadline;
    }

    public ObservableStringValue compiledCodesProperty() {
        return compiledCodes;
    }

    public ObservableStringValue compiledCopyrightProperty() {
        return compiledCopyright;
    }

    public ObservableStringValue textProperty() {
        return text;
    }

    /**
     * Negates the key order so that newer keys, compared by document date and then by sequence,
     * sort first. Announcement's comparators rely on this for pairs of wrapped articles.
     */
    @Override
    public int compareTo(Article that) {
        if (this == that) {
            return 0;
        }
        return -1 * articleKey.compareTo(that.articleKey);
    }

    /**
     * Two articles are equal when their keys are equal, whatever their pushed content. This agrees
     * with hashCode and with compareTo returning zero.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Article article = (Article) o;

        return articleKey.equals(article.articleKey);
    }

    @Override
    public int hashCode() {
        return articleKey.hashCode();
    }
}
