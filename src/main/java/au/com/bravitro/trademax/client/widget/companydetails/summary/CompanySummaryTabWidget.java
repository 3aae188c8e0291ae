/*
 * Combines four company-detail sub-widgets into one tab. The constructor puts each sub-widget's
 * node into its own anchor pane and pins it to all four edges, then records the sub-widgets in a
 * list. start, onStop and setWidgetProgress each call the base class first, then forward the same
 * call to every sub-widget in that list's order.
 */
package au.com.bravitro.trademax.client.widget.companydetails.summary;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.widget.WidgetProgress;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;
import au.com.bravitro.trademax.client.widget.companydetails.SubWidget;
import au.com.bravitro.trademax.client.widget.companydetails.companydescription.CompanyDescriptionTabWidget;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Collection;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

public class CompanySummaryTabWidget extends AbstractSubWidget {

	/**
	 * Fixed-size list built by Arrays.asList in the constructor; its order is the order in which
	 * lifecycle calls reach the sub-widgets.
	 */
	private final Collection<SubWidget> subWidgets;
	@FXML
	AnchorPane companyDataPane;
	@FXML
	AnchorPane managementPane;
	@FXML
	AnchorPane keyFiguresPane;
	@FXML
	AnchorPane companyDescriptionPane;

	@Inject
	public CompanySummaryTabWidget(CompanyDataSubWidget companyDataSubWidget, ManagementSubWidget managementSubWidget,
			KeyFiguresSubWidget keyFiguresSubWidget, CompanyDescriptionTabWidget companyDescriptionTabWidget) {
		Node companyData = companyDataSubWidget.asNode();
		companyDataPane.getChildren().add(companyData);
		anchor(companyData);
		Node management = managementSubWidget.asNode();
		managementPane.getChildren().add(management);
		anchor(management);

		Node keyFigures = keyFiguresSubWidget.asNode();
		keyFiguresPane.getChildren().add(keyFigures);
		anchor(keyFigures);

		Node companySummary = companyDescriptionTabWidget.asNode();
		companyDescriptionPane.getChildren().add(companySummary);
		anchor(companySummary);

		subWidgets = Arrays.asList(companyDataSubWidget, managementSubWidget, keyFiguresSubWidget,
				companyDescriptionTabWidget);
	}

	@Override
	public void start(ReadOnlyStringProperty selectedSecurityCodeProperty,
			ReadOnlyObjectProperty<InstrumentId> selectedInstrumentIdProperty) {
		super.start(selectedSecurityCodeProperty, selectedInstrumentIdProperty);
		for (SubWidget subWidget : subWidgets) {
			subWidget.start(selectedSecurityCodeProperty, selectedInstrumentIdProperty);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		for (SubWidget subWidget : subWidgets) {
			subWidget.onStop();
		}
	}

	/**
	 * Each sub-widget was started with the same selection properties in start and reacts to the
	 * change itself, so the tab has nothing of its own to load.
	 */
	@Override
	protected void onSecurityCodeChanged(String securityCode, InstrumentId instrumentId) {
		// does nothing - the subwidgets will pick it up
	}

	/**
	 * Zero anchors on every side make the node stretch to fill its anchor pane as the pane
	 * resizes.
	 */
	private void anchor(Node node) {
		AnchorPane.setTopAnchor(node, 0.0);
		AnchorPane.setRightAnchor(node, 0.0);
		AnchorPane.setBottomAnchor(node, 0.0);
		AnchorPane.setLeftAnchor(node, 0.0);
	}

	/**
	 * Every sub-widget receives the same WidgetProgress instance the tab was given.
	 */
	@Override
	public void setWidgetProgress(WidgetProgress widgetProgress) {
		super.setWidgetProgress(widgetProgress);
		for (SubWidget subWidget : subWidgets) {
			subWidget.setWidgetProgress(widgetProgress);
		}
	}

}
