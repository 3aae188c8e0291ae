/*
 * Wraps the record-of-advice history presenter as a widget of the ROA history widget type, and
 * reports that this widget has no search of its own through `hasSearch`.
 */
package au.com.bravitro.trademax.client.widget.roahistory;

import au.com.bravitro.trademax.client.widget.AbstractFXPresenterWidget2;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

public class RoaHistoryWidget extends AbstractFXPresenterWidget2<RoaHistoryPresenter> {

        @Inject
        public RoaHistoryWidget(RoaHistoryPresenter roaHistoryPresenter) {
                super(WidgetType.WIDGET_ROA_HISTORY, roaHistoryPresenter);
        }

        @Override
        public boolean hasSearch() {
                return false;
        }

}
