/*
 * Drives the sponsored holding details dialog. start opens it for one account, security and HIN
 * and shows the security code. It then queues two back-office requests on one context, the
 * account's HIN/SBN list and the transaction details, and sends them with a single fire call;
 * their replies fill the view's combo and table. A later HIN choice in the combo reaches
 * onHinChange through the view's listener and reloads only the table. Preselecting the default HIN
 * goes through that same listener, so it can start a second details load.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings.chess;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerHinSbnProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSponsHoldingTxnDetailProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Iterator;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;

public class ChessDetailsPresenter extends AbstractDialogFXPresenter<ChessDetailsView> {

  private BrokerContext brokerContext;
  private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

  @Inject
  public ChessDetailsPresenter(BrokerContext brokerContext, SceneFactory sceneFactory,
      ChessDetailsView view,
      Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider) {
    super(view, sceneFactory);
    this.brokerContext = brokerContext;
    this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
  }

  /**
   * The hin argument only filters the first details request; the combo's selection comes from the
   * default flag in the HIN reply, not from this value.
   */
  public void start(Node parent, AccountIdProxy accountId, String security, String hin) {
    start(parent);
    getView().security.textProperty().set(security);

    final BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();
    backOfficeContext.findHinSbn(accountId).to(new AbstractReceiver<List<BrokerHinSbnProxy>>() {
      @Override
      public void onSuccess(List<BrokerHinSbnProxy> response) {
        getView().hinCombo.getItems().setAll(response);
        // Preselect the first HIN flagged as default
        for (BrokerHinSbnProxy hinSbnProxy : response) {
          // The match ignores case, so "y" counts as well as "Y"; if no entry is flagged, the
          // combo stays unselected and only the first details request fills the table.
          if ("Y".equalsIgnoreCase(hinSbnProxy.defaultFlagProperty().get())) {
            getView().hinCombo.getSelectionModel().select(hinSbnProxy);
            break;
          }
        }
      }
    });

    backOfficeContext.findSponsHoldTxnDetails(accountId, security, hin).to(
        new AbstractReceiver<List<BrokerSponsHoldingTxnDetailProxy>>() {
          @Override
          public void onSuccess(List<BrokerSponsHoldingTxnDetailProxy> response) {
            getView().chessDetailTableView.getItems().setAll(response);
          }
        });

    // Sends both requests queued above with to(...) in one call.
    backOfficeContext.fire();
  }

  public void onClose() {
    dismiss();
  }

  @Override
  protected void configureDialogStage(Stage stage) {
    stage.setTitle("Sponsored Holding Details");
  }

  public void onHinChange(BrokerHinSbnProxy hinSbnProxy) {
    // A cleared selection leaves the table as it is.
    if (hinSbnProxy == null) {
      return;
    }
    String security = getView().security.textProperty().get();
    String hin = hinSbnProxy.hinProperty().get();
    // Takes a new context from the provider and fires this one request straight away with its
    // receiver; the account comes from BrokerContext, not from the argument given to start.
    brokerBackOfficeContextProvider.get()
        .findSponsHoldTxnDetails(brokerContext.getAccountId(), security, hin).fire(
        new AbstractReceiver<List<BrokerSponsHoldingTxnDetailProxy>>() {
          @Override
          public void onSuccess(List<BrokerSponsHoldingTxnDetailProxy> response) {
            getView().chessDetailTableView.getItems().clear();
            getView().chessDetailTableView.getItems().addAll(response);
          }
        });
  }

}
