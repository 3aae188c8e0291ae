/*
 * Form for a commodity's stress-test margin parameters: a commodity search field and two numeric
 * fields, psr and vsr. The constructor loads the FXML, wraps the commodity field in a suggest box
 * and attaches an error visualizer to each field; init must then be called to add the instrument
 * search. On submit the fields are validated, and only if all pass do the selection and parsed
 * numbers go to the presenter. editExisting loads a saved record and locks the commodity field,
 * which also removes it from validation.
 */
package au.com.bravitro.trademax.client.widget.risk.stress;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestMarginParametersBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;

import com.google.common.base.Strings;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Collections;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.TextField;

public class EditMarginParametersView extends AbstractFXView<EditMarginParametersPresenter> {
    @FXML
    private TextField commodityCode;
    @FXML
    private TextField vsr;
    @FXML
    private TextField psr;


    private final SuggestBox<InstrumentSearchResultProxy> commoditySuggestBox;
    private final AdHocErrorVisualizer commodityCodeError;
    private final AdHocErrorVisualizer psrError;
    private final AdHocErrorVisualizer vsrError;

    public EditMarginParametersView(){
        // Must come first, because the lines after it use the @FXML fields it is expected to
        // populate.
        initWidget(FXBinder.createAndBindUi(this));

        commoditySuggestBox = new SuggestBoxBuilder<InstrumentSearchResultProxy>(commodityCode)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .build();

        commodityCodeError = new AdHocErrorVisualizer(commodityCode,
                commoditySuggestBox.selectedObjectProperty(), Side.RIGHT);

        psrError = new AdHocErrorVisualizer(psr, (ObservableValue) psr.textProperty(), Side.RIGHT);
        vsrError = new AdHocErrorVisualizer(vsr, (ObservableValue) vsr.textProperty(), Side.RIGHT);

    }

    public void init(Provider<ClientContext> clientContextProvider) {
        commoditySuggestBox.addSearch("Instruments", getInstrumentSearch(clientContextProvider), 25);
    }

    private InstrumentSearch getInstrumentSearch(Provider<ClientContext> clientContextProvider) {
        InstrumentSearch instrumentSearch = new InstrumentSearch(clientContextProvider);
        // Limits suggestions to non-combination equity instruments listed on ASX.
        instrumentSearch.setIncludeCombinations(false);
        instrumentSearch.setInstrumentType(InstrumentType.EQUITY);
        instrumentSearch.setListingExchanges(Collections.singleton(Exchange.ASX));
        return instrumentSearch;
    }

    @SuppressWarnings("UnusedParameters")
    @FXML
    public void onSubmit(ActionEvent actionEvent) {
        // The parsing below is reached only after validation has confirmed that both texts are
        // non-empty, non-negative decimals, so new BigDecimal cannot throw there.
        if (areFieldsValid()) {
            getPresenter().onSubmit(
                    commoditySuggestBox.selectedObjectProperty().getValue(),
                    new BigDecimal(psr.getText()),
                    new BigDecimal(vsr.getText()));
        }
    }

    public void editExisting(StressTestMarginParametersBeanProxy marginParameters) {
        // Sets the selection from the stored commodity code on ASX, so onSubmit passes a non-null
        // commodity for an existing record too.
        commoditySuggestBox.selectedObjectProperty().setValue(
                InstrumentSearch.searchResultFromData(null, marginParameters.commodityCodeProperty().getValue(), Exchange.ASX, ""));
        // Disabling the field also makes areFieldsValid skip the commodity check.
        commodityCode.setDisable(true);
        commodityCode.setText(marginParameters.commodityCodeProperty().getValue());

        // toPlainString avoids exponent notation, so a stored 1E+3 shows as 1000; a null value is
        // passed on as null text.
        psr.setText(marginParameters.psrProperty().getValue() != null ? marginParameters.psrProperty().getValue().toPlainString() : null);
        vsr.setText(marginParameters.vsrProperty().getValue() != null ? marginParameters.vsrProperty().getValue().toPlainString() : null);
    }

    public boolean areFieldsValid() {
        // Each check runs even after an earlier one fails, so every invalid field shows its error
        // at once.
        boolean valid = true;

        if(!commodityCode.isDisable()) {
            commodityCodeError.clear();
            if (commoditySuggestBox.selectedObjectProperty().getValue() == null) {
                commodityCodeError.showError("Select an instrument");
                valid = false;
            }
        }

         psrError.clear();
        // Empty text passes the number check, so the else branch is what reports it: "-1" or "abc"
        // gives the number error, while "" gives Enter a value.
        if(!isValidNonNegativeBigDecimal(psr)){
            psrError.showError("Enter a valid positive number");
            valid = false;
        }
        else if(Strings.isNullOrEmpty(psr.getText())){
            psrError.showError("Enter a value");
            valid = false;
        }

        vsrError.clear();
        // The same two-step check as for psr.
        if(!isValidNonNegativeBigDecimal(vsr)){
            vsrError.showError("Enter a valid positive number");
            valid = false;
        }
        else if(Strings.isNullOrEmpty(vsr.getText())){
            vsrError.showError("Enter a value");
            valid = false;
        }

        return valid;
    }

    /**
     * Returns true for null or empty text, and otherwise whether the text parses to a value of
     * zero or more; " 1" fails because BigDecimal does not accept spaces.
     */
    private boolean isValidNonNegativeBigDecimal(TextField tf) {

        if(!Strings.isNullOrEmpty(tf.getText())) {
            try {
                BigDecimal bd = new BigDecimal(tf.getText());
                return bd.signum() >= 0;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }

        return true;
    }

    @SuppressWarnings("UnusedParameters")
    @FXML
    public void onCancel(ActionEvent actionEvent) {
        // The presenter dismisses the dialog without saving.
        getPresenter().cancel();
    }

}
