/*
 * Defines what an orders tab presenter needs from its view: the orders table, the search
 * categories it installs, the filter properties it observes and the writable flags for paging
 * controls. The self-referential generics tie each view type to one presenter type and back.
 */
package au.com.bravitro.trademax.client.widget.orders;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.fxmvp.FXView;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TableView;

public interface OrdersTabView<P extends AbstractOrdersTabPresenter<P,V>,V extends OrdersTabView<P,V>>
    extends FXView<P> {

  public TableView<Order> getOrdersTable();
  
  public void setAccountSearch(SuggestBoxSearchCategory<AccountProxy> accountSearch);

  public void setInstrumentSearch(SuggestBoxSearchCategory<InstrumentSearchResultProxy> instrumentSearch);

  public void setAdviserSearch(SuggestBoxSearchCategory<AdviserCodeProxy> adviserSearch);
  
  /**
   * Filter criteria are exposed read-only, so callers of this interface can observe them but not
   * set them. The only-my-orders flag below is the exception, because callers may also write it.
   */
  public ReadOnlyObjectProperty<AccountProxy> accountFilterProperty();

  public ReadOnlyObjectProperty<InstrumentSearchResultProxy> instrumentCriterionProperty();

  public BooleanProperty onlyMyOrdersFlagProperty();

  public ReadOnlyProperty<Order.SideType> sideProperty();

  public ReadOnlyProperty<OrderMarketType> marketTypeProperty();

  public ReadOnlyProperty<ExchangeMarket> exchangeMarketProperty();

  public ReadOnlyProperty<Order> selectedOrderProperty();

  public ReadOnlyObjectProperty<AdviserCodeProxy> adviserCriterionProperty();
  
  public ReadOnlyStringProperty crossReferenceCriterionProperty();
  
  public ReadOnlyStringProperty orderNoCriterionProperty();

  public TradeMaxWindow getTradeMaxWindow();

  /**
   * Paging state is writable, so the caller can enable or disable each navigation control and set
   * the page description text.
   */
  public BooleanProperty firstPageDisabledProperty();

  public BooleanProperty previousPageDisabledProperty();

  public BooleanProperty nextPageDisabledProperty();

  public BooleanProperty lastPageDisabledProperty();

  public StringProperty pageDescriptionProperty();

  /**
   * Lifecycle hook paired with onStop; the interface leaves the timing of both calls to its
   * callers.
   */
  public void onStart();

  public void onStop();
}
