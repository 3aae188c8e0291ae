/*
 * Drives a window-modal dialog that lists one order's audit events. The order id arrives through
 * assisted injection. On start, the view is put into its loading state before the events are
 * requested from the client context, and the success callback hands the list to the view. The
 * presenter also lends its CsvExporter to the view for export, and it dismisses the dialog when
 * the view asks.
 */
package au.com.bravitro.trademax.client.widget.orders.audit;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.trading.OrderAuditEventProxy;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class OrderAuditLogPresenter extends AbstractDialogFXPresenter<OrderAuditLogView> {
  /**
   * A Provider, so the ClientContext is fetched when start runs rather than at construction.
   */
  private final Provider<ClientContext> clientFacade;
  private final CsvExporter csvExporter;
  private final Integer id;

  @Inject
  public OrderAuditLogPresenter(OrderAuditLogView view,
                                SceneFactory sceneFactory,
                                Provider<ClientContext> clientFacade,
                                CsvExporter csvExporter,
                                @Assisted Integer id) {
    super(view, sceneFactory);
    this.clientFacade = clientFacade;
    this.csvExporter = csvExporter;
    this.id = id;
  }

  @Override
  public void start(Node parent) {
    super.start(parent);
    // Loading is shown before the request is fired, so the table stays cleared and disabled until
    // results arrive.
    getView().showLoading();

    clientFacade.get()
      .getOrderAuditEvent(id)
      .fire(new AbstractReceiver<List<OrderAuditEventProxy>>() {
      @Override
      public void onSuccess(List<OrderAuditEventProxy> auditEvents) {
        getView().setData(auditEvents);
      }
    });
  }

  protected Modality getDialogStageModality() {
    return Modality.WINDOW_MODAL;
  }

  @Override
  protected void configureDialogStage(Stage stage) {
    super.configureDialogStage(stage);
    stage.setTitle("Order Audit Log");
  }

  public void onClose() {
    dismiss();
  }

  public CsvExporter getCsvExporter() {
    return csvExporter;
  }
}
