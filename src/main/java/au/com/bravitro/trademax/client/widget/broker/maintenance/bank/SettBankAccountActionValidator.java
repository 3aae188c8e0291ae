/*
 * Checks the settlement bank account form before saving and reports every problem at once.
 * validateAndDisplayErrors runs each field check in a fixed order, and each check appends its
 * message to a shared list. A non-empty list is joined into one newline-separated text and shown
 * in a message box on the view's node. Most field checks become mandatory only when the matching
 * entry in the settlement property map is flagged "Y". That map should be supplied through
 * setFsTypeProperties before validating.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.bank;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettlementPropertiesProxy;
import au.com.bravitro.trademax.client.support.MessageBox;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settlement Bank account action Validator
 * 
 * 
 */
public class SettBankAccountActionValidator {
	/**
	 * Read at validation time for current control values; its node also anchors the error dialog.
	 */
	private final SettBankAccountActionView view;

	/**
	 * Keyed by the SettPropertyType name (BSBC, HOLD, CMTF, BNKA, BNKN); a missing key leaves that
	 * field optional, and the field stays null until setFsTypeProperties is called.
	 */
	private Map<String, BrokerFinSettlementPropertiesProxy> fsSettTypeProperties;

	public SettBankAccountActionValidator(SettBankAccountActionView view) {
		this.view = view;
	}

	public void setFsTypeProperties(
			Map<String, BrokerFinSettlementPropertiesProxy> response) {
		// Keeps the caller's map reference as given, so the next validation sees whatever that map
		// holds at that point.
		fsSettTypeProperties = response;
	}

	public boolean validateAndDisplayErrors() {
		// With no map set, every lookup below returns null, so only the three selection checks in
		// validateNewBankDetails can fail.
		if (fsSettTypeProperties == null) {
			fsSettTypeProperties = new HashMap<>();
		}
		List<String> errorMessages = new ArrayList<>();
		// The call order fixes the order of lines in the dialog, with the required selections
		// first.
		validateNewBankDetails(errorMessages);

		validateBSB(errorMessages);
		validateHoldReason(errorMessages);
		validateCMTFund(errorMessages);
		validateBankAccountNumber(errorMessages);
		validateBankAccountName(errorMessages);

		boolean isValid = errorMessages.isEmpty();
		if (!isValid) {
			StringBuilder errorMessage = new StringBuilder();
			for (String message : errorMessages) {
				// Separators go only between messages, so two failures give "Fin Sett Type
				// required\nBSB Number required" with no leading newline.
				if (errorMessage.length() > 0) {
					errorMessage.append('\n');
				}
				errorMessage.append(message);
			}
			MessageBox messageBox = new MessageBox();
			// The dialog is passed an empty button array, and the method still returns false so
			// the caller can stop the save.
			messageBox.showMessage(view.asNode(), "Error:",
					errorMessage.toString(), new MessageBox.ButtonDescriptor[0]);
		}
		return isValid;
	}

	/*
	 * BSB Code
	 */
	private void validateBSB(List<String> errorMessages) {
		String bsbCode = view.bsbNumber.textProperty().get();
		BrokerFinSettlementPropertiesProxy bsbCodeProperty = fsSettTypeProperties
				.get(SettBankAccountActionPresenter.SettPropertyType.BSBC.toString());
		// The BSB is required only when its property exists and its flag is exactly "Y"; a null or
		// empty field fails, but whitespace-only text passes.
		if (bsbCodeProperty != null
				&& "Y".equals(bsbCodeProperty.mandatoryProperty().get())
				&& Strings.isNullOrEmpty(bsbCode)) {
			errorMessages.add("BSB Number required");
		}
	}

	/*
	 * New Bank details.
	 */
	private void validateNewBankDetails(List<String> errorMessages) {
		// These three selections are required whatever the property map says; each missing one
		// adds its own message.
		if (view.finSettlementTypes.getValue() == null) {
			errorMessages.add("Fin Sett Type required");
		}
		if (view.payGenMethodTypes.getValue() == null) {
			errorMessages.add("Payment Generation Method required");
		}
		if (view.rcptGenMethodTypes.getValue() == null) {
			errorMessages.add("Receipt Generation Method required");
		}
	}

	private void validateHoldReason(List<String> errorMessages) {
		BrokerFinSettlementPropertiesProxy holdReasonProperty = fsSettTypeProperties
				.get(SettBankAccountActionPresenter.SettPropertyType.HOLD.toString());
		BrokerCodeProxy holdReasonItem = view.holdReasonTypes.getValue();
		// The check fails only when the HOLD property is mandatory and no hold reason is selected.
		if (isMandatoryProperty(holdReasonProperty) && holdReasonItem == null) {
			errorMessages.add("Selected Fin Sett Type requires Hold Reason");
		}
	}

	private void validateCMTFund(List<String> errorMessages) {
		BrokerFinSettlementPropertiesProxy cmtFundProperty = fsSettTypeProperties
				.get(SettBankAccountActionPresenter.SettPropertyType.CMTF.toString());
		BrokerCodeProxy cmtFundType = view.cmtFundTypes.getValue();
		if (isMandatoryProperty(cmtFundProperty) && cmtFundType == null) {
			errorMessages.add("Selected Fin Sett Type requires CMT Fund Type");
		}
	}

	private void validateBankAccountNumber(List<String> errorMessages) {
		BrokerFinSettlementPropertiesProxy bankAccountProperty = fsSettTypeProperties
				.get(SettBankAccountActionPresenter.SettPropertyType.BNKA.toString());
		String bankAccountNumber = view.bankAccountNumber.textProperty().get();
		// Strings.isNullOrEmpty treats whitespace-only input as present, so such input passes this
		// check.
		if (isMandatoryProperty(bankAccountProperty)
				&& Strings.isNullOrEmpty(bankAccountNumber)) {
			errorMessages.add("Bank account number required");
		}
	}

	private void validateBankAccountName(List<String> errorMessages) {
		BrokerFinSettlementPropertiesProxy bankAccountNameProperty = fsSettTypeProperties
				.get(SettBankAccountActionPresenter.SettPropertyType.BNKN.toString());
		String bankAccountName = view.bankAccountName.textProperty().get();
		if (isMandatoryProperty(bankAccountNameProperty)
				&& Strings.isNullOrEmpty(bankAccountName)) {
			errorMessages.add("Bank account name required");
		}
	}

	/**
	 * This is true only for a non-null property whose flag equals "Y" ignoring case, so "y" also
	 * counts; a null property or any other flag makes the field optional.
	 */
	private boolean isMandatoryProperty(
			BrokerFinSettlementPropertiesProxy finSettlementProperty) {
		if (finSettlementProperty != null
				&& "Y".equalsIgnoreCase(finSettlementProperty
						.mandatoryProperty().get())) {
			return true;
		}
		return false;
	}
}
