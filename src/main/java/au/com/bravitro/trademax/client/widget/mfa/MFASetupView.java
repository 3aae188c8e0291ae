/*
 * Holds the FXML-bound screens of the two-factor setup dialog and swaps one at a time into the
 * content box according to Mode. Each action asks the ClientContext from the provider for a server
 * request and handles the reply in an AbstractReceiver. Reading the MFA type picks the enable or
 * disable screen; enabling shows a QR code and secret and moves to verification. Verifying a code
 * moves to the success screen, and a successful disable closes the dialog. Outcomes go back
 * through the presenter's success and close, and notifications go through the event bus, so init
 * must run before any action.
 */
package au.com.bravitro.trademax.client.widget.mfa;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.MFAInfoProxy;
import au.com.bravitro.trademax.client.domain.types.MFATypeProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Window;

public class MFASetupView extends AbstractFXView<MFASetupPresenter>
{
	enum Mode
	{
		ENROLL,
		ENABLE,
		DISABLE,
		VERIFY,
		SUCCESS
	}

	@FXML
	Pane 				main;
	
	@FXML
	Pane enrollContainer;
	@FXML
	Pane enrollExpiryBox;
	@FXML
	Label enrollExpiryLbl;
	@FXML
	Button enrolCancelButton;
	
	@FXML
	Label 				displayMessage;
	@FXML
	Pane enabledContainer;
	@FXML
	Label 				enabledMfaStatusLbl;
	@FXML
	Button 				enableButton;
	@FXML
	Pane disabledContainer;
	@FXML
	Label 				disabledMfaStatusLbl;	
	@FXML
	Button 				disableButton;
	
	@FXML
	Button 				verifyButton;

	@FXML
	VBox 				verifyContainer;
	
	@FXML
	VBox 				successContainer;
	
	@FXML
	ImageView           qrCodeImageView;
	
	@FXML
	TextField           secretCodeTextField;
	
	@FXML
	TextField           verificationCodeTextField;
	
	@FXML
	TextField disableVerificationCodeTextField;
	
	@FXML
	VBox content;
	@FXML
	ImageView verificationImageView;
	
	public MFASetupView()
	{
		super();
		
		initWidget(FXBinder.createAndBindUi(this));
		
		// With a null mode, setMode only clears the content and never looks up the window, so it
		// can run here before the view belongs to a scene.
		setMode(null);
	
		// This label is created in code rather than taken from the FXML, and is added to main only
		// when setDisplayMessage is first called.
		displayMessage = new Label();
		displayMessage.setFont(Font.font(null, FontWeight.BOLD, 12));
		verificationImageView.setImage(new Image(getClass().getResourceAsStream("/images/verification.png")));
	}
	
	protected void init(final Provider<ClientContext> clientContextProvider, final EventBus eventBus)
	{
		this.clientContextProvider = clientContextProvider;
		this.eventBus = eventBus;
	}
	
	protected void start()
	{
		clientContextProvider.get().getMFAType().fire(new AbstractReceiver<MFATypeProxy>() {
			
			@Override
			public void onSuccess(final MFATypeProxy response) {
				// A TOTP answer shows the disable screen; any other answer, including null, shows
				// the enable screen.
				if (response == MFATypeProxy.TOTP)
				{
					setMode(Mode.DISABLE);
				} else {
					setMode(Mode.ENABLE);
				}
			}
		});
	}
	
	protected void startEnroll(Date serverTime, Date mfaEnrollExpiry) {
		// Without both dates no expiry can be shown, so enrolment falls back to the enable screen
		// with the enrolment cancel button hidden. Otherwise the label shows the time left from
		// the server time until the expiry.
		if (serverTime == null || mfaEnrollExpiry == null) {
			enrolCancelButton.setVisible(false);
			setMode(Mode.ENABLE);
		} else {
			enrollExpiryLbl.setText(DateUtil.timeUntil(serverTime, mfaEnrollExpiry));
			enrollExpiryBox.setVisible(true);
			setMode(Mode.ENROLL);
		}
	}
	
	/**
	 * Clears the content first, so a null mode leaves it empty. Heights default to 440 for the
	 * content and 488 for the window, 48 pixels apart; VERIFY raises them to 600 and 648, keeping
	 * the same gap.
	 */
	protected void setMode(final Mode mode)
	{
		content.getChildren().clear();
		Node node = null;
		int contentHeight = 440;
		int windowHeight = 488;
		if (mode != null)
			switch (mode) {
			case ENROLL:
				node = enrollContainer;
				break;
			case ENABLE:
				node = enabledContainer;
				break;
			case DISABLE:
				node = disabledContainer;
				break;
			case VERIFY:
				node = verifyContainer;
				contentHeight = 600;
				windowHeight = 648;
				break;
			case SUCCESS:
				node = successContainer;
				break;
			default:
				break;
			}
		if (node != null)
		{
			// Resize the content and its window to fit the selected mode
			content.setPrefHeight(contentHeight);
			// The window is found through the content's scene, so this path needs the view to be
			// showing in a window already.
			Window window = content.getScene().getWindow();
			window.setHeight(windowHeight);
			content.getChildren().add(node);
		}
	}
	
	public void onEnrolCancel() {
		getPresenter().success(); // Need to say success so callback fired at end
		getPresenter().close();
	}
	
	public void onEnable()
	{
		clientContextProvider.get().initialiseEnableMFA().fire(new AbstractReceiver<MFAInfoProxy>() {
			
			@Override
			public void onSuccess(final MFAInfoProxy mfaInfoProxy)
			{
				// The barcode arrives as Base64 text. The decoded bytes are loaded as the QR code
				// image, and the secret is also shown as plain text before moving to verification.
				final byte[] bytes = Base64.getDecoder().decode(mfaInfoProxy.getBarcode());
				final Image image = new Image(new ByteArrayInputStream(bytes));
				qrCodeImageView.setImage(image);				
				secretCodeTextField.setText(mfaInfoProxy.getSecret());
				
				setMode(Mode.VERIFY);
			}
		});
	}
	
	public void onDisable() {
		// The button stays disabled until the reply arrives, to block repeat requests. A true
		// reply closes the dialog and posts a success notification; a false reply posts an error
		// and keeps the dialog open.
		disableButton.setDisable(true);
		clientContextProvider.get().disableMFA(disableVerificationCodeTextField.getText()).fire(new AbstractReceiver<Boolean>() {
			@Override
			public void onSuccess(Boolean response) {
				disableButton.setDisable(false);
				if (response) {
					getPresenter().close();
					eventBus.post(new ShowNotificationEvent("Success", "Two-Factor Authentication Disabled"));
				} else {
					eventBus.post(new ShowNotificationEvent("Error", "Verification failed"));
				}
			}
		});
	}
	
	public void onCancel()
	{
		getPresenter().close();
	}
	
	public void onVerify()
	{
		final String mfaCode = verificationCodeTextField.getText();
		
		// A null or empty code is rejected here with a message box, and no request is sent.
		if (Strings.isNullOrEmpty(mfaCode))
		{
			new MessageBox().showMessage(asNode(), 
					"Error", "Please input the verification code.", 
					new MessageBox.ButtonDescriptor[0]);			
		} else {
			verifyButton.setDisable(true);
			clientContextProvider.get().verifyEnableMFA(mfaCode).fire(new AbstractReceiver<Boolean>() {

				@Override
				public void onSuccess(final Boolean response) {					
					verifyButton.setDisable(false);					
					if (response)
					{
						// Marking success before switching to the success screen makes the
						// presenter's onStop run the success callback rather than the cancel one.
						getPresenter().success();
						setMode(Mode.SUCCESS);
					} else {
						new MessageBox().showMessage(asNode(), 
								"Error", "Verification failed, please try again.", 
								new MessageBox.ButtonDescriptor[0]);
					}
				}});
		}		
	}
	
	public void onContinue()
	{
		getPresenter().close();
	}
	
	protected void setDisplayMessage(final String message) {
		// The label is inserted at the top of main only once; later calls just change its text.
		if (!main.getChildren().contains(displayMessage)) {
			main.getChildren().add(0, displayMessage);
		}
		displayMessage.setText(message);
	}
	
	Provider<ClientContext> clientContextProvider;
	EventBus                eventBus;
}
