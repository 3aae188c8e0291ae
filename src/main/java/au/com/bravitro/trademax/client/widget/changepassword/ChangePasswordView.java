/*
 * Builds the change-password form and checks it in two stages. As the user types a new password, a
 * debounced request asks the client context to rate its strength, and only a Strong or Very Strong
 * rating enables Change. Pressing Change runs the bean-validation getters and sends the change
 * request only if they all pass. init must run before any typing, since it stores the context
 * provider and binds the properties to the fields.
 */
package au.com.bravitro.trademax.client.widget.changepassword;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import javax.validation.ValidatorFactory;
import javax.validation.constraints.AssertTrue;
import javax.validation.groups.Default;

public class ChangePasswordView extends AbstractFXView<ChangePasswordPresenter> {

	private static final String GUIDELINE_TEXT = "Please ensure you keep within these guidelines to enter a stronger password.\n\n"
			+ "\t\u25aa Is at least 8 characters long.\n"
			+ "\t\u25aa A mixture of both uppercase and lowercase letters.\n"
			+ "\t\u25aa A mixture of letters and numbers.\n"
			+ "\t\u25aa Inclusion of at least one special character. ( i.e. ! @ # ? ] )\n\n"
			+ "Note: Avoid using names, personal data, dictionary words or commonly used passwords.";

	@FXML VBox mainVBox;
	@FXML Label displayMessage;
	@FXML TextField currentPasswordTextField;
	@FXML TextField newPasswordTextField;
	@FXML TextField confirmPasswordTextField;
	@FXML Button cancelButton;
	@FXML Button changeButton;
	@FXML Label passwordErrorMessageLbl;
	@FXML Label passwordStrengthLbl;
	@FXML Label passwordGuidelineLbl;
	@FXML Label errorMessageLbl;

	private Provider<ClientContext> clientContextProvider;
	private FormValidator<ChangePasswordView> formValidator;
	/**
	 * Validation and the strength check read these properties rather than the text fields; init
	 * binds each one both ways to its field.
	 */
	private final SimpleObjectProperty<String> currentPassword = new SimpleObjectProperty<>(this, "currentPassword");
	private final SimpleObjectProperty<String> newPassword = new SimpleObjectProperty<>(this, "newPassword");
	private final SimpleObjectProperty<String> confirmPassword = new SimpleObjectProperty<>(this, "confirmPassword");
	/**
	 * Replaced on every key release, because a cancelled java.util.Timer cannot schedule further
	 * tasks.
	 */
	private Timer delayTimer = new Timer();

	@Inject
	public ChangePasswordView() {
		initWidget(FXBinder.createAndBindUi(this));
		passwordErrorMessageLbl.setText("The entered password does not meet our password policy guidelines.");
		passwordErrorMessageLbl.setVisible(false);
		passwordStrengthLbl.setVisible(false);

		errorMessageLbl.setText("Incorrect Current Password");
		errorMessageLbl.setVisible(false);

		// Replaces whatever FXBinder assigned here with a fresh bold label. That label is not in
		// the layout until setDisplayMessage inserts it.
		displayMessage = new Label();
		displayMessage.setFont(Font.font(null, FontWeight.BOLD, 16));

		passwordGuidelineLbl.setText(GUIDELINE_TEXT);
		passwordGuidelineLbl.setWrapText(true);

		changeButton.setDisable(true);

		// Debounce: check the password strength 300 ms after the last key release
		newPasswordTextField.setOnKeyReleased((KeyEvent e) -> {
			// Cancelling the pending task drops the earlier check. Typing "abc" with gaps under
			// 300 ms therefore sends one request, for "abc".
			delayTimer.cancel();
			delayTimer = new Timer();
			delayTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// The task runs on the timer's own thread, so the check is handed back to the
					// JavaFX application thread, where controls may be changed.
					Platform.runLater(() -> {
						processKeyEvent();
					});
				}
			}, 300L);
		});
	}

	public void init(ValidatorFactory validatorFactory,
			Provider<ClientContext> clientContextProvider) {
		this.clientContextProvider = clientContextProvider;
		formValidator = new FormValidator<>(validatorFactory, this)
				.bindBidirectional(currentPassword, currentPasswordTextField.textProperty())
				.bindBidirectional(newPassword, newPasswordTextField.textProperty())
				.bindBidirectional(confirmPassword, confirmPasswordTextField.textProperty());
		// Errors are shown both by CSS styling and by a popup to the right of the field. Bean
		// Validation reports a failing boolean getter under its property name, such as longEnough
		// for isLongEnough. The path mappings attach each rule's message to the field it concerns.
		new CompositeErrorVisualizer(
				new CssErrorVisualizer(),
				new ErrorInfoPopupVisualizer(Side.RIGHT)
				)
		.addMapping(newPassword, newPasswordTextField)
		.addMapping(confirmPassword, confirmPasswordTextField)
		.addPathMapping("newPasswordDifferent", "newPassword")
		.addPathMapping("longEnough", "newPassword")
		.addPathMapping("alphanumeric", "newPassword")
		.addPathMapping("confirmEqualToNew", "confirmPassword")
		.attachTo(formValidator);
	}

	private void processKeyEvent() {
		// Clears the last rating and disables Change before asking again, so an old Strong result
		// cannot leave the button enabled for edited text. An empty field sends no request and
		// leaves everything hidden and disabled.
		passwordErrorMessageLbl.setVisible(false);
		passwordStrengthLbl.setVisible(false);
		changeButton.setDisable(true);
		String newPasswordStr = newPassword.get();
		if (!Strings.isNullOrEmpty(newPasswordStr)) {
			clientContextProvider.get()
			.checkPasswordStrength(newPasswordStr).fire(new AbstractReceiver<String>() {

				@Override
				public void onSuccess(String response) {
					passwordStrengthLbl.setText(response);

					// Only these two ratings enable Change. Any other reply text is still shown,
					// but the button stays disabled and the text keeps the colour of the previous
					// rating.
					if ("Strong".equalsIgnoreCase(response) || "Very Strong".equalsIgnoreCase(response)) {
						passwordStrengthLbl.setTextFill(Color.GREEN);
						changeButton.setDisable(false);
					} else if ("Medium".equalsIgnoreCase(response)) {
						passwordStrengthLbl.setTextFill(Color.ORANGE);
						passwordErrorMessageLbl.setVisible(true);
					} else if ("Weak".equalsIgnoreCase(response) || "Very Weak".equalsIgnoreCase(response)) {
						passwordStrengthLbl.setTextFill(Color.RED);
						passwordErrorMessageLbl.setVisible(true);
					}

					passwordStrengthLbl.setVisible(true);
				}
			});
		}
	}


	@AssertTrue(message = "Must be at least 8 characters.")
	public boolean isLongEnough() {
		// Counts the characters of the new password: "abc12345" has 8 and passes, while "abc1234"
		// fails.
		if (newPassword.get().length() >= 8)
			return true;
		return false;
	}

	@AssertTrue(message = "Passwords do not match.")
	public boolean isConfirmEqualToNew() {
		return confirmPassword.get().equals(newPassword.get());
	}

	@AssertTrue(message = "New password must not be the same as current password.")
	public boolean isNewPasswordDifferent() {
		return !newPassword.get().equals(currentPassword.get());
	}

	@FXML
	public void onCancel(ActionEvent event) {
		getPresenter().cancel();
	}

	@FXML
	public void onChange(ActionEvent event) {
		// Hides any earlier incorrect-password message, then validates the Default group. If
		// validation fails, no request is sent and the visualizers show the errors.
		errorMessageLbl.setVisible(false);
		if (formValidator.validate(Default.class)) {
			clientContextProvider.get()
			.changePassword(currentPassword.get(), newPassword.get()).fire(new AbstractReceiver<Boolean>() {

				@Override
				public void onSuccess(Boolean response) {
					if (response) {
						getPresenter().success();
					} else {
						// A false reply keeps the dialog open with the incorrect-password label
						// shown.
						errorMessageLbl.setVisible(true);
					}
				}
			});
		}
	}

	public void setDisplayMessage(String message) {
		// Inserts the label at the top of mainVBox on first use only, since the same node cannot
		// be added twice. Later calls just change its text.
		if (!mainVBox.getChildren().contains(displayMessage)) {
			mainVBox.getChildren().add(0, displayMessage);
		}

		displayMessage.setText(message);
	}

	public Button getCancelButton() {
		return cancelButton;
	}
}
