package au.com.bravitro.trademax.client.widget.broker.maintenance.notes;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerNoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerNoteTextProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;

import org.apache.shiro.SecurityUtils;

/**
 * This presenter is used to add or edit a new note to an account.
 */
public class AddNotePresenter extends AbstractDialogFXPresenter<AddNoteView> {

	private final BrokerContext brokerContext;

	private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

	private final AddNotesCallback callback;

	/**
	 * Notes with this view flag are locked. They are never offered as a type for a new note, and
	 * appending to one is blocked once its texts load.
	 */
	private static final String KEY_NOTE_TYPE_CODE = "K";

	private final BrokerNoteProxy brokerNote;

	/**
	 * Constructs a presenter.
	 *
	 * @param view                       the view.
	 * @param sceneFactory               the scene factory.
	 * @param brokerContext              the broker context.
	 * @param brokerBackOfficeContextProvider   the back office context provider.
	 * @param brokerNote                 the account note.
	 * @param callback                   the callback to execute upon successfully saving a note.
	 */
	@Inject
	public AddNotePresenter(final AddNoteView view, final SceneFactory sceneFactory, BrokerContext brokerContext,
			Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, @Assisted @Nullable BrokerNoteProxy brokerNote, @Assisted AddNotesCallback callback) {
		super(view, sceneFactory);
		this.callback = callback;
		this.brokerNote = brokerNote;
		this.brokerContext = brokerContext;
		this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Set up the account name, existing note text, and note types.
	 */
	@Override
	public void start(Node parent) {
		super.start(parent);
		setAccount();
		// Without edit permission the dialog is read-only. In append mode the subject is always
		// read-only.
		boolean disableEdit = !SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_NOTES);
		getView().saveButton.setDisable(disableEdit);
		getView().noteText.setEditable(!disableEdit);
		getView().noteTypesSelect.setDisable(disableEdit);
		if (null != brokerNote) {
			getView().noteSubject.textProperty().set(brokerNote.subjectProperty().get());
			getView().noteSubject.setEditable(false);

			// Asynchronous. Until this returns, the save button keeps its permission-based state,
			// even for a locked note.
			brokerBackOfficeContextProvider.get().findNoteTexts(brokerNote.noteNumberProperty().get()).fire(new AbstractReceiver<List<BrokerNoteTextProxy>>() {
				@Override
				public void onSuccess(List<BrokerNoteTextProxy> noteTexts) {
					// This check ignores case, but setNoteTypes matches the note's own type
					// exactly.
					if (KEY_NOTE_TYPE_CODE.equalsIgnoreCase(brokerNote.viewFlagProperty().get())) {
						getView().noteText.setEditable(false);
						getView().saveButton.setDisable(true);
					}
					getView().existingNoteText.textProperty().set(NotesView.makeNoteText(noteTexts));
				}
			});
		}

		// Types are fetched in both modes; setNoteTypes decides which of them to offer.
		brokerBackOfficeContextProvider.get().findCodes(CodeTableFieldTypeProxy.VIEW_FLAG.toString()).fire(new AbstractReceiver<List<BrokerCodeProxy>>() {
			@Override
			public void onSuccess(List<BrokerCodeProxy> response) {
				setNoteTypes(response);
			}
		});
	}

	@Override
	protected void configureDialogStage(Stage stage) {
		// A note passed in means text is appended to it rather than a new note created.
		stage.setTitle(brokerNote != null ? "Append Note" : "Add Note");
	}

	private void setAccount() {
		if (brokerContext.hasAccount()) {
			String accountNumber = brokerContext.getAccountNumber();
			String accountName = brokerContext.getAccountName();
			// For example, account "1001" named "Demo" shows as "1001 - Demo".
			getView().accountName.textProperty().set(String.format("%s - %s", accountNumber, accountName));
		}
	}

	/**
	 * Sets up the note types for selection.
	 *
	 * @param noteTypeCodes the note types.
	 */
	private void setNoteTypes(List<BrokerCodeProxy> noteTypeCodes) {
		// While bound, getItems() returns the bound source's list, and clearing it would change
		// that source.
		getView().noteTypesSelect.itemsProperty().unbind();
		ObservableList<BrokerCodeProxy> noteTypes = getView().noteTypesSelect.getItems();
		noteTypes.clear();
		for (BrokerCodeProxy brokerCode : noteTypeCodes) {
			// A new note may use any type except the locked one. Appending offers only the note's
			// own type, and if none matches exactly the list is empty and nothing is selected.
			if (brokerNote == null) {
				if (!KEY_NOTE_TYPE_CODE.equalsIgnoreCase(brokerCode.codeValueProperty()
						.get())) {
					noteTypes.add(brokerCode);
				}
			} else if (brokerCode.codeValueProperty().get().equals(brokerNote.viewFlagProperty().get())) {
				noteTypes.add(brokerCode);
			}
		}
		getView().noteTypesSelect.getSelectionModel().selectFirst();
	}

	/**
	 * Adds a new note.
	 *
	 * @param subject     the note subject.
	 * @param noteType    the note type.
	 * @param noteText    the note text.
	 */
	public void addNote(String subject, BrokerCodeProxy noteType, String noteText) {
		// Without an account or a selected type nothing is sent and the dialog stays open.
		if (brokerContext.getAccount() == null || noteType == null) {
			return;
		}

		String accountNumber = brokerContext.getAccountNumber();

		BrokerBackOfficeContext brokerBackOfficeContext = brokerBackOfficeContextProvider.get();
		BrokerNoteProxy brokerNoteProxy = EntityProxy.createProxy(BrokerNoteProxy.class);
		brokerNoteProxy.subjectProperty().set(subject);
		brokerNoteProxy.viewFlagProperty().set(noteType.codeValueProperty().get());

		brokerNoteProxy.accountNumberProperty().set(accountNumber);

		brokerBackOfficeContext.createNote(brokerNoteProxy, noteText).fire(
				new AbstractReceiver<BrokerNoteProxy>() {
					@Override
					public void onSuccess(BrokerNoteProxy response) {
						// Notify before closing so the caller refreshes while this presenter is
						// still live.
						callback.noteUpdated(response);
						dismiss();
					}
				});
	}

	/**
	 * Updates an existing note.
	 *
	 * @param noteText      the note text.
	 */
	public void updateNote(String noteText) {
		// Only meaningful in append mode; with no note this does nothing.
		if (brokerNote != null) {
			BrokerBackOfficeContext brokerBackOfficeContext = brokerBackOfficeContextProvider.get();
			brokerBackOfficeContext.createNoteTexts(brokerNote.noteNumberProperty().get(), noteText).fire(
					new AbstractReceiver<List<BrokerNoteTextProxy>>() {
						@Override
						public void onSuccess(List<BrokerNoteTextProxy> response) {
							// Adds the stored texts to the caller's proxy so it holds them without
							// another fetch.
							brokerNote.noteTextProperty().addAll(response);
							callback.noteUpdated(brokerNote);
							dismiss();
						}
					});
		}
	}

	/**
	 * Cancels the add note screen.
	 */
	public void onCancel() {
		dismiss();
	}

	/**
	 * Handles the saving of a new note or an update of an existing note.
	 *
	 * @param subject     the note subject.
	 * @param noteType    the note type.
	 * @param noteText    the note text.
	 */
	public void onSave(String subject, BrokerCodeProxy noteType, String noteText) {
		// The mode set at construction decides; subject and type are ignored when appending.
		if (brokerNote != null) {
			updateNote(noteText);
		} else {
			addNote(subject, noteType, noteText);
		}
	}

	/**
	 * Called once a note has been added or updated successfully.
	 */
	public interface AddNotesCallback {

		/**
		 * @param brokerNote the note added or updated.
		 */
		void noteUpdated(BrokerNoteProxy brokerNote);
	}
}
