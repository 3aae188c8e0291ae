/*
 * Contract for one tab of the company details widget: the host sets the progress reporter, calls
 * start with the selection properties when the tab is shown and onStop when it leaves, and shows
 * asNode as the tab content.
 */
package au.com.bravitro.trademax.client.widget.companydetails;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.widget.WidgetProgress;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.Node;

public interface SubWidget {

	void start(ReadOnlyStringProperty selectedSecurityCodeProperty, ReadOnlyObjectProperty<InstrumentId> instrumentIdProperty);
	
	void onStop();

	void setWidgetProgress(WidgetProgress widgetProgress);
    
	WidgetProgress getWidgetProgress();
	
	Node asNode();
}
