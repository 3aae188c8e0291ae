/*
 * Shows every market held by the market data service in a two-column table of name and live
 * trading state, and keeps the rows in step with the service's observable map. The constructor
 * builds the table and hooks a weak listener to the map. It then seeds the rows with the map's
 * current values, sorted by market code. After that the listener appends map additions and drops
 * removals, and destroy detaches the listener and tears the table down.
 */
package au.com.bravitro.trademax.client.widget.markets;

import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Market;
import au.com.bravitro.trademax.client.marketdata.data.TradingState;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.WeakMapChangeListener;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class MarketsWidget extends AbstractWidget
{
   private final TableView<Market> tableView;
   /**
    * Backing list for the table rows; only the listener and the constructor's initial fill write
    * to it.
    */
   private final ObservableList<Market> markets = FXCollections.observableArrayList();
   private final MarketData marketData;
   /**
    * A replaced map entry reports both an addition and a removal, so the new market is appended
    * and the old one removed. Removal goes by equals and takes out the first matching row.
    */
   private final MapChangeListener<String, Market> listener = new MapChangeListener<String, Market>()
   {
      @Override
      public void onChanged(Change<? extends String, ? extends Market> change)
      {
         if (change.wasAdded())
         {
            final Market added = change.getValueAdded();
            markets.add(added);
         }
         if (change.wasRemoved())
         {
            final Market removed = change.getValueRemoved();
            markets.remove(removed);
         }
      }
   };
   /**
    * The map holds this listener only weakly, so the strong field above is what keeps the handler
    * alive for as long as the widget is.
    */
   private final WeakMapChangeListener<String, Market> weakListener = new WeakMapChangeListener(listener);

   @Inject
   public MarketsWidget(final MarketData marketData)
   {
      super(WidgetType.WIDGET_MARKETS);

      this.marketData = marketData;

      tableView = new MyTableView();

      TableColumn<Market, String> marketName = new TableColumn<Market, String>("Market");
      marketName.setCellValueFactory(new ObservableValueFactory<Market, String>()
      {
         @Override
         protected ObservableValue<String> getObservableValue(Market value)
         {
            // The name is wrapped once, so this cell does not follow later name changes; the
            // trading state column below returns the market's own property and does follow
            // changes.
            return new ReadOnlyStringWrapper(value.getName());
         }
      });
      marketName.setMinWidth(180);
      marketName.setPrefWidth(230);

      TableColumn<Market, TradingState> tradingState = new TableColumn<Market, TradingState>("Trading State");
      tradingState.setCellValueFactory(new ObservableValueFactory<Market, TradingState>()
      {
         @Override
         protected ObservableValue<TradingState> getObservableValue(Market value)
         {
            return value.tradingStateProperty();
         }
      });
      // Renders the state as readable text rather than the enum's default string.
      tradingState.setCellFactory(new TradingStateCellFactory<Market>());

      tableView.getColumns().addAll(marketName, tradingState);

      tableView.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
      tableView.setItems(markets);

      initWidget(tableView);

      // now register listener
      ObservableMap<String, Market> marketsData = marketData.getMarkets();
      marketsData.addListener(weakListener);

      // Sorting by code applies only to this initial fill; markets added to the map later are
      // appended at the end in arrival order.
      List<Market> allMarkets = new ArrayList<>(marketsData.values());
      Collections.sort(allMarkets, new Comparator<Market>()
      {
         @Override
         public int compare(Market o1, Market o2)
         {
            return Integer.compare(o1.getCode(), o2.getCode());
         }
      });
      markets.addAll(allMarkets);
   }

   @Override
   public boolean hasSearch()
   {
      return false;
   }

   @Override
   public void destroy()
   {
      super.destroy();

      // Removes the same weak wrapper that was added, so the map stops calling back into this
      // widget.
      marketData.getMarkets().removeListener(weakListener);

      TableViewUtil.destroy(tableView);
   }
}
