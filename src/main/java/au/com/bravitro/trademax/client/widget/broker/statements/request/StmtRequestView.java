/*
 * Base view of the statement request dialog, placing a client destination sub-view and a specific
 * destination sub-view each in its own VBox. The send handlers pass the matching sub-view's
 * destinations to the presenter's sendRequest, and cancel goes to the presenter's onCancel. The
 * presenter pushes destination lists and output format codes back in through the setters.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.request;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.widget.broker.cnotes.reprint.ReprintButtonView;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.ClientDestinationView;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.SpecificDestinationView;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

public class StmtRequestView extends AbstractFXView<StmtRequestPresenter> implements
ReprintButtonView {
  protected static final String DATE_FORMAT = "dd/MM/yyyy";

  private final ClientDestinationView clientDestinationView;

  private final SpecificDestinationView specificDestinationView;

  @FXML
  VBox clientDestinationViewParent;

  @FXML
  VBox specificDestinationViewParent;

  /**
   * The two sub-views are shared by the send handlers and the setters below.
   */
  public StmtRequestView(ClientDestinationView clientDestinationView,
      SpecificDestinationView specificDestinationView) {
    this.clientDestinationView = clientDestinationView;
    this.specificDestinationView = specificDestinationView;
  }

  @FXML
  public void onSendClient(ActionEvent event) {
    getPresenter().sendRequest(clientDestinationView.getDestinations());
  }

  @FXML
  public void onSendSpecific(ActionEvent event) {
    getPresenter().sendRequest(specificDestinationView.getDestinations());
  }

  @FXML
  public void onCancel(ActionEvent event) {
    getPresenter().onCancel();
  }

  @Override
  public void enableReprintButton(Boolean enable) {
  }

  public void setClientDestinations(List<StatementDestinationProxy> destinations) {
    // Clearing first keeps a repeated call from leaving an earlier copy next to the new one.
    clientDestinationViewParent.getChildren().clear();
    clientDestinationView.showMeAndUpdate(clientDestinationViewParent.getChildren(), destinations, this);
    // Only the client list hides its comm type column; the specific list keeps it visible.
    clientDestinationView.getCommTypeColumn().setVisible(false);
  }

  public void setSpecificDestinations(List<StatementDestinationProxy> destinations) {
    specificDestinationViewParent.getChildren().clear();
    specificDestinationView.showMeAndUpdate(specificDestinationViewParent.getChildren(), destinations, this);
  }

  /**
   * Both sub-views receive the same list of codes.
   */
  public void setOutputFormatTypes(List<BrokerCodeProxy> outputFormatTypes) {
    clientDestinationView.setOutputFormats(outputFormatTypes);
    specificDestinationView.setOutputFormats(outputFormatTypes);
  }
}
