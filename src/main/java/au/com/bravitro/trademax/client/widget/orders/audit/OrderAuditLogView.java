/*
 * FXML-backed view for the audit log dialog. Its action handlers forward close and export to the
 * presenter. The presenter moves the embedded table between a cleared, disabled loading state and
 * a filled, enabled state.
 */
package au.com.bravitro.trademax.client.widget.orders.audit;

import au.com.bravitro.trademax.client.domain.trading.OrderAuditEventProxy;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;

public class OrderAuditLogView extends AbstractFXView<OrderAuditLogPresenter> {

  @FXML
  OrderAuditEventTableWidget auditEventTableWidget;

  public OrderAuditLogView() {
    initWidget(FXBinder.createAndBindUi(this));
  }

  @FXML
  public void onClose(ActionEvent e) {
    getPresenter().onClose();
  }

  @FXML
  public void onExport(ActionEvent e) {
    auditEventTableWidget.exportCsv(getPresenter().getCsvExporter());
  }

  public void showLoading() {
    auditEventTableWidget.getItems().clear();
    // Disabling blocks interaction with the emptied table until setData re-enables it.
    auditEventTableWidget.setDisable(true);
  }

  public void setData(List<OrderAuditEventProxy> auditEvents) {
    auditEventTableWidget.setDisable(false);
    auditEventTableWidget.getItems().setAll(auditEvents);
  }

}
