package au.com.bravitro.trademax.client.widget.broker.maintenance.notes;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * The view used to add or update a note.
 */
public class AddNoteView extends AbstractFXView<AddNotePresenter> {

	@FXML
	TextArea noteText;

	@FXML
	TextArea existingNoteText;

	@FXML
	VBox notesVBox;

	@FXML
	TextField accountName;

	@FXML
	ComboBox<BrokerCodeProxy> noteTypesSelect;

	@FXML
	TextField noteSubject;

	@FXML
	Button saveButton;

	/**
	 * Constructs a view to add a new note.
	 */
	public AddNoteView() {
		initWidget(FXBinder.createAndBindUi(this));

		// The combo shows each code's description rather than the proxy's own string form.
		noteTypesSelect.setConverter(new ComboBoxStringConverter<BrokerCodeProxy>() {

			@Override
			public String toString(BrokerCodeProxy brokerCodeProxy) {
				return brokerCodeProxy.descriptionProperty().get();
			}
		});
	}

	/**
	 * Handles the clicking of the save button.
	 */
	@FXML
	public void handleSave(ActionEvent event) {
		// The selected type may be null if no types have loaded; the presenter decides what each
		// mode needs.
		getPresenter().onSave(noteSubject.getText(), noteTypesSelect.getSelectionModel()
				.getSelectedItem(), noteText.getText());
	}

	/**
	 * Handles the clicking of the cancel button.
	 */
	@FXML
	public void handleCancel(ActionEvent event) {
		getPresenter().onCancel();
	}
}
