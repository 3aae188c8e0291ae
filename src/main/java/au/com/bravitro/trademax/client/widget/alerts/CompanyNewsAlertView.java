/*
 * Edits one company news alert: the user picks an instrument from a suggest box and ticks the
 * email and SMS options. setAlert loads an alert into the controls and keeps the value from
 * EntityProxy.makeClone; getAlert writes the controls back into that stored object and returns it.
 * onSave calls the presenter only once an instrument is selected, otherwise it marks the text
 * field with a validation-error style class.
 */
package au.com.bravitro.trademax.client.widget.alerts;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertTypeProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Arrays;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

public class CompanyNewsAlertView extends AbstractFXView<CompanyNewsAlertPresenter> {

	private SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;

	@FXML
	TextField instrumentTextField;

	@FXML
	CheckBox notifyByEmail;

	@FXML
	CheckBox notifyBySMS;

	private AlertProxy alert;

	@Inject
	public CompanyNewsAlertView(Provider<ClientContext> clientContextProvider) {
		initWidget(FXBinder.createAndBindUi(this));

		// The suggest box shows up to 15 suggestions in a popup and draws from a single
		// Instruments search category.
		instrumentSuggestBox = new SuggestBoxBuilder(instrumentTextField).visibleSuggestions(15).popupSuggestionsDisplay().buildDisplay()
				.forceSelection(true).build();
		instrumentSuggestBox.setSearches(Arrays.asList(new SuggestBoxSearchCategory[] { new SuggestBoxSearchCategory("Instruments", new InstrumentSearch(
				clientContextProvider), 25) }));

		instrumentTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
				// Any focus change, gained or lost, clears the error marking set by onSave.
				CompanyNewsAlertView.this.instrumentTextField.getStyleClass().remove("validation-error");
			}
		});
	}

	public void onSave(ActionEvent actionEvent) {
		// This check is the precondition for getAlert, which dereferences the selected object
		// without a null check.
		if (instrumentSuggestBox.getSelectedObject() != null) {
			instrumentTextField.getStyleClass().remove("validation-error");
			getPresenter().doSave();
		} else {
			instrumentTextField.getStyleClass().add("validation-error");
		}
	}

	public void onCancel(ActionEvent actionEvent) {
		getPresenter().doCancel();
	}

	public void setAlert(AlertProxy alert) {
		// The controls are filled from the argument, while getAlert later writes into the stored
		// value returned by makeClone.
		this.alert = EntityProxy.makeClone(alert);

		// Without an instrument id the suggest box is left as it was; with one, a search result is
		// rebuilt from the id, code and exchange, and the text shows code.exchange as in the
		// table's instrument column.
		if (alert.instrumentIdProperty().getValue() != null) {
			InstrumentSearchResultProxy instrumentSearchResult = InstrumentSearch.searchResultFromData(alert.instrumentIdProperty().getValue(),
					alert.securityCodeProperty().getValue(), alert.exchangeProperty().getValue(), null);
			instrumentSuggestBox.selectedObjectProperty().setValue(instrumentSearchResult);
			String securityAndExchangeCode = new StringBuilder(String.valueOf(alert.securityCodeProperty().getValue())).append(".")
					.append(alert.exchangeProperty().getValue().getDisplayName()).toString();
			instrumentSuggestBox.setText(securityAndExchangeCode);
		}

		this.notifyByEmail.setSelected(alert.notifyByEmailProperty().get());
		this.notifyBySMS.setSelected(alert.notifyBySMSProperty().get());
	}

	public AlertProxy getAlert() {

		// If setAlert was never called a new proxy is created here; unlike the presenter's new
		// alert, it is not marked active.
		if (this.alert == null) {
			this.alert = EntityProxy.createProxy(AlertProxy.class);
		}

		InstrumentSearchResultProxy selectedObject = instrumentSuggestBox.getSelectedObject();

		alert.alertTypeProperty().setValue(AlertTypeProxy.COMPANY_NEWS);
		// Type, description and instrument are rewritten from the current selection on each call,
		// so moving an alert to another instrument changes its description too.
		alert.descriptionProperty().setValue(String.format("%s Company News", InstrumentSearchResultProxy.Util.getSecurityAndExchangeCode(selectedObject)));
		alert.instrumentIdProperty().setValue(selectedObject.getInstrumentId());
		alert.securityCodeProperty().setValue(selectedObject.getSecurityCode());
		alert.exchangeProperty().setValue(selectedObject.getListingExchange());
		alert.notifyByEmailProperty().setValue(notifyByEmail.isSelected());
		alert.notifyBySMSProperty().setValue(notifyBySMS.isSelected());
		return this.alert;
	}

	public void destroy() {
		// The view is finished after this, since onSave and getAlert dereference the field.
		this.instrumentSuggestBox.destroy();
		this.instrumentSuggestBox = null;
	}
}
