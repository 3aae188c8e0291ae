/*
 * Presents a dialog titled "Email Clipboard" that shows a string of email addresses supplied at
 * creation through assisted injection. The text goes into the view once the base start has run,
 * and close dismisses the dialog when the view asks.
 */
package au.com.bravitro.trademax.client.widget.broker.scan.emailclipboard;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.scene.Node;
import javafx.stage.Stage;

public class EmailClipboardPresenter extends AbstractDialogFXPresenter<EmailClipboardView> {
	
	private final String emails;

	@Inject
	public EmailClipboardPresenter(EmailClipboardView emailClipboardView, SceneFactory sceneFactory, @Assisted String emails) {
		super(emailClipboardView, sceneFactory);
		this.emails = emails;
	}
	
	@Override
	protected void configureDialogStage(Stage stage) {
		stage.setTitle("Email Clipboard");
	}
	
	@Override
	public void start(Node parent) {
		super.start(parent);
		getView().setEmailText(emails);
	}
	
	public void close() {
		dismiss();
	}

}
