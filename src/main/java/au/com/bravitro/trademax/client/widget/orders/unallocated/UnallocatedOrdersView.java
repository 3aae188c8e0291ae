/*
 * JavaFX view for the unallocated-orders tab, with two FXML-bound buttons that pass the selected
 * order to the presenter to show or discard its allocations. The presenter calls
 * bindOrderButtonsToSelection after construction, which keeps both buttons disabled unless an
 * allocatable bulk order is selected. The view supplies its own widget-context prefix and adds
 * side and only-my-orders bindings to the base ones.
 */
package au.com.bravitro.trademax.client.widget.orders.unallocated;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.orders.AbstractSimpleOrdersTabView;

import com.google.inject.Inject;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;

public class UnallocatedOrdersView extends AbstractSimpleOrdersTabView<UnallocatedOrdersPresenter,
    UnallocatedOrdersView> {

  @FXML
  private Button showOrderAllocationsButton;

  @FXML
  private Button discardOrderAllocationsButton;

  @Inject
  public UnallocatedOrdersView(
      AppContext appContext,
      PresenterFactory presenterFactory) {
    super(appContext, presenterFactory);
    // Can't be selected.
    marketChoice = new ChoiceBox();
    // Removing the selection model leaves the box with nothing that can be chosen.
    marketChoice.setSelectionModel(null);
  }

  @Override
  protected String getWidgetContextPrefix() {
    return "orders-unallocated-";
  }

  @Override
  public void initWidgetContext(WidgetContext widgetContext) {
    // Base bindings go first. This tab then adds side and only-my-orders bindings, and none for
    // the market, whose choice box cannot select anything.
    super.initWidgetContext(widgetContext);
    bindSideChoiceToContext(widgetContext);
    bindOnlyMyOrdersToContext(widgetContext);
  }

  void bindOrderButtonsToSelection() {
    ordersTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Order>() {
      @Override
      public void changed(ObservableValue<? extends Order> observableValue,
          Order oldSel,
          Order newSel) {
        // Both buttons share one rule: they are enabled only if the presenter can allocate, a row
        // is selected, the order is a bulk order and its status is UNALLOCATED. The null check
        // comes before the property reads, so a deselection disables the buttons instead of
        // throwing. For example, a bulk order in any other allocation status disables both.
        showOrderAllocationsButton.disableProperty().setValue(!getPresenter().canAllocate() || newSel == null ||
            !newSel.bulkOrderProperty().get() || newSel.allocationStatusProperty().getValue() != Order
                                                                                                    .AllocationStatusType.UNALLOCATED
        );
        discardOrderAllocationsButton.disableProperty().setValue(!getPresenter().canAllocate() || newSel == null ||
            !newSel.bulkOrderProperty().get() || newSel.allocationStatusProperty().getValue() != Order
                                                                                                    .AllocationStatusType.UNALLOCATED
        );
      }
    });
    // The listener fires only on later changes, so the same rule is applied once to whatever is
    // selected now.
    Order selectedOrder = ordersTable.getSelectionModel().getSelectedItem();
    showOrderAllocationsButton.disableProperty().setValue(!getPresenter().canAllocate() || selectedOrder == null ||
        !selectedOrder.bulkOrderProperty().get() || selectedOrder.allocationStatusProperty().getValue() !=
        Order.AllocationStatusType.UNALLOCATED);
    discardOrderAllocationsButton.disableProperty().setValue(!getPresenter().canAllocate() || selectedOrder == null ||
        !selectedOrder.bulkOrderProperty().get() || selectedOrder.allocationStatusProperty().getValue() !=
        Order.AllocationStatusType.UNALLOCATED);
  }

  @FXML
  public void handleShowOrderAllocations(ActionEvent actionEvent) {
    getPresenter().showOrderAllocations(getSelectedOrder());
  }

  @FXML
  public void handleDiscardOrderAllocations(ActionEvent actionEvent) {
    getPresenter().discardOrderAllocations(getSelectedOrder());
  }
}
