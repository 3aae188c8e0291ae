/*
 * JavaFX view for the record-advice dialog, whose controls are bound from FXML. The constructor
 * turns the account number, instrument and contact text fields into suggest boxes and passes every
 * account selection change to the presenter. The button handlers delegate to the presenter or to
 * clear, and the presenter reads its inputs through the getters. destroy releases the suggest
 * boxes when the dialog stops.
 */
package au.com.bravitro.trademax.client.widget.advice;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;

import java.text.SimpleDateFormat;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

public class RecordAdviceView extends AbstractFXView<RecordAdvicePresenter> implements HasButtonState
{
	@FXML
	private AdviceWidget      adviceWidget;

	@FXML
	private TextField         accountDetails;
	@FXML
	private TextField         accountName;
	@FXML
	private TextField         accountNumber;
	@FXML
	private TextField         contact;

	@FXML
	private Node              buttonPane;
	@FXML
	private Button            cancelButton;
	@FXML
	private Button            clearButton;
	@FXML
	private Node              orderDetailsPane;
	@FXML
	private Button            recordAdviceButton;
	@FXML
	private TextField         instrumentId;
	@FXML
	private DateTextField     adviceTimestamp;

	/**
	 * Created in the constructor and set to null in destroy; any getter or setter that uses them
	 * after destroy throws a NullPointerException.
	 */
	private SuggestBox<AccountProxy>  accountSuggestBox;
	private SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
	private SuggestBox<String>        contactSuggestBox;

	public RecordAdviceView()
	{
		// Must run first: it injects the @FXML fields that the following lines use.
		initWidget(FXBinder.createAndBindUi(this));
		// Two-digit day, month and year with 24-hour time and no seconds; the presenter reads the
		// timestamp back through this field.
		adviceTimestamp.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
		accountSuggestBox = new SuggestBoxBuilder<AccountProxy>(accountNumber).visibleSuggestions(15).popupSuggestionsDisplay().preferredListViewWidth(700).buildDisplay().build();
		instrumentSuggestBox = new SuggestBoxBuilder<InstrumentSearchResultProxy>(instrumentId).visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay().build();
		// forceSelection(false) lets the contact be typed freely rather than chosen from the list,
		// and suggestions start after one character.
		contactSuggestBox = new SuggestBoxBuilder<String>(contact).visibleSuggestions(15).minimumNumberOfCharacters(1).popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();
		accountSuggestBox.selectedObjectProperty().addListener(new ChangeListener<AccountProxy>()
		{
			@Override
			public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue)
			{
				// newValue is null when the selection is cleared, which makes the presenter blank
				// the account fields.
				getPresenter().configureAccountDetails(newValue);
			}
		});
		// The "no advice given" choice is hidden in this dialog.
		adviceWidget.hideNoAdviceGiven();
	}

	public void initFocus()
	{
		accountNumber.requestFocus();
	}

	public void setAccountSearches(List<SuggestBoxSearchCategory<AccountProxy>> accountSearches)
	{
		accountSuggestBox.setSearches(accountSearches);
	}

	public void setInstrumentSearches(List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> searches)
	{
		instrumentSuggestBox.setSearches(searches);
	}

	public void setContactSearches(List<SuggestBoxSearchCategory<String>> contactSearches)
	{
		contactSuggestBox.setSearches(contactSearches);
	}

	/**
	 * onCancel, onClear and onRecordAdvice are the action handlers for the three buttons and pass
	 * straight through.
	 */
	public void onCancel(ActionEvent event)
	{
		getPresenter().cancel();
	}

	public void onClear(ActionEvent event)
	{
		clear();
	}

	public void onRecordAdvice(ActionEvent event)
	{
		getPresenter().recordAdvice();
	}

	public TextField getAccountDetails()
	{
		return accountDetails;
	}

	public TextField getAccountNumber()
	{
		return accountNumber;
	}

	public SuggestBox<AccountProxy> getAccountSuggestBox()
	{
		return accountSuggestBox;
	}

	public TextField getAccountName()
	{
		return accountName;
	}

	public AccountProxy getAccount()
	{
		return accountSuggestBox.getSelectedObject();
	}

	public InstrumentSearchResultProxy getInstrumentSearchResult()
	{
		return instrumentSuggestBox.getSelectedObject();
	}

	public AdviceWidget getAdviceWidget()
	{
		return adviceWidget;
	}

	public TextField getContact()
	{
		return contact;
	}

	@Override
	public ButtonState getButtonState()
	{
		// A new ButtonState is built on each call, so the presenter keeps the one it disabled and
		// restores that same instance.
		return new ButtonState(recordAdviceButton, clearButton, cancelButton);
	}

	public DateTextField getAdviceTimestamp()
	{
		return adviceTimestamp;
	}

	/**
	 * Resets the account and instrument inputs and the advice widget; the contact text and the
	 * advice timestamp are left as they are.
	 */
	public void clear()
	{
		accountDetails.setText("");
		accountName.setText("");
		accountNumber.setText("");
		adviceWidget.clear();
		accountSuggestBox.clear();
		instrumentSuggestBox.clear();
	}

	/**
	 * Called from the presenter's onStop; the suggest boxes are destroyed before the references
	 * are dropped.
	 */
	public void destroy()
	{
		accountSuggestBox.destroy();
		instrumentSuggestBox.destroy();
		contactSuggestBox.destroy();
		accountSuggestBox = null;
		instrumentSuggestBox = null;
		contactSuggestBox = null;
	}
}
