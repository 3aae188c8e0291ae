/*
 * Builds the form for adding or editing one broker document, binding its FXML controls and wiring
 * their behaviour before the presenter uses it. The status combo drives the dates: picking code S
 * or R stamps today into the sent or received date field. The notes field is capped at
 * MAX_INTEREST_TEXT_LENGTH characters and shows a live remaining count. The presenter fills the
 * combo item lists, then uses the two select methods to preselect entries by code, while Save and
 * Cancel are passed straight back to it.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.documents;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerDocumentStatusProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class DocumentActionView extends AbstractFXView<DocumentActionPresenter> {

    @FXML
    ComboBox<BrokerDocumentStatusProxy> documentTypes;

    @FXML
    ComboBox<BrokerCodeProxy> statusTypes;

    @FXML
    TextField preventOrder;

    @FXML
    CheckBox currentFlag;

    @FXML
    DateTextField receivedDate;

    @FXML
    DateTextField sentDate;

    @FXML
    TextField reference;

    @FXML
    TextField notes;

    @FXML
    Label maxCharsMessage;

    @FXML
    Button saveButton;

    /**
     * Filled with the limit and then the remaining count, for example 100 and 37 for a
     * 63-character note.
     */
    private static String MAX_CHAR_MESSAGE = "maximum %s characters, remaining %s";
    private static final int MAX_INTEREST_TEXT_LENGTH = 100;

    private static String DATE_FORMAT = "dd/MM/yyyy";

    public DocumentActionView() {
        // Binding must come first, because the @FXML fields stay null until createAndBindUi has
        // loaded the layout and every later line uses them.
        initWidget(FXBinder.createAndBindUi(this));
        sentDate.setDateFormat(new SimpleDateFormat(DATE_FORMAT));
        receivedDate.setDateFormat(new SimpleDateFormat(DATE_FORMAT));
        // A null item, such as an empty selection, renders as an empty string instead of failing.
        documentTypes.setConverter(new ComboBoxStringConverter<BrokerDocumentStatusProxy>() {
            @Override
            public String toString(BrokerDocumentStatusProxy brokerDocumentStatusProxy) {
                return brokerDocumentStatusProxy != null ? brokerDocumentStatusProxy.statusDescriptionProperty().get() : "";
            }
        });

        statusTypes.setConverter(new BrokerCodeStringConverter());

        notes.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String old, String newString) {
                // The count comes from the new value before truncation: typing to 105 characters
                // briefly shows -5, then the set below cuts the text to 100, the listener runs
                // again and shows 0.
                int remainingChars = MAX_INTEREST_TEXT_LENGTH - (newString != null ? newString.length(): 0);
                maxCharsMessage.setText(String.format(MAX_CHAR_MESSAGE, MAX_INTEREST_TEXT_LENGTH, remainingChars));
                if (notes.textProperty().get() != null && notes.textProperty().get().length() >= MAX_INTEREST_TEXT_LENGTH) {
                    notes.textProperty().set(notes.textProperty().get().substring(0, MAX_INTEREST_TEXT_LENGTH));
                }
            }
        });

        statusTypes.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerCodeProxy>(){
            @Override
            public void changed(ObservableValue<? extends BrokerCodeProxy> observable, BrokerCodeProxy oldValue, BrokerCodeProxy newValue) {
                // A cleared selection arrives as null and changes neither date.
                if (newValue == null) {
                    return;
                }
                // Only codes S and R, in either case, stamp a date, and reselecting one overwrites
                // any date typed earlier; every other status leaves both dates alone.
                if ("S".equalsIgnoreCase(newValue.codeValueProperty().get()))  {
                    setTodaysDate(sentDate);
                } else if ("R".equalsIgnoreCase(newValue.codeValueProperty().get())) {
                    setTodaysDate(receivedDate);
                }
            }
        });

    }

    // Calendar.getInstance() is woven by TimeProviderAspect to apply the server time offset
    private void setTodaysDate(DateTextField datePicker) {
        datePicker.setDateValue(Calendar.getInstance().getTime());
    }

    @FXML
    public void onSave(javafx.event.ActionEvent actionEvent) {
        getPresenter().onSave();
    }
    @FXML
    public void onCancel(javafx.event.ActionEvent actionEvent) {
        getPresenter().onCancel();
    }

    /**
     * Selects the first document type whose status code matches, ignoring case; null or empty
     * input, or no match, leaves the current selection as it is, so the items must be loaded
     * before this is called.
     */
    public void selectDocumentTypeChoiceBoxValue(String statusCode) {
        if (!Strings.isNullOrEmpty(statusCode)) {
            for (BrokerDocumentStatusProxy documentType : documentTypes.getItems()) {
                if (statusCode.equalsIgnoreCase(documentType.statusCodeProperty().get())) {
                    documentTypes.getSelectionModel().select(documentType);
                    break;
                }
            }
        }
    }

    /**
     * Same rule for the status combo, matched on code value; because selecting fires the status
     * listener, preselecting S or R here also stamps today's date.
     */
    public void selectStatusTypeChoiceBoxValue(String codeValue) {
        if (!Strings.isNullOrEmpty(codeValue)) {
            for (BrokerCodeProxy statusType : statusTypes.getItems()) {
                if (codeValue.equalsIgnoreCase(statusType.codeValueProperty().get())) {
                    statusTypes.getSelectionModel().select(statusType);
                    break;
                }
            }
        }
    }

}
