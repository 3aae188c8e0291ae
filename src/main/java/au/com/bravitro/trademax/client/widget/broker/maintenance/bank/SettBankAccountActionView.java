/*
 * Builds the settlement bank account form from FXML through FXBinder, sets display converters on
 * its combo boxes and forwards user events to the presenter. The events forwarded are save,
 * cancel, losing focus on the BSB field and a new non-null choice in the hold reason or settlement
 * type lists. The controls are package-private so the validator and presenter in this package read
 * them directly. Two helpers let the presenter preselect list entries by code text.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bank;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettlementProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import com.google.common.base.Strings;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class SettBankAccountActionView extends
		AbstractFXView<SettBankAccountActionPresenter> {

	/**
	 * Its items show their description through the converter set in the constructor.
	 */
	@FXML
	ComboBox<BrokerFinSettlementProxy> finSettlementTypes;

	@FXML
	TextField bankAccountNumber;

	@FXML
	TextField bankAccountName;

	@FXML
	TextField bsbNumber;

	@FXML
	TextField bankName;

	@FXML
	Button saveButton;

	@FXML
	Button cancelButton;

	@FXML
	CheckBox ddAuthorityFlag;

	@FXML
	CheckBox paymentFlag;

	@FXML
	CheckBox receiptFlag;

	@FXML
	CheckBox autoContraFlag;

	@FXML
	CheckBox currentFlag;

	@FXML
	ComboBox<BrokerCodeProxy> payGenMethodTypes;

	@FXML
	ComboBox<BrokerCodeProxy> rcptGenMethodTypes;

	@FXML
	ComboBox<BrokerCodeProxy> settlementGroupTypes;

	@FXML
	ComboBox<BrokerCodeProxy> holdReasonTypes;

	@FXML
	ComboBox<BrokerCodeProxy> cmtFundTypes;

	public SettBankAccountActionView() {
		// The FXML must be bound first, because the controls below are null until createAndBindUi
		// injects them.
		initWidget(FXBinder.createAndBindUi(this));
		// Each BrokerCodeProxy list uses its own BrokerCodeStringConverter instance for the text
		// shown in the list.
		payGenMethodTypes.setConverter(new BrokerCodeStringConverter());
		rcptGenMethodTypes.setConverter(new BrokerCodeStringConverter());
		settlementGroupTypes.setConverter(new BrokerCodeStringConverter());
		holdReasonTypes.setConverter(new BrokerCodeStringConverter());
		cmtFundTypes.setConverter(new BrokerCodeStringConverter());
		finSettlementTypes
				.setConverter(new ComboBoxStringConverter<BrokerFinSettlementProxy>() {

					@Override
					public String toString(BrokerFinSettlementProxy t) {
						// A null item gets null text.
						return t != null ? t.descriptionProperty().get() : null;
					}
				});

		// The third argument is the new focused state, so the presenter is called when it becomes
		// false, which is when the field loses focus.
		bsbNumber.focusedProperty().addListener(
				new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observableValue,
											 Boolean aBoolean,
											 Boolean focused) {
						if (!focused) {
							getPresenter().onBSBNoFocusChange();
						}
					}
				});

		// Only non-null selections reach the presenter, so clearing the hold reason sends it no
		// notice.
		holdReasonTypes.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerCodeProxy>() {
			@Override
			public void changed(ObservableValue<? extends BrokerCodeProxy> observableValue,
								BrokerCodeProxy brokerCodeProxy,
								BrokerCodeProxy newValue) {
				if (newValue != null) {
					getPresenter().onHoldReasonChange(newValue);
				}
			}
		});

		// Selecting a settlement type from code, as selectDocumentTypeChoiceBoxValue does, also
		// fires this listener, so the presenter's onFinancialSettTypeChange runs then too.
		finSettlementTypes.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerFinSettlementProxy>() {
			@Override
			public void changed(ObservableValue<? extends BrokerFinSettlementProxy> observableValue, BrokerFinSettlementProxy settlementProxy, BrokerFinSettlementProxy newSettlementProxy) {
				if (newSettlementProxy != null) {
					getPresenter().onFinancialSettTypeChange(newSettlementProxy);
				}
			}
		});
	}

	@FXML
	public void onSave(ActionEvent actionEvent) {
		getPresenter().onSave();
	}

	@FXML
	public void onCancel(ActionEvent actionEvent) {
		getPresenter().onCancel();
	}

	/**
	 * Selects the first item whose settlement type equals value ignoring case. A null or empty
	 * value, or no match, leaves the current selection unchanged.
	 */
	public void selectDocumentTypeChoiceBoxValue(String value) {
		if (!Strings.isNullOrEmpty(value)) {
			for (BrokerFinSettlementProxy finSettlementProxy : finSettlementTypes
					.getItems()) {
				if (finSettlementProxy != null
						&& value.equalsIgnoreCase(finSettlementProxy
								.settlementTypeProperty().get())) {
					finSettlementTypes.getSelectionModel().select(
							finSettlementProxy);
					break;
				}
			}
		}
	}

	/**
	 * Matches on code value ignoring case, so "abc" selects an item coded "ABC". Used on
	 * holdReasonTypes, this triggers the hold reason listener.
	 */
	public void selectChoiceBoxValue(ComboBox<BrokerCodeProxy> comboBox,
			String value) {
		if (!Strings.isNullOrEmpty(value)) {
			for (BrokerCodeProxy BrokerCodeProxy : comboBox.getItems()) {
				if (BrokerCodeProxy != null
						&& value.equalsIgnoreCase(BrokerCodeProxy
								.codeValueProperty().get())) {
					comboBox.getSelectionModel().select(BrokerCodeProxy);
					break;
				}
			}
		}
	}

	/**
	 * Returns the selected item's code value, or null when nothing is selected.
	 */
	protected String getValue(ComboBox<BrokerCodeProxy> comboBox) {
		BrokerCodeProxy BrokerCodeProxy = comboBox.getSelectionModel()
				.getSelectedItem();
		return BrokerCodeProxy != null ? BrokerCodeProxy.codeValueProperty()
				.get() : null;
	}
}
