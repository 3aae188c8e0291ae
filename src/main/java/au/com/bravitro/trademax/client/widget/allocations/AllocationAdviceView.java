/*
 * Lays out the allocation advice dialog: account, instrument, contact and timestamp fields around
 * an AdviceWidget, plus override, clear and cancel buttons. The FXML binder fills the annotated
 * fields, and the constructor attaches a contact suggest box and a timestamp format. The button
 * handlers forward to the presenter, except clear, which resets fields locally. The presenter
 * reads and writes the fields through the getters and must call destroy when it stops.
 */
package au.com.bravitro.trademax.client.widget.allocations;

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

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

public class AllocationAdviceView extends AbstractFXView<AllocationAdvicePresenter> implements HasButtonState
{
   @FXML
   private AdviceWidget adviceWidget;
   @FXML
   private TextField accountDetails;
   @FXML
   private TextField accountName;
   @FXML
   private TextField accountNumber;
   @FXML
   private TextField contact;
   @FXML
   private Node buttonPane;
   @FXML
   private Button cancelButton;
   @FXML
   private Button clearButton;
   @FXML
   private Node orderDetailsPane;
   @FXML
   private Button overrideAdviceButton;
   @FXML
   private TextField instrumentId;
   @FXML
   private DateTextField adviceTimestamp;

   /**
    * Set to null by destroy, so setContactSearches must not be called after that.
    */
   private SuggestBox<String> contactSuggestBox;

   public AllocationAdviceView()
   {
      // The annotated fields are injected here, and everything below depends on this running
      // first.
      initWidget(FXBinder.createAndBindUi(this));
      adviceTimestamp.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
      // Suggestions start after one typed character, and forceSelection is off, so free text typed
      // into the contact field stays and is what the presenter saves.
      contactSuggestBox = new SuggestBoxBuilder(contact).visibleSuggestions(15).minimumNumberOfCharacters(1)
            .popupSuggestionsDisplay().buildDisplay().forceSelection(false).build();
      // The widget's no-advice choice is hidden in this dialog.
      adviceWidget.hideNoAdviceGiven();
   }

   public void initFocus()
   {
      accountNumber.requestFocus();
   }

   public void setContactSearches(List<SuggestBoxSearchCategory<String>> contactSearches)
   {
      contactSuggestBox.setSearches(contactSearches);
   }

   public void onCancel(ActionEvent event)
   {
      getPresenter().cancel();
   }

   public void onClear(ActionEvent event)
   {
      clear();
   }

   /**
    * The override button acts as the save action for this dialog.
    */
   public void onOverrideAdvice(ActionEvent event)
   {
      getPresenter().save();
   }

   public TextField getAccountDetails()
   {
      return accountDetails;
   }

   public TextField getAccountNumber()
   {
      return accountNumber;
   }

   public TextField getAccountName()
   {
      return accountName;
   }

   public AdviceWidget getAdviceWidget()
   {
      return adviceWidget;
   }

   public TextField getContact()
   {
      return contact;
   }

   public ButtonState getButtonState()
   {
      // A new ButtonState is built on each call, wrapping the same three buttons.
      return new ButtonState(overrideAdviceButton, clearButton, cancelButton);
   }

   public DateTextField getAdviceTimestamp()
   {
      return adviceTimestamp;
   }

   public TextField getInstrumentId()
   {
      return instrumentId;
   }

   /**
    * Resets the account fields, the advice widget and the contact, but leaves the instrument and
    * timestamp as they were.
    */
   public void clear()
   {
      accountDetails.setText("");
      accountName.setText("");
      accountNumber.setText("");
      adviceWidget.clear();
      contact.clear();
   }

   public void destroy()
   {
      contactSuggestBox.destroy();
      contactSuggestBox = null;
   }
}
