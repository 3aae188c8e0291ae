/*
 * JavaFX view for the reset dialog that shows one of three containers at a time, chosen by Mode,
 * and forwards button actions with trimmed text to the presenter. Text typed into the new password
 * field is debounced, then sent to the server for a strength rating. The change button is enabled
 * only when the rating is Strong or Very Strong. Bean Validation constraints on isLongEnough and
 * isConfirmEqualToNew, checked by a FormValidator over properties bound to the two password
 * fields, gate the final submit. The presenter must call init, which moves the view from no
 * container to the EMAIL step.
 */
package au.com.bravitro.trademax.client.widget.resetpassword;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.google.common.base.Strings;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.validation.ValidatorFactory;
import javax.validation.constraints.AssertTrue;
import javax.validation.groups.Default;

public class ResetPasswordView extends AbstractFXView<ResetPasswordPresenter> {

  /**
   * Displayed as guidance only. The code itself enforces just the 8-character minimum in
   * isLongEnough and the server's strength rating.
   */
  private final static String GUIDELINE_TEXT = "Please ensure you keep within these guidelines to enter a stronger password.\n\n" +
          "\t\u25AA Is at least 8 characters long.\n" +
          "\t\u25AA A mixture of both uppercase and lowercase letters.\n" +
          "\t\u25AA A mixture of letters and numbers.\n" +
          "\t\u25AA Inclusion of at least one special character. ( i.e. ! @ # ? ] )\n\n" +
          "Note: Avoid using names, personal data, dictionary words or commonly used passwords.";
  @FXML
  private VBox emailContainer;

  @FXML
  private VBox securityCodeContainer;

  @FXML
  private VBox resetPasswordContainer;

  @FXML
  private VBox content;

  @FXML
  private TextField emailTxt;

  @FXML
  private TextField securityCodeTxt;

  @FXML
  private TextField newPasswordTxt;

  @FXML
  private TextField confirmPasswordTxt;

  @FXML
  Button changeButton;

  @FXML
  Label passwordErrorMessageLbl;
  @FXML
  Label passwordStrengthLbl;
  @FXML
  Label passwordGuidelineLbl;
  @FXML
  Label errorMessageLbl;




  private FormValidator<ResetPasswordView> formValidator;

  private Stage stage;

  /**
   * Bound in both directions to the field's text in init. The validation getters read this
   * property rather than the text field.
   */
  private final SimpleObjectProperty<String> newPassword =
          new SimpleObjectProperty(this, "newPassword");

  private final SimpleObjectProperty<String> confirmPassword =
          new SimpleObjectProperty(this, "confirmPassword");

  /**
   * Replaced on each key release, because a cancelled java.util.Timer cannot schedule new tasks.
   */
  private Timer delayTimer;


  public ResetPasswordView() {
    super();
    this.delayTimer = new Timer();

    // Prepare UI
    final Node ui = FXBinder.createAndBindUi(this);
    // Must run before the label and field setup below, since the @FXML fields are filled by the
    // binding.
    initWidget(ui);


    // Init New Password Warning
    passwordErrorMessageLbl.setText("The entered password does not meet our password policy guidelines.");
    passwordErrorMessageLbl.setVisible(false);

    passwordStrengthLbl.setVisible(false);
    passwordGuidelineLbl.setText(GUIDELINE_TEXT);
    passwordGuidelineLbl.setWrapText(true);

    newPasswordTxt.setOnKeyReleased(e -> {
      // Delay 300 milliseconds before process key event
      delayTimer.cancel();
      delayTimer = new Timer();
      delayTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // TimerTask runs on the timer's own thread, and processKeyEvent touches controls, so the
          // work is moved onto the JavaFX thread.
          Platform.runLater(() -> {
            processKeyEvent();
          });
        }
      }, 300);
    });

    // Init Mode
    setMode(null);
  }


  protected void init(final ValidatorFactory validatorFactory) {
    // Each password property is linked to its text field so the validator checks the current text.
    formValidator = new FormValidator<>(validatorFactory, this)
            .bindBidirectional(newPassword, newPasswordTxt.textProperty())
            .bindBidirectional(confirmPassword, confirmPasswordTxt.textProperty());

    CompositeErrorVisualizer visualizer = new CompositeErrorVisualizer(new CssErrorVisualizer(),
            new ErrorInfoPopupVisualizer(Side.RIGHT));
    visualizer.addMapping(newPassword, newPasswordTxt)
            .addMapping(confirmPassword, confirmPasswordTxt);
    // Maps violations of the isLongEnough constraint (bean property "longEnough") onto the new
    // password field's visual error.
    visualizer.addPathMapping("longEnough", "newPassword");
    visualizer.addPathMapping("confirmEqualToNew", "confirmPassword");
    visualizer.attachTo(formValidator);

    // Init Reset Password Mode
    setMode(Mode.EMAIL);
  }

  protected void setStage(Stage stage) {
    this.stage = stage;
  }

  @AssertTrue(message = "Must be at least 8 characters.")
  public boolean isLongEnough() {
    // For example, "abc1234" (7 characters) fails and "abc12345" (8 characters) passes.
    if (newPassword.get().length() >= 8) {
      return true;
    } else {
      return false;
    }

  }

  @AssertTrue(message = "Passwords do not match.")
  public boolean isConfirmEqualToNew() {
    // The comparison is exact and case-sensitive, so "Secret1" and "secret1" do not match.
    return confirmPassword.get().equals(newPassword.get());
  }


  /**
   * Reset Mode, default to enter username as mode
   */
  enum Mode {
    EMAIL,
    SECURITY_CODE,
    RESET_PASSWORD
  }

  /**
   * The button is disabled and the labels are hidden first, so a stale rating cannot leave the
   * button enabled while a new request is pending. Empty text sends no request and keeps the
   * button disabled.
   */
  private void processKeyEvent() {
    // Reset state
    passwordErrorMessageLbl.setVisible(false);
    passwordStrengthLbl.setVisible(false);
    changeButton.setDisable(true);

    String newPasswordStr = newPassword.get();
    if (!(Strings.isNullOrEmpty(newPasswordStr))) {
      // Send request to Server
      getPresenter().checkPasswordStrength(newPasswordStr, responseMessage -> {
        if (responseMessage.getMessageType() == TCMessage.MessageType.RESET_PASSWORD_RESPONSE) {
          String passwordStrength = responseMessage.getResetPasswordResponse().getPasswordStrength();
          passwordStrengthLbl.setText(passwordStrength);
          // Matching ignores case. A rating outside these five values is shown in the label's
          // existing colour, with no error message and the button still disabled.
          if ("Strong".equalsIgnoreCase(passwordStrength) || "Very Strong".equalsIgnoreCase(passwordStrength)) {
            passwordStrengthLbl.setTextFill(Color.GREEN);
            changeButton.setDisable(false);
          } else if ("Medium".equalsIgnoreCase(passwordStrength)) {
            passwordStrengthLbl.setTextFill(Color.ORANGE);
            passwordErrorMessageLbl.setVisible(true);
          } else if ("Weak".equalsIgnoreCase(passwordStrength) || "Very Weak".equalsIgnoreCase(passwordStrength)) {
            passwordStrengthLbl.setTextFill(Color.RED);
            passwordErrorMessageLbl.setVisible(true);
          }
          passwordStrengthLbl.setVisible(true);

          // Close channel
          getPresenter().closeClientChannel();
        }
      });
    }
  }


  /**
   * A null mode clears the content and sizes nothing. For example, EMAIL shows emailContainer at
   * 480x140, SECURITY_CODE at 480x180 and RESET_PASSWORD at 600x380. The window itself is resized
   * only once setStage has run; before that, only the preferred size is set.
   */
  protected void setMode(Mode mode) {
    // Reset UI before change the mode
    content.getChildren().clear();

    Node container = null;
    double stageHeight = 0;
    double stageWidth = 0;
    if (mode != null) {

      // Enable container base on mode
      switch (mode) {
        case EMAIL:
          container = emailContainer;
          stageHeight = 140;
          stageWidth = 480;
          break;

        case SECURITY_CODE:
          container = securityCodeContainer;
          stageHeight = 180;
          stageWidth = 480;
          break;
        case RESET_PASSWORD:
          container = resetPasswordContainer;
          stageHeight = 380;
          stageWidth = 600;
          break;
      }
    }

    // Add container if found
    if (container != null) {
      content.getChildren().add(container);
      content.setPrefHeight(stageHeight);
      content.setPrefWidth(stageWidth);
      if (stage != null) {
        stage.setHeight(stageHeight);
        stage.setWidth(stageWidth);
      }
    }

  }


  @FXML
  public void onSubmitEmail() {
    // The presenter rejects the value if it is empty after trimming.
    getPresenter().sendResetPasswordCode(emailTxt.getText().trim());
  }

  @FXML
  public void onSubmitSecurityCode() {
    getPresenter().verifyResetPasswordCode(emailTxt.getText().trim(), securityCodeTxt.getText().trim());
  }

  @FXML
  public void onChangeNewPassword() {
    errorMessageLbl.setVisible(false);
    // Only the first violation returned by the iterator is shown, even when both constraints fail.
    if (!formValidator.validate(Default.class)) {
      errorMessageLbl.setVisible(true);
      errorMessageLbl.setText(formValidator.getViolations().iterator().next().getMessage());
    } else {
      // Unlike the other fields, the new password is sent untrimmed, so leading or trailing spaces
      // become part of it.
      getPresenter().sendRequestUpdatePassword(emailTxt.getText().trim(), securityCodeTxt.getText().trim(), newPasswordTxt.getText());
    }
  }

  @FXML
  public void onCancel() {
    // Dismisses the dialog through the presenter at any step.
    getPresenter().close();
  }

}
