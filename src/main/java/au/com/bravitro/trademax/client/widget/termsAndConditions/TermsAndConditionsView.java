/*
 * Shows the dialog body loaded from FXML, with one underlined hyperlink per terms entry added to
 * vbox. Each link opens its entry's URL through desktopIntegration.browse. The presenter feeds
 * entries through setList, and the list listener turns them into links. The Accept and Decline
 * handlers forward to the presenter's accepted() and declined().
 */
package au.com.bravitro.trademax.client.widget.termsAndConditions;

import au.com.bravitro.trademax.client.domain.TermsAndConditionsProxy;
import au.com.bravitro.trademax.client.support.DesktopIntegration;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.VBox;

public class TermsAndConditionsView extends AbstractFXView<TermsAndConditionsPresenter> {
  @FXML private VBox vbox;
  /**
   * Owned by the view: setList copies into it rather than swapping it out, so the listener
   * attached in the constructor keeps receiving changes.
   */
  private ObservableList<TermsAndConditionsProxy> list = FXCollections.observableArrayList();
  /**
   * Holds only the hyperlinks this view added, so the rebuild removes those and leaves the other
   * FXML children of vbox in place.
   */
  private final List<Hyperlink> links = new ArrayList<Hyperlink>();
    
  @Inject
  public TermsAndConditionsView(final DesktopIntegration desktopIntegration) {
    initWidget(FXBinder.createAndBindUi(this));
    vbox.setAlignment(Pos.CENTER);
    // Each change replaces the previously added links in vbox with a link for every element
    // currently in the list, not just the changed ones.
    list.addListener(new ListChangeListener<TermsAndConditionsProxy>() {
        @Override
        public void onChanged(final ListChangeListener.Change<? extends TermsAndConditionsProxy> change) {
          vbox.getChildren().removeAll(links);
          links.clear();
          for (final TermsAndConditionsProxy termsAndConditionsProxy : change.getList()) {
            Hyperlink hyperlink = new Hyperlink(termsAndConditionsProxy.getName());
            hyperlink.setText(termsAndConditionsProxy.getName());
            hyperlink.addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent actionEvent) {
                  // Each handler captures its own loop entry, so every link opens the URL of the
                  // entry it was built from.
                  desktopIntegration.browse(termsAndConditionsProxy.getUrl());
                }
              });
            hyperlink.setUnderline(true);
            VBox.setMargin(hyperlink, new Insets(0.0, 0.0, 0.0, 5.0));
            vbox.getChildren().add(hyperlink);
            links.add(hyperlink);
          }
        }
      });
  }

  @FXML public void onDecline(ActionEvent event) {
    getPresenter().declined();
  }

  @FXML public void onAccept(ActionEvent event) {
    getPresenter().accepted();
  }

  /**
   * Clear and addAll are two separate changes, and each one rebuilds the links. Replacing 2
   * entries with 3 first leaves zero links, then 3.
   */
  public void setList(ObservableList<TermsAndConditionsProxy> list) {
    this.list.clear();
    this.list.addAll(list);
  }
}
