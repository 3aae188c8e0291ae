/*
 * Runs a terms-and-conditions dialog and reports the user's decision through a Boolean callback.
 * start(callback) stores the callback and opens the dialog. configureDialogStage keeps the stage
 * invisible until the server check replies. If the terms were already accepted, the dialog closes
 * without showing. Otherwise the view's buttons call accepted() or declined(), and each of those
 * ends in dismiss(). onStop passes the accepted flag to the callback.
 */
package au.com.bravitro.trademax.client.widget.termsAndConditions;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.TermsAndConditionsProxy;
import au.com.bravitro.trademax.client.domain.UserTermsAndConditionsResponseProxy;
import au.com.bravitro.trademax.client.service.UserTermsAndConditionsContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.util.Callback;

public class TermsAndConditionsPresenter extends AbstractDialogFXPresenter<TermsAndConditionsView> {
  private Callback<Boolean, Void> callback;
  /**
   * Stays null until the check reply or a button sets it, so a stop before any decision hands null
   * to the callback.
   */
  private Boolean accepted = null;

  private UserTermsAndConditionsContext termsAndConditionsContext;
  /**
   * Filled from the check reply and sent back as-is by accepted(); an accept before that reply
   * arrives would send null.
   */
  private List<TermsAndConditionsProxy> termsAndConditionsProxies;

  @Inject
  public TermsAndConditionsPresenter(TermsAndConditionsView view,
      SceneFactory sceneFactory, UserTermsAndConditionsContext termsAndConditionsContext) {
    super(view, sceneFactory);
    this.termsAndConditionsContext = termsAndConditionsContext;
  }

  /**
   * Use this rather than start(Node), because onStop calls callback and would throw a
   * NullPointerException if it was never set.
   */
  public void start(Callback<Boolean, Void> callback) {
    this.callback = callback;
    start((Node) null);
  }
    
  @Override
  protected void configureDialogStage(final Stage stage) {
    // Opacity 0 hides the window until the check reply decides whether it needs to appear at all.
    stage.setOpacity(0);
    stage.setResizable(false);
    stage.setTitle("Terms And Conditions");

    termsAndConditionsContext.check()
      .fire(new AbstractReceiver<UserTermsAndConditionsResponseProxy>() {
          @Override public void onSuccess(UserTermsAndConditionsResponseProxy response) {
            termsAndConditionsProxies = response.getTermsAndConditions();
            if (!response.getAccepted()) {
              getView().setList(FXCollections.observableList(response.getTermsAndConditions()));
              stage.sizeToScene();
              stage.setOpacity(1);
            } else {
              // The server already records acceptance, so close at once and report true without
              // ever making the stage visible.
              accepted = true;
              dismiss();
            }
          }
        });
  }

  public void accepted() {
    // Set before the update round trip, so true is reported once dismiss follows a successful
    // update; if the update never succeeds, this receiver does not dismiss.
    accepted = true;

    termsAndConditionsContext.update(termsAndConditionsProxies)
      .fire(new AbstractReceiver<Void>() {
          @Override public void onSuccess(Void response) {
            dismiss();
          }
        });
  }

  public void declined() {
    accepted = false;
    dismiss();
  }

  @Override
  public void onStop() {
    super.onStop();
    callback.call(accepted);
  }
}
