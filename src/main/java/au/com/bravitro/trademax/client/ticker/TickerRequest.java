/*
 * Base for anything the ticker can show: subclasses build the node and receive callbacks when it
 * finishes scrolling or is rejected.
 */
package au.com.bravitro.trademax.client.ticker;

import javafx.scene.Node;

public abstract class TickerRequest implements Comparable<TickerRequest>{
    public static enum Priority {URGENT, HIGH, NORMAL};
    private Priority priority = Priority.NORMAL;

    protected double getMaxHeight() {
        return 32;
    }

    public TickerRequest(final Priority priority) {
        this.priority = priority;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public boolean isPriceRequest() {
        return false;
    }

    public abstract Node getNode();
    public abstract void done();

    /**
     * Compares by enum order, so a priority queue returns URGENT, then HIGH, then NORMAL.
     */
    @Override
    public int compareTo(TickerRequest o) {
        return getPriority().compareTo(o.getPriority());
    }

    protected void requestRejected() {};
}
