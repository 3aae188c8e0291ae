/*
 * Button for one desktop: a label bound to the desktop's name that becomes an inline text field
 * for renaming. A primary click shows the desktop in the window. A double click starts renaming
 * for any desktop type except RISK; Enter or loss of focus saves the name, and Escape cancels. The
 * button follows the shared currentDesktop property to toggle a selected style class, and destroy
 * detaches its bindings and listeners.
 */
package au.com.bravitro.trademax.client.desktop;

import au.com.bravitro.trademax.client.TradeMaxWindow;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class DesktopButton extends StackPane {
  private final Label label = new Label();
  private final TextField textField = new TextField();
  private final Desktop desktop;
  private final SimpleObjectProperty<Desktop> currentDesktop;


  public DesktopButton(final Desktop desktop, final SimpleObjectProperty<Desktop> currentDesktop, final TradeMaxWindow window) {
    this.desktop = desktop;
    this.currentDesktop = currentDesktop;
    getStyleClass().add("desktopButtonPanel");
    setPrefWidth(96);
    label.textProperty().bind(desktop.getDesktopNameProperty());
    label.textFillProperty().set(Color.WHITE);
    // changeListener and focusListener are field initialisers, which run before this constructor
    // body, so both are already set when they are registered here and below.
    currentDesktop.addListener(changeListener);

    addEventHandler(MouseEvent.MOUSE_ENTERED, event -> getStyleClass().add("desktopPanelHovered"));
    addEventHandler(MouseEvent.MOUSE_EXITED, event -> getStyleClass().remove("desktopPanelHovered"));

    addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEvent -> {
      if (mouseEvent.isPrimaryButtonDown()) {
        // A double click first arrives as a press with a count of 1, so the desktop is shown
        // before renaming starts; counts above 2 do nothing.
        if (mouseEvent.getClickCount() == 1) {
          window.showDesktop(desktop);
        } else if (mouseEvent.getClickCount() == 2) {
          if (canRenameDesktop(desktop)) {
            label.setVisible(false);
            getChildren().add(textField);
            // The field is stacked over the hidden label and filled with the current name.
            textField.setText(label.getText());
            textField.requestFocus();
          }
        }
      }
    });

    textField.setOnKeyPressed(e -> {
      if(e.getCode().equals(KeyCode.ESCAPE)) {
        // Resetting the text first means any save that follows, such as one on focus loss, stores
        // the unchanged name.
        textField.setText(label.getText());
        getChildren().remove(textField);

        label.setVisible(true);
      }
    });
    textField.setOnAction(actionEvent -> saveDesktopName());
    textField.focusedProperty().addListener(focusListener);
    getChildren().add(label);
  }

  private boolean canRenameDesktop(final Desktop desktop) {
    if (desktop.getDesktopType() != DesktopType.RISK) {
      return true;
    }
    return false;
  }

  private void saveDesktopName() {
    // Blank or all-space text keeps the old name. In every case the field is removed and the label
    // is shown again, so a second call only sets the same name again.
    if (textField.getText().trim().length() > 0) {
      desktop.setDesktopName(textField.getText().trim());
    }
    getChildren().remove(textField);

    label.setVisible(true);
  }

  /**
   * Call this before discarding the button, because its listener on the shared currentDesktop
   * keeps the button reachable and updating.
   */
  public void destroy() {
    label.textProperty().unbind();
    label.textFillProperty().unbind();
    textField.focusedProperty().removeListener(focusListener);
    currentDesktop.removeListener(changeListener);
  }

  final ChangeListener<Desktop> changeListener = new ChangeListener<Desktop>() {
    @Override
    public void changed(final ObservableValue<? extends Desktop> observableValue, final Desktop oldDesktop,
                        final Desktop newDesktop) {
      // Compares by identity, so only this exact Desktop object marks the button as selected.
      if (desktop == newDesktop) {
        getStyleClass().add("desktopPanelSelected");
      } else {
        getStyleClass().remove("desktopPanelSelected");
      }
    }
  };

  final ChangeListener<Boolean> focusListener = (observableValue, wasFocused, focussed) -> {
    // Losing focus commits the edit in the same way Enter does.
    if (!focussed) {
      saveDesktopName();
    }
  };
}
