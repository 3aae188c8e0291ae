/*
 * Displays the emails in a text area and offers copy and close actions, handing closing back to
 * its presenter.
 */
package au.com.bravitro.trademax.client.widget.broker.scan.emailclipboard;

import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class EmailClipboardView extends AbstractFXView<EmailClipboardPresenter> {
	
	@FXML
	public TextArea emails;
	private final EventBus eventBus;
	
	@Inject
	public EmailClipboardView(EventBus eventBus) {
		this.eventBus = eventBus;
		initWidget(FXBinder.createAndBindUi(this));
	}
	
	@FXML
	public void onClose(ActionEvent actionEvent) {
		getPresenter().close();
	}
	
	@FXML
	public void onCopyAll(ActionEvent actionEvent) {
		// Copies whatever the text area holds now, including any edits, and replaces the system
		// clipboard's content. It then posts a notification event so the user sees confirmation.
		ClipboardContent clipboardContent = new ClipboardContent();
		clipboardContent.putString(emails.getText());
		Clipboard.getSystemClipboard().setContent(clipboardContent);
		eventBus.post(new ShowNotificationEvent("Emails copied to clipboard"));
	}

	/**
	 * Replaces the area's whole text; the presenter calls this after the dialog starts.
	 */
	public void setEmailText(String message) {
		emails.setText(message);
	}

}
