/*
 * Shows the commodities table inside a widget. On every show it builds a fresh table and
 * subscribes to quotes for each instrument RIC in a fixed list. Rows collect in a shared list as
 * they become ready, and the table is filled and sorted once, only after all rows are in. On hide
 * it cancels every stored subscription handle, destroys the table and drops the reference.
 */
package au.com.bravitro.trademax.client.widget.tr.commodities;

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

public class TRCommoditiesWidget extends AbstractWidget {

	private final TRQuotesSubscriptionManager quotesSubscriptionManager;

	private ConfigurableTableView<TRCommoditiesRow> tableView;

	private final List<SubscriptionHandle> subscriptionHandles = new ArrayList<>();
	
	@Inject
	public TRCommoditiesWidget(TRQuotesSubscriptionManager quotesSubscriptionManager) {
		super(WidgetType.WIDGET_TR_COMMODITIES);
		
		this.quotesSubscriptionManager = quotesSubscriptionManager;
		
		initWidget(null);
	}

	@Override
	public boolean isF4Supported() {
		return false;
	}

	@Override
	public Node getNode() {
		// Returns null before the first viewWillShow and again after viewDidHide, since the table
		// exists only while the view is shown.
		return tableView;
	}

	@Override
	public boolean hasSearch() {
		return false;
	}
	
	@Override
	public void viewWillShow() {
		// A new table is needed on each show because viewDidHide destroys and clears the previous
		// one.
		tableView = new TRCommoditiesTableView();
		tableView.getItems().clear();
		subscribe();
	}

	@Override
	public void viewDidHide() {
		super.viewDidHide();
		
		unsubscribe();
		
		TableViewUtil.destroy(tableView);
		tableView = null;
	}
	
	private void subscribe() {
		// Header rows also count toward the total, so the table fills only when all 24 rows (4
		// headers, 20 instruments) are in the subscribed list.
		final List<TRCommoditiesRow> toSubscribe = getRows();
		final List<TRCommoditiesRow> subscribed = new ArrayList<>();
		
		for (final TRCommoditiesRow row : toSubscribe) {
			if (row.getRic()!=null) {
				// Each callback attaches the quote before adding the row, so the quote comparators
				// can run when the table sorts. Rows are added in arrival order and the sort
				// restores grouping. The tableView null check stops a late callback from filling a
				// table that has already been hidden and destroyed.
				subscriptionHandles.add(quotesSubscriptionManager.subscribe(row.getRic(), new Subscriber<String, TRQuote>() {
					@Override
					public void subscribed(String ric, TRQuote quote) {
						row.setQuote(quote);
						subscribed.add(row);
						if (subscribed.size() == toSubscribe.size() && tableView!=null) {
							tableView.getItems().setAll(subscribed);
							TableViewUtil.sort(tableView);
						}
					}
				}));
			} else {
				// Header rows need no quote and count as ready right away. The same fill check is
				// repeated here in case a header turns out to be the last row to arrive.
				subscribed.add(row);
				if (subscribed.size() == toSubscribe.size() && tableView!=null) {
					tableView.getItems().setAll(subscribed);
					TableViewUtil.sort(tableView);
				}
			}
		}
	}
	
	/**
	 * Clearing the list after cancelling keeps the next show from cancelling handles that are
	 * already gone.
	 */
	private void unsubscribe() {
		for (SubscriptionHandle subscriptionHandle : subscriptionHandles) {
			subscriptionHandle.unsubscribe();
		}
		subscriptionHandles.clear();
	}

	/**
	 * The post-increment numbers the rows 0 to 23 in list order, and that number is what
	 * ORDER_COMPARATOR sorts by. The categories are listed as Energy, Spot, Fwd, Base, which is
	 * not the enum's declaration order, so category sorting moves Energy after the precious
	 * metals.
	 */
	private List<TRCommoditiesRow> getRows() {
		int i = 0;
		return Arrays.asList(
				new TRCommoditiesRow(i++, TRCommodityCategory.ENERGY, null),
				new TRCommoditiesRow(i++, TRCommodityCategory.ENERGY, "CLc1"),
				new TRCommoditiesRow(i++, TRCommodityCategory.ENERGY, "LCOc1"),
				new TRCommoditiesRow(i++, TRCommodityCategory.PRECIOUS_METALS_SPOT, null),
				new TRCommoditiesRow(i++, TRCommodityCategory.PRECIOUS_METALS_SPOT, "XAU=X"),
				new TRCommoditiesRow(i++, TRCommodityCategory.PRECIOUS_METALS_SPOT, "XAG=X"),
				new TRCommoditiesRow(i++, TRCommodityCategory.PRECIOUS_METALS_SPOT, "XPT=X"),
				new TRCommoditiesRow(i++, TRCommodityCategory.PRECIOUS_METALS_SPOT, "XPD=X"),
				new TRCommoditiesRow(i++, TRCommodityCategory.PRECIOUS_METALS_FWD, null),
				new TRCommoditiesRow(i++, TRCommodityCategory.PRECIOUS_METALS_FWD, "GCcv1"),
				new TRCommoditiesRow(i++, TRCommodityCategory.PRECIOUS_METALS_FWD, "SIcv1"),
				new TRCommoditiesRow(i++, TRCommodityCategory.PRECIOUS_METALS_FWD, "PLcv1"),
				new TRCommoditiesRow(i++, TRCommodityCategory.PRECIOUS_METALS_FWD, "PAcv1"),
				new TRCommoditiesRow(i++, TRCommodityCategory.BASE_METALS, null),
				new TRCommoditiesRow(i++, TRCommodityCategory.BASE_METALS, "HGcv1"),
				new TRCommoditiesRow(i++, TRCommodityCategory.BASE_METALS, "CMCU3-PD"),
				new TRCommoditiesRow(i++, TRCommodityCategory.BASE_METALS, "CMAL3-PD"),
				new TRCommoditiesRow(i++, TRCommodityCategory.BASE_METALS, "CMSN3-PD"),
				new TRCommoditiesRow(i++, TRCommodityCategory.BASE_METALS, "CMNI3-PD"),
				new TRCommoditiesRow(i++, TRCommodityCategory.BASE_METALS, "CMZN3-PD"),
				new TRCommoditiesRow(i++, TRCommodityCategory.BASE_METALS, "CMPB3-PD"),
				new TRCommoditiesRow(i++, TRCommodityCategory.BASE_METALS, "SCFcv1"),
				new TRCommoditiesRow(i++, TRCommodityCategory.BASE_METALS, "SAFcv1"),
				new TRCommoditiesRow(i++, TRCommodityCategory.BASE_METALS, "SZNcv1")
		);
	}
}
