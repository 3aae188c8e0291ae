/*
 * Keeps the live market depth of one exchange market for both sides, each side held as an ordered
 * list of individual orders, a DepthLines view and a DepthAggregation. Full snapshots come in
 * through setDepth (aggregated lines) or setOrderLines (individual orders). Incremental pushes
 * come in through addOrderLine, removeOrderLine, updateDepthData and updateDepthDataDetail. Each
 * change rebuilds or edits the side's three structures together, recomputes overlap marks against
 * the current EquilibriumPrice and then calls every registered InternalDepthUpdateListener. A
 * callback registered on the XRefLookup copies newly known cross references onto matching depth
 * and order lines. dispose detaches the listeners the constructor attached.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.DepthData;
import au.com.bravitro.trademax.client.marketdata.listeners.DepthChangeHandler;
import au.com.bravitro.trademax.client.marketdata.listeners.OrderLineChangeHandler;
import au.com.bravitro.trademax.client.orders.MarketOrderId;
import au.com.bravitro.trademax.client.orders.XRefLookup;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import com.dionglobal.trademax.mdp.protocol.DTSide;
import com.dionglobal.trademax.mdp.protocol.MDPAggregatedDepthLine;
import com.dionglobal.trademax.mdp.protocol.MDPDepthAdd;
import com.dionglobal.trademax.mdp.protocol.MDPDepthRemove;
import com.dionglobal.trademax.mdp.protocol.MDPDepthUpdate;
import com.dionglobal.trademax.mdp.protocol.MDPDepthUpdateDetail;
import com.dionglobal.trademax.mdp.protocol.MDPOrderLine;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * Keeps a side's order list, depth lines and aggregation in step by changing all three together in
 * every mutator.
 */
public class DepthDataImpl implements DepthData {

  private static final Logger logger = Logger.getLogger(DepthDataImpl.class.getName());

  private final ExchangeMarket exchangeMarket;

  /**
   * Orders in the positions the feed uses, so feed positions index straight into these lists;
   * orderLineLookupListener also indexes them by market order id.
   */
  private final ObservableList<OrderLine> buyOrders = FXCollections.observableArrayList();
  private final ObservableList<OrderLine> sellOrders = FXCollections.observableArrayList();

  /**
   * Depth lines and aggregation for each side; the DepthAggregation constructor gets true for the
   * buy side and false for the sell side.
   */
  private final DepthLines buyDepth = new DepthLines();
  private final DepthAggregation buyAggregation = new DepthAggregation(true);
  private final DepthLines sellDepth = new DepthLines();
  private final DepthAggregation sellAggregation = new DepthAggregation(false);

  private final ListChangeListener<OrderLine> orderLineLookupListener;

  private final ListChangeListener<DepthLine> depthChangeHandler;
  private final ListChangeListener<OrderLine> orderChangeHandler;

  private final RemoveHandler xrefRemoveHandler;

  /**
   * Recomputes all four overlap sets whenever the current equilibrium quantity changes; it is only
   * attached to the EquilibriumPrice held in equilibriumPrice.
   */
  private final ChangeListener<Number> quantityListener =
      new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
          calculateOverlapFlag();
        }
      };
  /**
   * Same as quantityListener, but for changes to the equilibrium price itself.
   */
  private final ChangeListener<BigDecimal> priceListener = new ChangeListener<BigDecimal>() {
    @Override
    public void changed(ObservableValue<? extends BigDecimal> observableValue, BigDecimal oldValue, BigDecimal newValue) {
      calculateOverlapFlag();
    }
  };

  /**
   * Filled and emptied only by orderLineLookupListener, so it follows what is added to and removed
   * from the order lists; a second order with the same market order id replaces the first entry.
   */
  private final Map<MarketOrderId, OrderLine> orderLineMarketOrderIdMap = new HashMap<>();

  private EquilibriumPrice equilibriumPrice;

  /**
   * Set to true by the aggregated snapshot path (setBuyDepth/setSellDepth) and reported through
   * isSourceAggregated.
   */
  private boolean sourceAggregated = false;
  private final boolean valid;

  private final List<InternalDepthUpdateListener> depthListeners = Lists.newArrayList();

  /**
   * Record that a side's lines were already reset to NO_OVERLAP while no equilibrium existed, so
   * later recalculations can skip the reset loop; each goes back to false as soon as an
   * equilibrium price and quantity are both present.
   */
  private boolean buyOrdersAllCleared = false;
  private boolean sellOrdersAllCleared = false;
  private boolean buyDepthAllCleared = false;
  private boolean sellDepthAllCleared = false;

  /**
   * equilibriumPrice starts null, so a non-null argument attaches the price listeners and computes
   * flags on the still-empty lists; a null argument changes nothing. The handlers are then
   * attached to the lists before any data arrives.
   */
  public DepthDataImpl(ExchangeMarket exchangeMarket, EquilibriumPrice equilibriumPrice, boolean valid, XRefLookup xRefLookup) {
    this.exchangeMarket = exchangeMarket;
    this.valid = valid;

    onEquilibriumPriceChanged(equilibriumPrice);

    depthChangeHandler = new DepthChangeHandler(xRefLookup);
    orderChangeHandler = new OrderLineChangeHandler(xRefLookup);

    this.getBuyDepth().addListener(depthChangeHandler);
    this.getSellDepth().addListener(depthChangeHandler);

    this.getBuyOrders().addListener(orderChangeHandler);
    this.getSellOrders().addListener(orderChangeHandler);

    // Processes every sub-change in the batch, adding entries for added orders and dropping
    // entries for removed ones, so the cross-reference callback can find an order by market order
    // id without scanning both lists.
    orderLineLookupListener = change -> {
      while (change.next()) {

        if (change.wasAdded()) {
          for (OrderLine orderLine : change.getAddedSubList()) {
            orderLineMarketOrderIdMap.put(orderLine.getMarketOrderId(), orderLine);
          }
        }

        if (change.wasRemoved()) {
          for (OrderLine orderLine : change.getRemoved()) {
            orderLineMarketOrderIdMap.remove(orderLine.getMarketOrderId());
          }
        }
      }
    };

    this.getBuyOrders().addListener(orderLineLookupListener);
    this.getSellOrders().addListener(orderLineLookupListener);

    // Called by the lookup with a market order id; the id may match a depth line on either side
    // and an order line, and each match gets the current cross reference.
    xrefRemoveHandler = xRefLookup.addListener(marketOrderId -> {
      DepthLine buyDepthLine = buyDepth.getForMarketOrderId(marketOrderId);
      if (buyDepthLine != null) {
          buyDepthLine.setOrderCrossReference(xRefLookup.get(marketOrderId));
      }
      DepthLine sellDepthLine = sellDepth.getForMarketOrderId(marketOrderId);
      if (sellDepthLine != null) {
        sellDepthLine.setOrderCrossReference(xRefLookup.get(marketOrderId));
      }

      OrderLine orderLine = orderLineMarketOrderIdMap.get(marketOrderId);
      if (orderLine != null) {
        // Read before setOrderCrossReference so listeners can tell a first assignment from a
        // replacement.
        boolean hadCrossReference = orderLine.crossReferenceProperty().get()!=null;
        orderLine.setOrderCrossReference(xRefLookup.get(marketOrderId));

        //find the position
        int pos = buyOrders.indexOf(orderLine);
        // Tries the buy list first and falls back to the sell list; if the order is in neither,
        // pos stays -1 and no listener is told.
        DTSide side = DTSide.BUY;
        if (pos == -1) {
          side = DTSide.SELL;
          pos = sellOrders.indexOf(orderLine);
        }

        if (pos != -1) {
          for (InternalDepthUpdateListener depthListener : depthListeners) {
            // The shown quantity does not change here, so the current value is passed as the
            // previous quantity.
            depthListener.onOrderLineUpdated(side, orderLine, pos, hadCrossReference, orderLine.shownQuantityProperty().get());
          }
        }
      }
    });
  }

  @Override
  public ExchangeMarket getExchangeMarket() {
    return exchangeMarket;
  }

  @Override
  public boolean isValid() {
    return valid;
  }

  /**
   * Replaces the buy side and then the sell side from an aggregated snapshot; listeners get the
   * raw protocol lists after both sides are rebuilt.
   */
  public void setDepth(List<MDPAggregatedDepthLine> buyDepthLines, List<MDPAggregatedDepthLine> sellDepthLines) {
    setBuyDepth(buyDepthLines);
    setSellDepth(sellDepthLines);
    for (InternalDepthUpdateListener depthListener : depthListeners) {
      depthListener.onAggregatedDepthSet(exchangeMarket, buyDepthLines, sellDepthLines);
    }
  }

  /**
   * An aggregated snapshot has no individual orders, so the order list is emptied and only the
   * depth lines and aggregation are rebuilt.
   */
  private void setBuyDepth(List<MDPAggregatedDepthLine> buyDepthLines) {
    sourceAggregated = true;

    buyOrders.clear();
    buyDepth.clear();
    buyAggregation.clear();

    for (MDPAggregatedDepthLine buyDepthLine : buyDepthLines) {
      // A line without a premium gets a null price, and the overlap loops never mark a line whose
      // price is null.
      BigDecimal premium = buyDepthLine.hasPremium() ? DataTypeUtils.decodeBigDecimal(buyDepthLine.getPremium()) : null;
      DepthLine depthLine = new DepthLine(
          premium,
          buyDepthLine.getDemand(),
          (int) buyDepthLine.getNumberOfOrders(),
          buyDepthLine.getUndisclosedQuantity(),
          null,
          exchangeMarket
      );

      buyDepth.add(depthLine);
      buyAggregation.add(depthLine);
    }

    // The order list is now empty, so the orders call only updates the side's all-cleared flag.
    calculateOverlapFlagDepth(true);
    calculateOverlapFlagOrders(true);
  }

  private void setSellDepth(List<MDPAggregatedDepthLine> sellDepthLines) {
    sourceAggregated = true;

    sellOrders.clear();
    sellDepth.clear();
    sellAggregation.clear();

    for (MDPAggregatedDepthLine sellDepthLine : sellDepthLines) {
      BigDecimal premium = sellDepthLine.hasPremium() ? DataTypeUtils.decodeBigDecimal(sellDepthLine.getPremium()) : null;
      DepthLine depthLine = new DepthLine (
          premium,
          sellDepthLine.getDemand(),
          (int) sellDepthLine.getNumberOfOrders(),
          sellDepthLine.getUndisclosedQuantity(),
          null,
          exchangeMarket
      );
      sellDepth.add(depthLine);
      sellAggregation.add(depthLine);
    }

    calculateOverlapFlagDepth(false);
    calculateOverlapFlagOrders(false);
  }

  /**
   * Replaces both sides from individual orders, then passes the same input lists to listeners.
   */
  public void setOrderLines(List<OrderLine> buyOrders, List<OrderLine> sellOrders) {
    setBuyOrders(buyOrders);
    setSellOrders(sellOrders);
    for (InternalDepthUpdateListener depthListener : depthListeners) {
      depthListener.setOrderLines(exchangeMarket, buyOrders, sellOrders);
    }
  }

  /**
   * Each order's depth entry gets its index in the input list, 0 for the first, so depth positions
   * match order list positions.
   */
  void setBuyOrders(List<OrderLine> buyOrders) {
    this.buyOrders.clear();
    buyDepth.clear();
    buyAggregation.clear();

    int position = 0;
    for (OrderLine buyOrder : buyOrders) {
      this.buyOrders.add(buyOrder);
      buyDepth.addOrderLineToDepth(buyOrder, position++);
      buyAggregation.addOrderLine(buyOrder);
    }

    calculateOverlapFlagDepth(true);
    calculateOverlapFlagOrders(true);
  }

  void setSellOrders(List<OrderLine> sellOrders) {
    this.sellOrders.clear();
    sellDepth.clear();
    sellAggregation.clear();

    int position = 0;
    for (OrderLine sellOrder : sellOrders) {
      this.sellOrders.add(sellOrder);
      sellDepth.addOrderLineToDepth(sellOrder, position++);
      sellAggregation.addOrderLine(sellOrder);
    }

    calculateOverlapFlagDepth(false);
    calculateOverlapFlagOrders(false);
  }

  @Override
  public ObservableList<OrderLine> getBuyOrders() {
    return buyOrders;
  }

  @Override
  public ObservableList<OrderLine> getSellOrders() {
    return sellOrders;
  }

  @Override
  public ObservableList<DepthLine> getBuyDepth() {
    return buyDepth.getDepthLines();
  }

  @Override
  public ObservableList<DepthLine> getSellDepth() {
    return sellDepth.getDepthLines();
  }

  @Override
  public ObservableList<DepthAggregation.AggregatedDepthLine> getAggregatedBuyDepth() {
    return buyAggregation.getAggregatedDepth();
  }

  @Override
  public ObservableList<DepthAggregation.AggregatedDepthLine> getAggregatedSellDepth() {
    return sellAggregation.getAggregatedDepth();
  }

  /**
   * The feed position must lie within 0..size of the current list, or the ObservableList insert
   * throws IndexOutOfBoundsException. Inserting into buyOrders first also records the order in
   * orderLineMarketOrderIdMap. Overlap is recomputed for the whole side because an insertion
   * shifts the running quantity of every later order.
   */
  void addBuyDepth(OrderLine orderLine, long addPosition) {
    buyOrders.add((int) addPosition, orderLine);

    buyDepth.addOrderLineToDepth(orderLine, (int) addPosition);
    buyAggregation.addOrderLine(orderLine);

    calculateOverlapFlagOrders(true);
    calculateOverlapFlagDepth(true);
  }

  /**
   * Sell-side counterpart of addBuyDepth with the same position rule.
   */
  void addSellDepth(OrderLine orderLine, long addPosition) {
    sellOrders.add((int) addPosition, orderLine);
    sellDepth.addOrderLineToDepth(orderLine, (int) addPosition);
    sellAggregation.addOrderLine(orderLine);

    calculateOverlapFlagOrders(false);
    calculateOverlapFlagDepth(false);
  }

  /**
   * Any side other than BUY is handled as sell; listeners are called after the side has been
   * changed.
   */
  public void removeOrderLine(MDPDepthRemove depthRemove) {
    long removePosition = depthRemove.getPosition();
    String removeOrderNumber = depthRemove.getOrderNumber();
    if (depthRemove.getSide() == DTSide.BUY) {
      removeBuyDepth(removeOrderNumber, removePosition);
    } else {
      removeSellDepth(removeOrderNumber, removePosition);
    }
    for (InternalDepthUpdateListener depthListener : depthListeners) {
      depthListener.onRemoveOrderLine(exchangeMarket, depthRemove.getSide(), removeOrderNumber, (int) removePosition);
    }
  }

  /**
   * Removes by feed position. If the order number there differs from the expected one, the
   * mismatch is only logged and the line at that position is still removed. A position outside the
   * list throws.
   */
  void removeBuyDepth(String removeBuyOrderNumber, long removeBuyPosition) {
    OrderLine orderLine = buyOrders.remove((int) removeBuyPosition);
    if (!orderLine.getOrderNumber().equals(removeBuyOrderNumber)) {
      logger.log(Level.SEVERE, String.format("Attempt to remove BUY orderNumber=%s pos=%s but order is %s", removeBuyOrderNumber, removeBuyPosition, orderLine));
    }
    buyDepth.removeOrderLineFromDepth(orderLine, (int) removeBuyPosition);
    buyAggregation.removeOrderLine(orderLine);

    calculateOverlapFlagOrders(true);
    calculateOverlapFlagDepth(true);
  }

  /**
   * Sell-side counterpart of removeBuyDepth.
   */
  void removeSellDepth(String removeSellOrderNumber, long removeSellPosition) {
    OrderLine orderLine = sellOrders.remove((int) removeSellPosition);
    if (!orderLine.getOrderNumber().equals(removeSellOrderNumber)) {
      logger.log(Level.SEVERE, String.format("Attempt to remove SELL orderNumber=%s pos=%s but order is %s", removeSellOrderNumber, removeSellPosition, orderLine));
    }
    sellDepth.removeOrderLineFromDepth(orderLine, (int) removeSellPosition);
    sellAggregation.removeOrderLine(orderLine);

    calculateOverlapFlagOrders(false);
    calculateOverlapFlagDepth(false);
  }

  /**
   * Finds the order by order number with a linear scan, not by feed position; an unknown order
   * number is logged and listeners are not called.
   */
  public void updateDepthDataDetail(MDPDepthUpdateDetail depthUpdateDetail) {
    if (depthUpdateDetail.getSide() == DTSide.BUY) {
      int pos = findBuyOrderLine(depthUpdateDetail.getOrderLine().getOrderNumber());
      if (pos > -1) {
        doUpdateBuyOrderLine(depthUpdateDetail.getOrderLine(), pos);
      } else {
        logger.log(Level.SEVERE, String.format("Attempt to update BUY orderNumber=%s which was not found", depthUpdateDetail.getOrderLine().getOrderNumber()));
      }
    } else {
      int pos = findSellOrderLine(depthUpdateDetail.getOrderLine().getOrderNumber());
      if (pos > -1) {
        doUpdateSellOrderLine(depthUpdateDetail.getOrderLine(), pos);
      } else {
        logger.log(Level.SEVERE, String.format("Attempt to update SELL orderNumber=%s which was not found", depthUpdateDetail.getOrderLine().getOrderNumber()));
      }
    }
  }

  /**
   * Trusts the feed position as given; the order number check happens later in
   * updateBuyDepth/updateSellDepth.
   */
  public void updateDepthData(MDPDepthUpdate depthUpdate) {
    long updatePosition = depthUpdate.getPosition();
    if (depthUpdate.getSide() == DTSide.BUY) {
      doUpdateBuyOrderLine(depthUpdate.getOrderLine(), (int) updatePosition);
    } else {
      doUpdateSellOrderLine(depthUpdate.getOrderLine(), (int) updatePosition);
    }
  }

  /**
   * Reads the cross-reference state and shown quantity before updateBuyDepth changes them, so
   * listeners get the old values along with the changed line.
   */
  private void doUpdateBuyOrderLine(MDPOrderLine mdpOrderLine, int pos) {
    OrderLine orderLine = getBuyOrders().get(pos);
    boolean hadCrossReference = orderLine.crossReferenceProperty().get()!=null;
    long previousQuantity = orderLine.shownQuantityProperty().get();
    updateBuyDepth(mdpOrderLine, pos);
    for (InternalDepthUpdateListener depthListener : depthListeners) {
      depthListener.onOrderLineUpdated(DTSide.BUY, orderLine, pos, hadCrossReference, previousQuantity);
    }
  }


  /**
   * Sell-side counterpart of doUpdateBuyOrderLine.
   */
  private void doUpdateSellOrderLine(MDPOrderLine mdpOrderLine, int pos) {
    OrderLine orderLine = getSellOrders().get(pos);
    boolean hadCrossReference = orderLine.crossReferenceProperty().get()!=null;
    long previousQuantity = orderLine.shownQuantityProperty().get();
    updateSellDepth(mdpOrderLine, pos);
    for (InternalDepthUpdateListener depthListener : depthListeners) {
      depthListener.onOrderLineUpdated(DTSide.SELL, orderLine, pos, hadCrossReference, previousQuantity);
    }
  }

  /**
   * The OrderLine is built once from the push, and the same instance goes into the side's
   * structures and to every listener.
   */
  public void addOrderLine(MDPDepthAdd depthAdd) {
    long addPosition = depthAdd.getPosition();

    OrderLine orderLine = OrderLine.createFromPush(exchangeMarket, depthAdd.getOrderLine());

    if (depthAdd.getSide() == DTSide.BUY) {
      addBuyDepth(orderLine, addPosition);
    } else {
      addSellDepth(orderLine, addPosition);
    }

    for (InternalDepthUpdateListener depthListener : depthListeners) {
      depthListener.onAddOrderLine(exchangeMarket, depthAdd.getSide(), orderLine, (int)addPosition);
    }
  }

  /**
   * Changes nothing unless the order number at the position matches the pushed line. The old
   * quantity is passed to the aggregation because updateFromPush has already overwritten it by the
   * time the aggregation is updated.
   */
  void updateBuyDepth(MDPOrderLine buyDepth, long updatePosition) {
    OrderLine orderLine= buyOrders.get((int) updatePosition);
    if (!orderLine.getOrderNumber().equals(buyDepth.getOrderNumber())) {
      logger.log(Level.SEVERE, String.format("Attempt to update BUY orderNumber=%s pos=%s but order is %s", buyDepth.getOrderNumber(), updatePosition, orderLine));
      return;
    }
    boolean hadCrossReference = orderLine.crossReferenceProperty().get()!=null;
    long previousQuantity = orderLine.shownQuantityProperty().get();
    orderLine.updateFromPush(buyDepth);
    this.buyDepth.updateOrderLineInDepth(orderLine, (int) updatePosition, hadCrossReference);
    buyAggregation.updateOrderLine(orderLine, previousQuantity);

    calculateOverlapFlagOrders(true);
    calculateOverlapFlagDepth(true);
  }


  /**
   * Sell-side counterpart of updateBuyDepth.
   */
  void updateSellDepth(MDPOrderLine sellDepth, long updatePosition) {
    OrderLine orderLine= sellOrders.get((int) updatePosition);
    if (!orderLine.getOrderNumber().equals(sellDepth.getOrderNumber())) {
      logger.log(Level.SEVERE, String.format("Attempt to update SELL orderNumber=%s pos=%s but order is %s", sellDepth.getOrderNumber(), updatePosition, orderLine));
      return;
    }
    boolean hadCrossReference = orderLine.crossReferenceProperty().get()!=null;
    long previousQuantity = orderLine.shownQuantityProperty().get();
    orderLine.updateFromPush(sellDepth);
    this.sellDepth.updateOrderLineInDepth(orderLine, (int) updatePosition, hadCrossReference);
    sellAggregation.updateOrderLine(orderLine, previousQuantity);

    calculateOverlapFlagOrders(false);
    calculateOverlapFlagDepth(false);
  }

  /**
   * Returns the first index whose order number matches, or -1; orderNumber must not be null
   * because equals is called on it.
   */
  private int findBuyOrderLine(String orderNumber) {
    for (int i = 0; i < buyOrders.size(); i++) {
      OrderLine buyOrder = buyOrders.get(i);
      if (orderNumber.equals(buyOrder.getOrderNumber())) {
        return i;
      }
    }
    return -1;
  }

  private int findSellOrderLine(String orderNumber) {
    for (int i = 0; i < sellOrders.size(); i++) {
      OrderLine sellOrder = sellOrders.get(i);
      if (orderNumber.equals(sellOrder.getOrderNumber())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Compares by identity, so passing the instance already held does nothing; later value changes
   * on that instance reach this class through the property listeners instead. Listeners are moved
   * from the old object to the new one before the recalculation, and null is allowed.
   */
  public void onEquilibriumPriceChanged(EquilibriumPrice equilibriumPrice) {
    if (this.equilibriumPrice != equilibriumPrice) {
      removeListeners();
      this.equilibriumPrice = equilibriumPrice;
      addListeners();
      calculateOverlapFlag();
    }
  }

  private void addListeners() {
    if (equilibriumPrice!=null) {
      equilibriumPrice.equilibriumQuantityProperty().addListener(quantityListener);
      equilibriumPrice.equilibriumPriceProperty().addListener(priceListener);
    }
  }

  private void removeListeners() {
    if (equilibriumPrice!=null) {
      equilibriumPrice.equilibriumQuantityProperty().removeListener(quantityListener);
      equilibriumPrice.equilibriumPriceProperty().removeListener(priceListener);
    }
  }

  /**
   * Buy and sell orders first, then buy and sell depth lines.
   */
  private void calculateOverlapFlag() {
    calculateOverlapFlagOrders(true);
    calculateOverlapFlagOrders(false);
    calculateOverlapFlagDepth(true);
    calculateOverlapFlagDepth(false);
  }

  /**
   * A buy order qualifies when its price is at or above the equilibrium price, a sell order when
   * it is at or below it. For example, with an equilibrium quantity of 500 and qualifying buy
   * orders of 300, 300 and 100, the marks are OVERLAP (300 taken, 200 left), PARTIAL_OVERLAP (only
   * 200 of 300 covered, -100 left) and NO_OVERLAP.
   */
  private void calculateOverlapFlagOrders(boolean buy) {
    //marks each order by how far the equilibrium quantity at the equilibrium price covers it, in list order.

    BigDecimal eqPrice = (equilibriumPrice!=null ? equilibriumPrice.equilibriumPriceProperty().getValue() : null);
    Long eqQty = (equilibriumPrice!=null ? equilibriumPrice.equilibriumQuantityProperty().get() : null);

    ObservableList<OrderLine> orderLines = (buy ? buyOrders : sellOrders);

    if (eqPrice!=null && eqQty!=null) {
      if (buy) {
        buyOrdersAllCleared = false;
      } else {
        sellOrdersAllCleared = false;
      }
      long remainingQty = eqQty;

      for (OrderLine buyOrder : orderLines) {
        OverlapState overlapState = OverlapState.NO_OVERLAP;

        // Once the running quantity reaches zero or below, every later line keeps NO_OVERLAP.
        if (remainingQty>0) {
          long quantity = buyOrder.shownQuantityProperty().get();
          BigDecimal price = buyOrder.premiumProperty().getValue();

          if (price!=null &&
              (
                  (buy && eqPrice.compareTo(price)<=0) ||
                      (!buy && eqPrice.compareTo(price)>=0)
              )
              ) {
            if (remainingQty>=quantity) {
              overlapState = OverlapState.OVERLAP;
            } else {
              overlapState = OverlapState.PARTIAL_OVERLAP;
            }
          }

          // Deducted for every line reached while quantity remains, whether or not its price
          // qualified.
          remainingQty -= quantity;
        }

        buyOrder.setOverlap(overlapState);
      }
    } else {
      // With no equilibrium, lines are reset only on the first pass; the flag then lets later
      // passes skip the loop.
      if (!(buy ? buyOrdersAllCleared : sellOrdersAllCleared)) {
        for (OrderLine buyOrder : orderLines) {
          buyOrder.setOverlap(OverlapState.NO_OVERLAP);
        }
      }
      if (buy) {
        buyOrdersAllCleared = true;
      } else {
        sellOrdersAllCleared = true;
      }
    }
  }

  /**
   * Same algorithm as calculateOverlapFlagOrders, applied to depth lines.
   */
  private void calculateOverlapFlagDepth(boolean buy) {
    //marks each depth line by how far the equilibrium quantity at the equilibrium price covers it, in list order.

    BigDecimal eqPrice = (equilibriumPrice!=null ? equilibriumPrice.equilibriumPriceProperty().getValue() : null);
    Long eqQty = (equilibriumPrice!=null ? equilibriumPrice.equilibriumQuantityProperty().get() : null);

    ObservableList<DepthLine> orderLines = (buy ? buyDepth.getDepthLines() : sellDepth.getDepthLines());

    if (eqPrice!=null && eqQty!=null) {
      if (buy) {
        buyDepthAllCleared = false;
      } else {
        sellDepthAllCleared = false;
      }
      long remainingQty = eqQty;

      for (DepthLine buyOrder : orderLines) {
        OverlapState overlapState = OverlapState.NO_OVERLAP;

        if (remainingQty>0) {
          // Uses the depth line's quantity where the orders version uses the shown quantity.
          long quantity = buyOrder.quantityProperty().get();
          BigDecimal price = buyOrder.premiumProperty().getValue();

          if (price!=null &&
              (
                  (buy && eqPrice.compareTo(price)<=0) ||
                      (!buy && eqPrice.compareTo(price)>=0)
              )
              ) {
            if (remainingQty>=quantity) {
              overlapState = OverlapState.OVERLAP;
            } else {
              overlapState = OverlapState.PARTIAL_OVERLAP;
            }
          }

          remainingQty -= quantity;
        }

        buyOrder.setOverlap(overlapState);
      }
    } else {
      // Here the all-cleared flag is set only when the reset loop has actually run.
      if (!(buy ? buyDepthAllCleared : sellDepthAllCleared)) {
        for (DepthLine buyOrder : orderLines) {
          buyOrder.setOverlap(OverlapState.NO_OVERLAP);
        }
        if (buy) {
          buyDepthAllCleared = true;
        } else {
          sellDepthAllCleared = true;
        }
      }
    }
  }

  @Override
  public boolean isSourceAggregated() {
    return sourceAggregated;
  }

  /**
   * Detaches the equilibrium listeners, disposes and empties the depth structures, drops all depth
   * listeners, removes list listeners and unregisters the cross-reference callback; later pushes
   * would still change the lists but reach no listener.
   */
  @Override
  public void dispose() {
    removeListeners();

    buyDepth.dispose();
    buyDepth.clear();
    buyAggregation.clear();

    sellDepth.dispose();
    sellDepth.clear();
    sellAggregation.clear();

    depthListeners.clear();

    this.getBuyOrders().removeListener(orderLineLookupListener);
    this.getBuyDepth().removeListener(depthChangeHandler);
    this.getSellDepth().removeListener(depthChangeHandler);
    this.getBuyOrders().removeListener(orderChangeHandler);
    this.getSellOrders().removeListener(orderChangeHandler);

    xrefRemoveHandler.remove();
  }

  /**
   * Listeners are called synchronously in registration order after each change. Duplicates are
   * allowed, and the returned handle removes the first matching entry.
   */
  @Override
  public RemoveHandler addDepthListener(InternalDepthUpdateListener depthListener) {
    depthListeners.add(depthListener);
    return (new RemoveHandler() {
      @Override
      public void remove() {
        depthListeners.remove(depthListener);
      }
    });
  }

  /**
   * Every callback runs after the side's state has been changed; positions are indices in that
   * side's order list.
   */
  public interface InternalDepthUpdateListener {
    void onAddOrderLine(ExchangeMarket exchangeMarket, DTSide side, OrderLine orderLine, int position);

    void onRemoveOrderLine(ExchangeMarket exchangeMarket, DTSide side, String orderNumber, int position);

    /**
     * previousQuantity is the shown quantity before the change; for a cross-reference-only update
     * it equals the current quantity.
     */
    void onOrderLineUpdated(DTSide side, OrderLine orderLine, int pos, boolean hadCrossReference, long previousQuantity);

    void setOrderLines(ExchangeMarket exchangeMarket, List<OrderLine> buyOrders, List<OrderLine> sellOrders);

    void onAggregatedDepthSet(ExchangeMarket exchangeMarket, List<MDPAggregatedDepthLine> buyDepthLines, List<MDPAggregatedDepthLine> sellDepthLines);
  }
}
