/*
 * Groups a live list of derivative entries into rows keyed by expiry date and strike price, each
 * row holding at most one put and one call, and publishes those rows as an observable list kept in
 * key order. A listener on the source list mirrors each removal and addition into the rows, using
 * a hash index to find a row by key and ListUtils helpers with the row comparator to place or drop
 * rows in the ordered list. The constructor attaches the listener and then seeds rows from the
 * entries already present; destroy detaches it and empties both rows and index. Entries whose
 * instrument is null are ignored.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;

import com.dionglobal.trademax.common.util.ListUtils;
import com.dionglobal.trademax.mdp.protocol.DTOptionType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class OptionsChain {

    /**
     * Source list supplied by the caller; this class only listens to it and never modifies it.
     */
    private final ObservableList<DerivativeData> derivativeDatas;
    /**
     * Rows in ascending expiry-then-strike order; the initial capacity is half the source size
     * because one row can pair a put with a call.
     */
    private final ObservableList<Data> datas;

    public static class Data implements Comparable<Data> {

        /**
         * Delegates to the natural ordering so the same order drives the ListUtils helpers and the
         * bulk sort.
         */
        public static Comparator<Data> COMPARATOR = new Comparator<Data>() {
            @Override
            public int compare(Data o1, Data o2) {
                return o1.compareTo(o2);
            }
        };

        private final ExpiryDateAndStrike expiryDateAndStrike;

        /**
         * A later entry of the same key and option type overwrites the earlier one, and setting
         * either side fires no change on the row list.
         */
        private DerivativeData put;
        private DerivativeData call;

        public Data(ExpiryDateAndStrike expiryDateAndStrike) {
            this.expiryDateAndStrike = expiryDateAndStrike;
        }

        public DerivativeData getCall() {
            return call;
        }

        public void setCall(DerivativeData call) {
            this.call = call;
        }

        public DerivativeData getPut() {
            return put;
        }

        public void setPut(DerivativeData put) {
            this.put = put;
        }

        /**
         * Put is checked first and only one side is cleared; an entry matching neither side leaves
         * the row unchanged.
         */
        public void remove(DerivativeData instrumentPriceData) {
            if (put != null && put.equals(instrumentPriceData)) {
                put = null;
            } else if (call != null && call.equals(instrumentPriceData)) {
                call = null;
            }
        }

        public Date getExpiryDate() {
            return expiryDateAndStrike.getExpiryDate();
        }

        public BigDecimal getStrikePrice() {
            return expiryDateAndStrike.getStrikePrice();
        }

        public boolean isEmpty() {
            if (put == null && call == null)
                return true;
            return false;
        }

        /**
         * Equality and hash depend only on the key, so a row matches its index entry whatever its
         * put and call hold.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Data data = (Data) o;

            return expiryDateAndStrike.equals(data.expiryDateAndStrike);

        }

        @Override
        public int hashCode() {
            return expiryDateAndStrike.hashCode();
        }

        @Override
        public int compareTo(Data that) {
            if (this == that)
                return 0;

            return this.expiryDateAndStrike.compareTo(that.expiryDateAndStrike);
        }
    }

    /**
     * Map key and sort key built from an instrument's expiry date and strike price; either may be
     * null for equals and hashCode.
     */
    private static class ExpiryDateAndStrike implements Comparable<ExpiryDateAndStrike> {
        private final Date expiryDate;
        private final BigDecimal strikePrice;

        private ExpiryDateAndStrike(Date expiryDate, BigDecimal strikePrice) {
            this.expiryDate = expiryDate;
            this.strikePrice = strikePrice;
        }

        private Date getExpiryDate() {
            return expiryDate;
        }

        private BigDecimal getStrikePrice() {
            return strikePrice;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ExpiryDateAndStrike that = (ExpiryDateAndStrike) o;

            if (expiryDate != null ? !expiryDate.equals(that.expiryDate) : that.expiryDate != null)
                return false;
            if (strikePrice != null ? !strikePrice.equals(that.strikePrice) : that.strikePrice != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination, with 0 standing in for a null field, consistent
            // with equals.
            int result = expiryDate != null ? expiryDate.hashCode() : 0;
            result = 31 * result + (strikePrice != null ? strikePrice.hashCode() : 0);
            return result;
        }

        @Override
        public int compareTo(ExpiryDateAndStrike that) {
            if (this == that)
                return 0;

            // A missing expiry sorts before any expiry; strikes of equal value are then ordered by
            // scale.
            if (this.expiryDate != null && that.expiryDate != null) {
                int comp = this.expiryDate.compareTo(that.expiryDate);
                if (comp != 0)
                    return comp;
            } else if (this.expiryDate != that.expiryDate) {
                return this.expiryDate == null ? -1 : 1;
            }

            // BigDecimal compareTo ignores scale, so strikes 1.5 and 1.50 compare equal here and
            // then fall to the scale check, putting 1.5 (scale 1) before 1.50 (scale 2); this
            // keeps the order consistent with equals, which treats those two as different keys.
            int comp = this.strikePrice.compareTo(that.strikePrice);
            if (comp != 0)
                return comp;
            return Integer.compare(this.strikePrice.scale(), that.strikePrice.scale());
        }
    }

    /**
     * Finds the row for a key without searching the list; each key in it maps to a row that is
     * also in the row list.
     */
    private final Map<ExpiryDateAndStrike, Data> index = new HashMap<>();

    private final ListChangeListener<DerivativeData> listChangeListener = new ListChangeListener<DerivativeData>() {

        @Override
        public void onChanged(Change<? extends DerivativeData> change) {
            // Within each change, removals are handled before additions, so a replacement first
            // frees the old entry's slot and then fills it with the new one.
            while (change.next()) {
                if (change.wasRemoved()) {
                    // Once the source is empty every row must go, so both structures are cleared
                    // at once instead of entry by entry.
                    if (change.getList().isEmpty()) {
                        clearDerivativeDatas();
                    } else {
                        for (DerivativeData instrumentPriceData : change.getRemoved()) {
                            removeDerivativeData(instrumentPriceData);
                        }
                    }
                }

                if (change.wasAdded()) {
                    // With no rows yet, the added entries are built and sorted in bulk and
                    // published through one setAll instead of one insert per row.
                    if (datas.isEmpty()) {
                        setDerivativeDatas(change.getAddedSubList());
                    } else {
                        for (DerivativeData instrumentPriceData : change.getAddedSubList()) {
                            addDerivativeData(instrumentPriceData);
                        }
                    }
                }
            }
        }
    };

    public OptionsChain(ObservableList<DerivativeData> derivativeDatas) {
        this.derivativeDatas = derivativeDatas;
        this.datas = FXCollections.observableList(new ArrayList<Data>(derivativeDatas.size() / 2));

        // The listener is attached before the seeding loop, and the loop adds each existing entry
        // so its row lands in sorted position.
        derivativeDatas.addListener(this.listChangeListener);

        for (DerivativeData instrumentPriceData : derivativeDatas) {
            addDerivativeData(instrumentPriceData);
        }
    }

    /**
     * Call when the chain is discarded so the source list no longer holds a reference to this
     * listener.
     */
    public void destroy() {
        derivativeDatas.removeListener(listChangeListener);
        datas.clear();
        index.clear();
    }

    private void removeDerivativeData(DerivativeData derivativeData) {
        Instrument instrument = derivativeData.getInstrument();
        if (instrument != null) {
            // The key is rebuilt from the instrument's current expiry and strike to find the row
            // made when the entry was added.
            ExpiryDateAndStrike expiryDateAndStrike = new ExpiryDateAndStrike(instrument.getExpiryDate(), instrument.getStrikePrice());

            Data data = index.get(expiryDateAndStrike);
            if (data != null) {
                data.remove(derivativeData);

                // A row leaves the list and the index only when both its put and call are gone.
                if (data.isEmpty()) {
                    ListUtils.binarySearchRemove(data, datas, Data.COMPARATOR);
                    index.remove(expiryDateAndStrike);
                }
            }
        }
    }

    private void addDerivativeData(DerivativeData derivativeData) {
        Instrument instrument = derivativeData.getInstrument();
        if (instrument != null) {
            ExpiryDateAndStrike expiryDateAndStrike = new ExpiryDateAndStrike(instrument.getExpiryDate(), instrument.getStrikePrice());

            Data data = index.get(expiryDateAndStrike);
            if (data == null) {
                data = new Data(expiryDateAndStrike);
                index.put(expiryDateAndStrike, data);

                // A new key gets its row inserted once, at its sorted place; later entries for the
                // same key reuse it.
                ListUtils.binarySearchAdd(data, datas, Data.COMPARATOR);
            }

            // An option type other than put or call still creates the row but fills neither side.
            if (instrument.getOptionType() == DTOptionType.PUT) {
                data.setPut(derivativeData);
            } else if (instrument.getOptionType() == DTOptionType.CALL) {
                data.setCall(derivativeData);
            }
        }
    }

    private void setDerivativeDatas(List<? extends DerivativeData> instrumentPriceDatas) {
        // Rows are gathered in arrival order and sorted once below, rather than kept ordered on
        // each insert.
        List<Data> datas = new ArrayList<>(instrumentPriceDatas.size());

        // The index is rebuilt from scratch so it holds exactly the keys of the rows about to be
        // published.
        index.clear();

        for (DerivativeData derivativeData : instrumentPriceDatas) {
            Instrument instrument = derivativeData.getInstrument();
            if (instrument != null) {
                ExpiryDateAndStrike expiryDateAndStrike = new ExpiryDateAndStrike(instrument.getExpiryDate(), instrument.getStrikePrice());

                Data data = index.get(expiryDateAndStrike);
                if (data == null) {
                    data = new Data(expiryDateAndStrike);
                    index.put(expiryDateAndStrike, data);

                    datas.add(data);
                }

                if (instrument.getOptionType() == DTOptionType.PUT) {
                    data.setPut(derivativeData);
                } else if (instrument.getOptionType() == DTOptionType.CALL) {
                    data.setCall(derivativeData);
                }
            }
        }

        Collections.sort(datas, Data.COMPARATOR);
        // setAll replaces the row list contents in a single change notification.
        this.datas.setAll(datas);
    }

    private void clearDerivativeDatas() {
        datas.clear();
        index.clear();
    }

    /**
     * Returns the live list, so observers see rows appear and vanish but are not told when a row's
     * put or call changes.
     */
    public ObservableList<Data> getDatas() {
        return datas;
    }
}
