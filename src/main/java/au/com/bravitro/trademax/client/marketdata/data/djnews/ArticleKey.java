/*
 * Identifies a news article by product, document date and sequence, read from a pushed key.
 * Instances are immutable. Equality and hashing use all three fields, and ordering compares the
 * document date as text, then the sequence, then the product.
 */
package au.com.bravitro.trademax.client.marketdata.data.djnews;

import com.dionglobal.trademax.mdp.protocol.MDPDowJonesArticleKey;

public class ArticleKey implements Comparable<ArticleKey> {

    private final long sequence;

    private final String docDate;

    private final String product;

    public static ArticleKey createFromPush(MDPDowJonesArticleKey pushKey) {
        return new ArticleKey(pushKey.getProduct(), pushKey.getDocumentDate(), pushKey.getSequence());
    }

    private ArticleKey(String product, String docDate, long sequence) {
        this.product = product;
        this.docDate = docDate;
        this.sequence = sequence;
    }

    public String getDocDate() {
        return docDate;
    }

    public String getProduct() {
        return product;
    }

    public long getSequence() {
        return sequence;
    }

    /**
     * Document dates are compared as strings, so this order follows time only while every date
     * uses one fixed-width layout with the most significant part first.
     */
    @Override
    public int compareTo(ArticleKey that) {
        if (this == that) {
            return 0;
        }
        int comp = docDate.compareTo(that.docDate);
        if (comp != 0) {
            return comp;
        }

        comp = Long.compare(sequence, that.sequence);
        if (comp != 0) {
            return comp;
        }

        return product.compareTo(that.product);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ArticleKey newsKey = (ArticleKey) o;

        if (sequence != newsKey.sequence)
            return false;
        if (docDate != null ? !docDate.equals(newsKey.docDate) : newsKey.docDate != null)
            return false;
        if (product != null ? !product.equals(newsKey.product) : newsKey.product != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit sequence into 32 bits by XOR of its high and low halves, then mixes in
        // the two strings with multiplier 31, counting a null string as zero.
        int result = (int) (sequence ^ (sequence >>> 32));
        result = 31 * result + (docDate != null ? docDate.hashCode() : 0);
        result = 31 * result + (product != null ? product.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ArticleKey{");
        sb.append("docDate='").append(docDate).append('\'');
        sb.append(", sequence=").append(sequence);
        sb.append(", product='").append(product).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
