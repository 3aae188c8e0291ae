/*
 * Declares what a widget hosted in the client offers: its node, progress and appearance lifecycle
 * from the parent interfaces, title properties, search hooks, a context menu, and yes/no answers
 * on closing, splitting and changing.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.desktop.AppearanceLifecycle;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.telemetry.Span;

import java.util.List;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.shape.Rectangle;

public interface Widget extends HasNode, WidgetProgress, AppearanceLifecycle
{
	/**
	 * Single-method callback handed to addContextSearch and returned by headerSearchCallback for a
	 * header search field.
	 */
	public static interface SearchCompleteCallback
	{
		void searchComplete();
	}

	WidgetType getWidgetType();

	StringProperty getTitleProperty();

	StringProperty getSubTitleProperty();

	Node getAdditionalTitleNode();

	List<Node> getAdditionalButtons();

	/**
	 * init receives the WidgetContext the widget works from; destroy is its counterpart at the end
	 * of the widget's life.
	 */
	@Span
	void init(WidgetContext context);

	@Span
	void destroy();

	boolean hasSearch();

	boolean isF4Supported();

	/**
	 * Takes the same TextField that contextSearchCleanup later receives.
	 */
	void addContextSearch(TextField searchTF, SearchCompleteCallback callback);

	void contextSearchCleanup(TextField searchTF);

	void updateContextWithSearch(WidgetContext searchContext, String searchText);

	boolean configureContextMenu(ContextMenu contextMenu);

	boolean canClose();

	boolean canSplit();

	boolean canChange();

	boolean hasMinimumDimensionsForTransition();

	Rectangle getMinimumDimensionsForTransition();

	void widgetContextWillSave();

	boolean hasHeaderSearch();

	SearchCompleteCallback headerSearchCallback(TextField searchTF);

	StringExpression headerSearchDisplayText();

	String getSearchLabel();

	TradeMaxWindow getTradeMaxWindow();
}
