/*
 * Shows or hides a widget's progress indicator, and accepts another WidgetProgress as a delegate.
 */
package au.com.bravitro.trademax.client.widget;

public interface WidgetProgress
{
	void showProgress();

	void hideProgress();

	void setProgressDelegate(WidgetProgress delegate);
}
