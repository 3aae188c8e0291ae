/*
 * Shows a fixed list of international indices, grouped by region, while the widget is visible. On
 * each show it creates a fresh table and subscribes to one quote per RIC. Rows are collected as
 * their first quote arrives, and the table is filled and sorted only once every row, headers
 * included, is ready. Hiding cancels all subscriptions and destroys the table, and the nulled
 * tableView tells late callbacks not to touch it.
 */
package au.com.bravitro.trademax.client.widget.tr.intlindices;

import au.com.bravitro.trademax.client.marketdata.data.TRQuote;
import au.com.bravitro.trademax.client.marketdata.subscriptions.TRQuotesSubscriptionManager;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;

public class TRInternationalIndicesWidget extends AbstractWidget {

	private final TRQuotesSubscriptionManager quotesSubscriptionManager;
	private ConfigurableTableView<TRInternationalIndexRow> tableView;
	/**
	 * Handles from the current show; unsubscribe cancels them and empties the list, so the next
	 * show starts with none.
	 */
	private final List<SubscriptionHandle> subscriptionHandles = new ArrayList<>();


	@Inject
	public TRInternationalIndicesWidget(TRQuotesSubscriptionManager quotesSubscriptionManager) {
		super(WidgetType.WIDGET_TR_INTL_INDICES);
		this.quotesSubscriptionManager = quotesSubscriptionManager;
		initWidget(null);
	}

	@Override public boolean isF4Supported() { return false; }

	/**
	 * Null before the first viewWillShow and after each viewDidHide.
	 */
	@Override public Node getNode() { return tableView; }

	@Override public boolean hasSearch() { return false; }

	@Override
	public void viewWillShow() {
		// A new table is built on every show because viewDidHide destroys the previous one.
		tableView = new TRInternationalIndicesTableView();
		tableView.getItems().clear();

		subscribe();
	}

	@Override
	public void viewDidHide() {
		super.viewDidHide();

		// Subscriptions are cancelled before the table is destroyed. The field is then nulled, so
		// any callback still in flight sees null and skips filling the table.
		unsubscribe();
		TableViewUtil.destroy(tableView);
		tableView = null;
	}

	private void subscribe() {
		// Fresh row objects are built each time, so quotes from an earlier show are never carried
		// over.
		final List<TRInternationalIndexRow> toSubscribe = getIndexRows();
		final List<TRInternationalIndexRow> subscribed = new ArrayList<>();
		for (final TRInternationalIndexRow row : toSubscribe) {
			// Header rows have no RIC and need no quote, so the else branch puts them straight
			// into subscribed.
			if (row.getRic() != null) {
				subscriptionHandles.add(quotesSubscriptionManager.subscribe(row.getRic(), new Subscriber<String, TRQuote>() {
					public void subscribed(String s, TRQuote trQuote) {
						row.setQuote(trQuote);

						subscribed.add(row);

						// If all the data is ready, add all items to the table
						if (subscribed.size() == toSubscribe.size() && tableView != null) {
							tableView.getItems().setAll(subscribed);
							TableViewUtil.sort(tableView);
						}
					}
				}));
			} else {
				subscribed.add(row);

				// If all the data is ready, add all items to the table
				if (subscribed.size() == toSubscribe.size() && tableView != null) {
					tableView.getItems().setAll(subscribed);
					TableViewUtil.sort(tableView);
				}
			}
		}
	}

	private void unsubscribe() {
		for (SubscriptionHandle subscriptionHandle : subscriptionHandles) {
			subscriptionHandle.unsubscribe();
		}
		subscriptionHandles.clear();
	}

	private List<TRInternationalIndexRow> getIndexRows() {
		// i++ numbers the rows 0 to 33 in list order, which ORDER_COMPARATOR later reproduces;
		// each region begins with its header row, which has a null RIC.
		int i = 0;
		return Arrays.asList(
				/* North America */
				new TRInternationalIndexRow(i++, TRRegion.NORTH_AMERICA, null),
				new TRInternationalIndexRow(i++, TRRegion.NORTH_AMERICA, ".DJI"),
				new TRInternationalIndexRow(i++, TRRegion.NORTH_AMERICA, ".IXIC"),
				new TRInternationalIndexRow(i++, TRRegion.NORTH_AMERICA, ".SPX"),
				new TRInternationalIndexRow(i++, TRRegion.NORTH_AMERICA, "YMc1"),
				new TRInternationalIndexRow(i++, TRRegion.NORTH_AMERICA, ".VIX"),

				/* South America */
				new TRInternationalIndexRow(i++, TRRegion.SOUTH_AMERICA, null),
				new TRInternationalIndexRow(i++, TRRegion.SOUTH_AMERICA, ".MERV"),
				new TRInternationalIndexRow(i++, TRRegion.SOUTH_AMERICA, ".BVSP"),
				new TRInternationalIndexRow(i++, TRRegion.SOUTH_AMERICA, ".IGPA"),
				new TRInternationalIndexRow(i++, TRRegion.SOUTH_AMERICA, ".MXX"),
				new TRInternationalIndexRow(i++, TRRegion.SOUTH_AMERICA, ".IBC"),

				/* EMEA */
				new TRInternationalIndexRow(i++, TRRegion.EMEA, null),
				new TRInternationalIndexRow(i++, TRRegion.EMEA, ".FCHI"),
				new TRInternationalIndexRow(i++, TRRegion.EMEA, ".GDAXI"),
				new TRInternationalIndexRow(i++, TRRegion.EMEA, ".STOXX50E"),
				new TRInternationalIndexRow(i++, TRRegion.EMEA, ".IRTS"),
				new TRInternationalIndexRow(i++, TRRegion.EMEA, ".JALSH"),

				/* APAC */
				new TRInternationalIndexRow(i++, TRRegion.APAC, null),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".AXJO"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, "YAPc1"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, "YAPc2"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, "YAPc3"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".SSEC"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".CSI300"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".SZSC"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".HSI"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".JKSE"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".N225"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".NZ50"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".PSI"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".KS11"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".SETI"),
				new TRInternationalIndexRow(i++, TRRegion.APAC, ".HNXI")
		);
	}
}
