/*
 * Shows failure messages in one shared dialog. The first call opens a MessageBox with an Ok
 * button, and further calls while that box is open are appended to it instead of opening another
 * box. The single instance keeps the open box in a field, and the Ok handler clears that field.
 */
package au.com.bravitro.trademax.client.context;

import au.com.bravitro.trademax.client.support.MessageBox;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

public class InvocationFailureErrorPopup {

  private static final InvocationFailureErrorPopup instance = new InvocationFailureErrorPopup();

  public static InvocationFailureErrorPopup getInstance() {
    return instance;
  }

  private InvocationFailureErrorPopup() {
  }

  private MessageBox messageBox;

  public void showMessage(String title, String message) {
    // Passes no parent node to the three-argument form.
    showMessage(null, title, message);
  }

  public void showMessage(Node parent, String title, String message) {
    if (messageBox == null) {
      messageBox = new MessageBox();
      messageBox.showMessage(parent, title, message, new MessageBox.ButtonDescriptor[]{
          MessageBox.ButtonDescriptor.newBuilder("Ok").defaultButton().eventHandler(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                  messageBox = null;
                }

              }).build()});
    } else {
      // Title and message are joined by a newline, so "Order" and "Rejected" append those two
      // words on separate lines.
      messageBox.appendToMessage(title + "\n" + message);
    }
  }

}
