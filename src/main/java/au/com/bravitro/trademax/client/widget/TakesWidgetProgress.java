/*
 * Implemented by parts that accept a WidgetProgress to report through.
 */
package au.com.bravitro.trademax.client.widget;

public interface TakesWidgetProgress {
    public void setWidgetProgress(WidgetProgress progress);
}
