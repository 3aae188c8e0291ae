package au.com.bravitro.trademax.client.widget.broker.maintenance.notes;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerNoteProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.TableView;

/**
 * The presenter for client notes.
 */
public class NotesPresenter extends BrokerPresenter<NotesView> {

	private final PresenterFactory presenterFactory;

	/**
	 * Constructs a presenter.
	 * @param view the view.
	 * @param brokerContext the broker context.
	 * @param brokerBackOfficeContextProvider the back office context provider.
	 * @param presenterFactory the presenter factory.
	 */
	@Inject
	public NotesPresenter(NotesView view, BrokerContext brokerContext,
			Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, PresenterFactory presenterFactory) {
		super(view, brokerContext, brokerBackOfficeContextProvider);
		this.presenterFactory = presenterFactory;
	}

	/**
	 * Sets up the note types to be used in a drop-down box and populate the list of notes.
	 */
	@Override
	public void start(ViewDisplay viewDisplay) {
		viewDisplay.display(getView());
		BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
		backOfficeContext.findCodes(CodeTableFieldTypeProxy.VIEW_FLAG.toString()).fire(new AbstractReceiver<List<BrokerCodeProxy>>() {
			@Override
			public void onSuccess(List<BrokerCodeProxy> noteTypes) {
				ObservableList<BrokerCodeProxy> items = getView().noteTypes.getItems();
				items.clear();
				// The null entry is the blank "any type" choice; selecting it yields a null view
				// flag.
				items.add(0, null); //Add a blank at the top of the note types combo
				items.addAll(noteTypes);
				// Selecting index 1 first makes the following select(0) a real change, so
				// selection listeners fire even though the item there is null.
				getView().noteTypes.getSelectionModel().select(1);
				getView().noteTypes.getSelectionModel().select(0);
				// Initial load is unfiltered, matching the blank selection just made.
				refreshNotes(null);
			}
		});
	}

	@Override
	protected void reloadPresenterData() {
		BrokerCodeProxy noteType = getView().noteTypes.getSelectionModel().getSelectedItem();
		// Reload keeps the current type filter; blank maps to null.
		refreshNotes(noteType == null? null: noteType.codeValueProperty().get());
	}

	/**
	 * Refreshes the notes table.
	 * @param viewFlag the view flag for the broker notes.
	 */
	public void refreshNotes(String viewFlag) {
		final AccountIdProxy accountId = brokerContext.getAccountId();
		// With no account the table is left as it was.
		if (accountId != null) {
			getBackOfficeContext().findNotes(accountId, viewFlag).fire(
					new AbstractReceiver<List<BrokerNoteProxy>>(getWidgetProgress(), getView().asNode()) {
						@Override
						public void onSuccess(List<BrokerNoteProxy> notes) {
							TableView<BrokerNoteProxy> notesTable = getView().notesTableView;
							// Replaces the rows in one change. The first row is selected, or none
							// if the list is empty.
							notesTable.getItems().setAll(notes);
							notesTable.getSelectionModel().selectFirst();
						}
					});
		}
	}

	/**
	 * Navigates to the edit note view.
	 * @param note the note to edit.
	 */
	public void editNote(BrokerNoteProxy note) {
		presenterFactory.getAddNotePresenter(note, new AddNotePresenter.AddNotesCallback() {
			@Override
			public void noteUpdated(BrokerNoteProxy updatedNote) {
				BrokerCodeProxy noteTypeFlag = getView().noteTypes.getSelectionModel().getSelectedItem();
				// Refresh with the filter shown now, which may differ from when the dialog opened.
				refreshNotes(noteTypeFlag == null? null: noteTypeFlag.codeValueProperty().get());
			}
		}).start(getView().asNode());
	}

	/**
	 * Navigates to the add new note view.
	 */
	public void onNewNote() {
		// Without add or edit rights this does nothing.
		if (getView().isCanAddOrEditNotes()) {
			presenterFactory.getAddNotePresenter(null, new AddNotePresenter.AddNotesCallback() {
				@Override
				public void noteUpdated(BrokerNoteProxy brokerNote) {
					BrokerCodeProxy noteTypeFlag = getView().noteTypes.getSelectionModel().getSelectedItem();
					refreshNotes(noteTypeFlag == null? null: noteTypeFlag.codeValueProperty().get());
				}
			}).start(getView().asNode());
		}
	}
}
