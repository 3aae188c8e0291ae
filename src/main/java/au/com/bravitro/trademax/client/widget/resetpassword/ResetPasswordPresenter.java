/*
 * Drives a three-step password reset over a connection opened for each request: a username
 * submission, a security-code check, then the new password, plus a strength query the view makes
 * while the user types. Every step goes through sendRequestResetPassword, which connects through
 * the AnonymousClient, builds a RESET_PASSWORD_REQUEST message and passes the server's reply to a
 * handler for that step. When a RESET_PASSWORD_RESPONSE arrives, a successful reply moves the view
 * to its next mode and a failed one shows a message box. In both cases the handler then closes the
 * channel. The one client taken at construction is shared by all requests.
 */
package au.com.bravitro.trademax.client.widget.resetpassword;

import au.com.bravitro.trademax.client.connect.AnonymousClient;
import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCResetPasswordRequest;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.Stage;

import javax.validation.ValidatorFactory;

public class ResetPasswordPresenter extends AbstractDialogFXPresenter<ResetPasswordView> {

    private static final Logger logger = Logger.getLogger(ResetPasswordPresenter.class.getName());

    /**
     * Taken from the provider once in the constructor, so every doConnect and closeChannel call
     * goes through the same instance.
     */
    private AnonymousClient client;

    @Inject
    public ResetPasswordPresenter(final ResetPasswordView view,
                                  final SceneFactory sceneFactory,
                                  final Provider<AnonymousClient> clientProvider,
                                  final ValidatorFactory validatorFactory) {
        super(view, sceneFactory);
        this.client = clientProvider.get();
        // The view builds its form validation from this factory and then switches from its empty
        // state to the username step.
        view.init(validatorFactory);
    }

    @Override
    protected void configureDialogStage(Stage dialogStage) {
        // Giving the view the stage lets its setMode resize the window for each step.
        dialogStage.setResizable(false);
        dialogStage.setTitle("Reset Password");
        getView().setStage(dialogStage);
    }

    /**
     * Connects first and builds the message only in onSuccess, so nothing is sent when the
     * connection fails. The handler gets the server's reply, and the handler owns closing the
     * channel.
     */
    private void sendRequestResetPassword(final TCResetPasswordRequest.ResetPasswordType type,
                                          final String username,
                                          final String securityCode,
                                          final String newPassword,
                                          final RequestResponseHandler handler) {
        logger.log(Level.INFO, new StringBuilder().append("Sending reset password request type ")
                .append(type).toString());

        // This will create anonymous channel in order to send request
        client.doConnect(new AnonymousClient.ResponseHandler() {
            @Override
            public void onSuccess(ClientSession clientSession) {
                TCMessage.Builder message = clientSession.prepareMessage(TCMessage.MessageType.RESET_PASSWORD_REQUEST);
                TCResetPasswordRequest.Builder builder = TCResetPasswordRequest.newBuilder()
                        .setResetPasswordType(type)
                        .setUsername(username);
                // Optional fields are set only when given. For example, the USERNAME step passes
                // null for both, so its request carries only the type and the username.
                if (securityCode != null) {
                    builder.setSecurityCode(securityCode);
                }
                if (newPassword != null) {
                    builder.setNewPassword(newPassword);
                }
                message.setResetPasswordRequest(builder.build());
                // Send request
                clientSession.sendRequest(message.build(), handler);
            }

            @Override
            public void onFailure(Throwable cause) {
                // A failed connect is logged and reported to the user: the handler is never called,
                // and the channel is not closed here.
                logger.log(Level.WARNING, new StringBuilder().append("Failed to request reset password request type ")
                        .append(type).toString(), cause);
                showErrorMessage("Failed to connect to server, please try again later or contact Administrator.");
            }
        });
    }

    /**
     * Anchors the message box to the view's node and always uses the dialog's title.
     */
    private void showErrorMessage(String errorMessage) {
        new MessageBox().showMessage(getView().asNode(),
                "Reset Password",
                errorMessage);
    }

    /**
     * A blank username is rejected before any connection is made. The view trims the text, so
     * input that is only spaces counts as empty.
     */
    protected void sendResetPasswordCode(final String username) {
        // Validate username, show error message
        if (Strings.isNullOrEmpty(username)) {
            showErrorMessage("Please enter a valid username and try again.");
        } else {
            sendRequestResetPassword(TCResetPasswordRequest.ResetPasswordType.USERNAME, username, null, null, message -> {
                // Replies of any other message type are ignored by this handler.
                if (message.getMessageType() == TCMessage.MessageType.RESET_PASSWORD_RESPONSE) {
                    boolean success = message.getResetPasswordResponse().getSuccess();
                    // Success, enable security code container
                    if (success) {
                        getView().setMode(ResetPasswordView.Mode.SECURITY_CODE);
                    } else {
                        // show error message
                        showErrorMessage(new StringBuilder()
                                .append("Failed to request reset password for username ")
                                .append(username)
                                .append(", please try again later or contact Administrator.")
                                .toString());
                    }
                    // Close channel
                    closeClientChannel();
                }
            });
        }
    }


    /**
     * Only the security code is checked here. The username is re-read from the same field that the
     * first step checked.
     */
    protected void verifyResetPasswordCode(final String username, final String securityCode) {
        // Validate security code, show error message
        if (Strings.isNullOrEmpty(securityCode)) {
            showErrorMessage("Please enter a valid security code and try again.");
        } else {
            sendRequestResetPassword(TCResetPasswordRequest.ResetPasswordType.SECURITY_CODE, username, securityCode, null, message -> {
                if (message.getMessageType() == TCMessage.MessageType.RESET_PASSWORD_RESPONSE) {
                    boolean success = message.getResetPasswordResponse().getSuccess();
                    // Success, enable reset password container
                    if (success) {
                        getView().setMode(ResetPasswordView.Mode.RESET_PASSWORD);
                    } else {
                        // show error message
                        showErrorMessage(new StringBuilder()
                                .append("Invalid security code or security code has been expired, please try again.")
                                .toString());
                    }
                    // Close channel
                    closeClientChannel();
                }
            });
        }
    }

    /**
     * There is no local check here because the view validates length and matching before it calls
     * this method. On success, the OK button's handler closes the whole dialog.
     */
    protected void sendRequestUpdatePassword(final String username, final String securityCode, final String newPassword) {
        sendRequestResetPassword(TCResetPasswordRequest.ResetPasswordType.RESET_PASSWORD, username, securityCode, newPassword, message -> {
            if (message.getMessageType() == TCMessage.MessageType.RESET_PASSWORD_RESPONSE) {
                boolean success = message.getResetPasswordResponse().getSuccess();
                if (success) {
                    // show success message
                    MessageBox.ButtonDescriptor buttonDescriptor = MessageBox.ButtonDescriptor.newBuilder("OK")
                            .defaultButton()
                            .eventHandler(e -> close())
                            .build();
                    new MessageBox().showMessage(getView().asNode(),
                            "Reset Password",
                            "Updated new password successfully.",
                            buttonDescriptor);
                } else {
                    // show error message
                    showErrorMessage(new StringBuilder()
                            .append("Failed to request reset password for username ")
                            .append(username)
                            .append(", please try again later or contact Administrator.")
                            .toString());
                }
                // Close channel
                closeClientChannel();
            }
        });
    }

    protected void checkPasswordStrength(final String newPassword, final RequestResponseHandler handler) {
        // Sends the literal "username" with the new password and no security code. The caller's
        // handler gets the reply and must close the channel itself, as the view's handler does.
        sendRequestResetPassword(TCResetPasswordRequest.ResetPasswordType.CHECK_PASSWORD_STRENGTH, "username", null, newPassword, handler);
    }

    /**
     * Called by each reply handler once it has finished with the response, on the single client
     * shared by all requests.
     */
    protected void closeClientChannel() {
        client.closeChannel();
    }


    /**
     * Used both by the view's cancel action and by the OK button after a successful update.
     */
    protected void close() {
        dismiss();
    }

}
