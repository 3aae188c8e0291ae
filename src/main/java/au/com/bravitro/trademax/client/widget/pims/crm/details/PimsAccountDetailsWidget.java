/*
 * Fills a form of read-only fields from one account's CRM details, or blanks them all when given
 * null. Most fields take a property value directly; adviser, branch and account type join a code
 * with its description, and the CMT balance is formatted as a grouped decimal. The tax file number
 * flag is a check box, which is unticked in the null case.
 */
package au.com.bravitro.trademax.client.widget.pims.crm.details;

import au.com.bravitro.trademax.client.domain.pims.PimsCRMDetailsProxy;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Strings;

import java.text.DecimalFormat;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

public class PimsAccountDetailsWidget extends StackPane
{
	@FXML
	private TextField accountCode;
	@FXML
	private TextField optionsAccountCode;
	@FXML
	private TextField accountType;
	@FXML
	private TextField accountStatus;
	@FXML
	private TextField designation;
	@FXML
	private TextField givenName;
	@FXML
	private TextField surname;

	@FXML
	private TextField workPhone;
	@FXML
	private TextField homePhone;
	@FXML
	private TextField mobilePhone;
	@FXML
	private TextField fax;
	@FXML
	private TextField email;
	@FXML
	private CheckBox tfnProvided;

	@FXML
	private TextField adviser;
	@FXML
	private TextField branch;
	@FXML
	private TextField cmtBalance;

	public PimsAccountDetailsWidget()
	{
		// FXML fields are injected here; setAccountDetails relies on every field being set.
		FXBinder.bindRootUi(this);
	}

	public void setAccountDetails(PimsCRMDetailsProxy account)
	{
		// Every text field is set to null and the check box unticked, so no value from a previous
		// account remains.
		if (account == null) {
			accountCode.setText(null);
			optionsAccountCode.setText(null);
			accountType.setText(null);
			accountStatus.setText(null);
			designation.setText(null);
			givenName.setText(null);
			surname.setText(null);
			cmtBalance.setText(null);
			workPhone.setText(null);
			homePhone.setText(null);
			mobilePhone.setText(null);
			fax.setText(null);
			email.setText(null);
			tfnProvided.setSelected(false);
			adviser.setText(null);
			branch.setText(null);
		}
		else {
			accountCode.setText(account.accountCodeProperty().getValue());
			optionsAccountCode.setText(account.optionAccountCodeProperty().getValue());
			accountType.setText(codeAndDescription(account.accountTypeCodeProperty(), account.accountTypeProperty()));
			accountStatus.setText(account.accountStatusProperty().getValue());
			designation.setText(account.designationProperty().getValue());
			givenName.setText(account.givenNameProperty().getValue());
			surname.setText(account.surnameProperty().getValue());
			cmtBalance.setText(formatNumber(account.cmtBalanceProperty()));
			workPhone.setText(account.workPhoneProperty().getValue());
			homePhone.setText(account.homePhoneProperty().getValue());
			mobilePhone.setText(account.mobilePhoneProperty().getValue());
			fax.setText(account.faxProperty().getValue());
			email.setText(account.emailProperty().getValue());
			// Read with get() rather than getValue(), so this property yields a primitive and
			// cannot pass null to setSelected.
			tfnProvided.setSelected(account.tfnProvidedProperty().get());
			adviser.setText(codeAndDescription(account.advisorCodeProperty(), account.advisorNameProperty()));
			branch.setText(codeAndDescription(account.branchCodeProperty(), account.branchNameProperty()));
		}
	}

	/**
	 * Returns null for a missing value; otherwise formats with grouping and up to four optional
	 * fraction digits, so 1234.5 gives "1,234.5" and 2.0 gives "2" with no trailing zeros.
	 */
	private static String formatNumber(ReadOnlyProperty<? extends Number> numberProperty)
	{
		final Number value = numberProperty.getValue();

		String result = null;
		if(value != null)
		{
			final DecimalFormat decimalFormat = new DecimalFormat("#,###.####");
			result = decimalFormat.format(value);
		}

		return result;
	}

	/**
	 * Joins a code and description as "code - description" when both are non-empty, so code "A1"
	 * and description "Main" give "A1 - Main"; with only one non-empty, only that one is shown.
	 */
	private static String codeAndDescription(ReadOnlyStringProperty codeProperty,
	                                         ReadOnlyStringProperty descriptionProperty)
	{
		final StringBuilder sb = new StringBuilder();
		final String code = codeProperty.getValue();
		final String desc = descriptionProperty.getValue();

		// Null only when both are null; a null code with an empty description falls through and
		// returns an empty string instead.
		if (code == null && desc == null)
			return null;

		boolean hasDesc = !Strings.isNullOrEmpty(desc);

		if (!Strings.isNullOrEmpty(code)) {
			sb.append(code);
			if (hasDesc)
				sb.append(" - ");
		}
		if (hasDesc)
			sb.append(desc);

		return sb.toString();
	}
}
