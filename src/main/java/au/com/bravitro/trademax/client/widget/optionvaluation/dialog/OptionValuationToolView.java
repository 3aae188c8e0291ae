/*
 * Builds the dialog's content as a vertical box: the injected valuation component sits above a
 * centred Close button with 5-unit margins above and below. Clicking Close is forwarded to the
 * presenter. The presenter reaches the component through the getter to initialise it, show options
 * in it and destroy it. Focus requests go straight to the component.
 */
package au.com.bravitro.trademax.client.widget.optionvaluation.dialog;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.widget.optionvaluation.component.OptionValuationToolComponent;

import com.google.inject.Inject;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

public class OptionValuationToolView extends AbstractFXView<OptionValuationToolPresenter>{
  private final OptionValuationToolComponent optionValuationComponent;

  @Inject
  public OptionValuationToolView(OptionValuationToolComponent optionValuationComponent) {
    this.optionValuationComponent = optionValuationComponent;
    
    final Button closeButton = new Button("Close");
    closeButton.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent actionEvent) {
        // getPresenter is read at click time, so the presenter only needs to be attached before
        // the button is pressed.
        getPresenter().onCloseClicked();        
      }
    });
    
    final VBox container = new VBox();
    // setAll replaces any existing children with exactly the component and the button.
    container.getChildren().setAll(optionValuationComponent, closeButton);
    container.setAlignment(Pos.CENTER);
    VBox.setMargin(closeButton, new Insets(5, 0, 5, 0));
    
    initWidget(container);
  }

  
  public OptionValuationToolComponent getOptionValuationComponent() {
    return optionValuationComponent;
  }


  public void initFocus() {
    optionValuationComponent.initFocus();
  }
}
