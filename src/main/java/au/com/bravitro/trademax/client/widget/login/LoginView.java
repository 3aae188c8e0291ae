package au.com.bravitro.trademax.client.widget.login;

import au.com.bravitro.trademax.client.support.PlatformSupport;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.pinfield.PinField;

import com.google.common.base.Strings;
import com.google.inject.Inject;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.TextFlow;

/**
 * The Class LoginView.
 */
public class LoginView extends AbstractFXView<LoginPresenter> {

    /** The Constant PANE_LOGIN. */
    private static final int PANE_LOGIN = 0;

    /** The Constant PANE_MFA. */
    private static final int PANE_MFA = 1;

    /** The username. */
    @FXML
    private TextField username;

    /** The password. */
    @FXML
    private PasswordField password;

    /** The message. */
    @FXML
    private TextFlow message;

    /** The client download link. */
    @FXML
    private Hyperlink clientDownloadLink;

    /** The login button. */
    @FXML
    private Button loginButton;

    /** The mfa message. */
    @FXML
    private TextFlow mfaMessage;

    /** The image view. */
    @FXML
    private ImageView imageView;

    /** The mfa code. */
    @FXML
    private PinField mfaCode;

    /** The tab pane. */
    @FXML
    private TabPane tabPane;

    /** The mfa tab, in the tab pane only on the code step. */
    @FXML
    private Tab mfaTab;

    /** The platform support. */
    private final PlatformSupport platformSupport;

    /**
     * Instantiates a new login view.
     *
     * @param platformSupport
     *            the platform support
     */
    @Inject
    public LoginView(final PlatformSupport platformSupport) {
        this.platformSupport = platformSupport;
        // The @FXML fields below are used only after this binding call.
        initWidget(FXBinder.createAndBindUi(this));
        imageView.setImage(new Image(getClass().getResourceAsStream("/images/light-logo.png")));

        // The caption is a styled Label graphic rather than button text, so the
        // "login-button-label" class applies to it.
        final Label label = new Label("Login");
        label.getStyleClass().add("login-button-label");
        loginButton.setGraphic(label);
        tabPane.getTabs().remove(mfaTab);
    }

    /**
     * On connection settings.
     *
     * @param event
     *            the event
     */
    public void onConnectionSettings(final ActionEvent event) {
        // There is no @FXML here. FXML can still resolve the method because it is public.
        getPresenter().showConnectionSettings();
    }

    /**
     * On login.
     *
     * @param event
     *            the event
     */
    @FXML
    public void onLogin(final ActionEvent event) {
        doLogin();
    }

    /**
     * On mfa complete.
     *
     * @param event
     *            the event
     */
    @FXML
    public void onMfaComplete(final ActionEvent event) {
        // Finishing the PIN and pressing Login both go through doLogin, so both resend the
        // username and password with the current code.
        doLogin();
    }

    /**
     * On reset password.
     *
     * @param event
     *            the event
     */
    @FXML
    public void onResetPassword(final ActionEvent event) {
        getPresenter().showResetPassword();
    }

    /**
     * On mfa back.
     *
     * @param event
     *            the event
     */
    @FXML
    public void onMfaBack(final ActionEvent event) {
        showLoginPane();
    }

    /**
     * On close.
     *
     * @param event
     *            the event
     */
    @FXML
    public void onClose(final ActionEvent event) {
        getPresenter().loginCancelled();
    }

    /**
     * Do login.
     */
    public void doLogin() {
        hideClientDownloadLink();
        final String usernameStr = username.getText();
        final String passwordStr = password.getText();
        // An empty username or password never reaches the presenter. An empty MFA code is allowed
        // and means a first attempt without a second factor.
        if (Strings.isNullOrEmpty(usernameStr) || Strings.isNullOrEmpty(passwordStr)) {
            setMessage("Please input valid username and password", true);
        } else {
            // The code is empty when sent from the login pane, because both pane switches clear
            // it.
            getPresenter().login(usernameStr, passwordStr, mfaCode.getText());
        }
    }

    /**
     * Show mfa pane.
     */
    public void showMfaPane() {
        if (!tabPane.getTabs().contains(mfaTab)) {
            tabPane.getTabs().add(PANE_MFA, mfaTab);
        }
        tabPane.getSelectionModel().select(PANE_MFA);
        // The code is cleared so a stale PIN is not submitted with the next attempt.
        mfaCode.setText("");
        mfaCode.requestFocus();
    }

    /**
     * Show login pane.
     */
    public void showLoginPane() {
        // The code is cleared before returning so the next login sends no code, which lets the
        // server prompt for MFA again.
        mfaCode.setText("");
        clearMessage();
        tabPane.getSelectionModel().select(PANE_LOGIN);
        tabPane.getTabs().remove(mfaTab);
    }

    /**
     * Sets the message.
     *
     * @param message
     *            the message
     * @param isError
     *            the is error
     */
    public void setMessage(final String message, final boolean isError) {
        // A new label is built each call, and the target pane's children are replaced, so each
        // pane shows at most one message.
        final Label label = new Label(message);
        label.setWrapText(true);
        label.setText(message);
        // A fixed preferred width gives wrapText a width to wrap at.
        label.setPrefWidth(440);
        label.getStyleClass().add("login-message");
        // Errors get the "error" style class; other messages are centered instead.
        if (isError) {
            label.getStyleClass().add("error");
        } else {
            label.setAlignment(Pos.CENTER);
        }

        // Only the currently selected pane receives the message. The other pane keeps whatever it
        // showed before.
        if (tabPane.getSelectionModel().isSelected(PANE_LOGIN)) {
            this.message.getChildren().clear();
            this.message.getChildren().add(label);
            this.message.setVisible(true);
        }
        if (tabPane.getSelectionModel().isSelected(PANE_MFA)) {
            mfaMessage.getChildren().clear();
            mfaMessage.getChildren().add(label);
            mfaMessage.setVisible(true);
        }
    }

    /**
     * Reset fields.
     */
    public void resetFields() {
        mfaCode.setText("");
    }

    /**
     * Clear message.
     */
    public void clearMessage() {
        // Both panes are cleared, whichever one is currently selected.
        message.setVisible(false);
        message.getChildren().clear();
        mfaMessage.setVisible(false);
        mfaMessage.getChildren().clear();
    }

    /**
     * Disable user input.
     *
     * @param disableUserInput
     *            the disable user input
     */
    public void disableUserInput(final boolean disableUserInput) {
        // Only the credential fields and the Login button are toggled. Close, back and the links
        // stay usable during an attempt.
        username.setDisable(disableUserInput);
        password.setDisable(disableUserInput);
        mfaCode.setDisable(disableUserInput);
        loginButton.setDisable(disableUserInput);
    }

    /**
     * Hide client download link.
     */
    public void hideClientDownloadLink() {
        clientDownloadLink.setVisible(false);
    }

    /**
     * Show client download link.
     */
    public void showClientDownloadLink() {
        clientDownloadLink.setVisible(true);
    }

    /**
     * Focus input.
     */
    public void focusInput() {
        username.requestFocus();
    }

    /**
     * On download client.
     *
     * @param actionEvent
     *            the action event
     */
    @FXML
    public void onDownloadClient(final ActionEvent actionEvent) {
        platformSupport.openUrl("https://downloads.vendor.example/");
    }
}
