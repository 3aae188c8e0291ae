/*
 * Registers the day book presenter as the record-of-advice history widget, which reports that it
 * has no search.
 */
package au.com.bravitro.trademax.client.widget.daybook;

import au.com.bravitro.trademax.client.widget.AbstractFXPresenterWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

public class DayBookEntriesWidget extends AbstractFXPresenterWidget<DayBookEntriesPresenter> {

	@Inject
	public DayBookEntriesWidget(DayBookEntriesPresenter presenter) {
		super(WidgetType.WIDGET_RECORD_OF_ADVICE_HISTORY, presenter);
	}

	/**
	 * Always false, unconditionally.
	 */
	@Override
	public boolean hasSearch() {
		return false;
	}
}
