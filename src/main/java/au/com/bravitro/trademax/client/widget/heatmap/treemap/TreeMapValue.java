package au.com.bravitro.trademax.client.widget.heatmap.treemap;

/**
 * Interface of custom values added to a tree-map
 */
public interface TreeMapValue {
    /**
     * Returns the weight for the associated node.
     *
     * @return weight of the node.
     */
    double getWeight();

    /**
     * Returns the value associated with the node.
     *
     * @return value of the node.
     */
    double getValue();

    /**
     * Returns the label for the node.
     *
     * @return label of the node.
     */
    String getLabel();

    /**
     * Returns whether a news indicator is shown for the node.
     *
     * @return true if news is available.
     */
    boolean hasNews();
}
