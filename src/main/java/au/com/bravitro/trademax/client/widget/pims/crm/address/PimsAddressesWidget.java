/*
 * Shows an account's addresses as a choice box of address types plus a read-only multi-line text
 * of the selected address. Selecting an item in the choice box rebuilds the text through the
 * selection listener, and setAddresses refills the items and selects the first so that the
 * listener always runs. An empty or null list becomes a single null item, shown as "No Addresses"
 * with the box disabled and the text blank.
 */
package au.com.bravitro.trademax.client.widget.pims.crm.address;

import au.com.bravitro.trademax.client.domain.pims.PimsAddressProxy;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Strings;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

public class PimsAddressesWidget extends StackPane
{
	@FXML
	private ChoiceBox<PimsAddressProxy> addressTypeChoiceBox;
	@FXML
	private TextArea addressTextArea;

	public PimsAddressesWidget()
	{
		// FXML fields are injected here, so this must run before the choice box is configured.
		FXBinder.bindRootUi(this);

		configureAddressTypeChoiceBox();
		// Starts in the disabled "No Addresses" state.
		setAddresses(null);
	}

	private void configureAddressTypeChoiceBox()
	{
		addressTypeChoiceBox.setConverter(new StringConverter<PimsAddressProxy>() {
			@Override
			public String toString(PimsAddressProxy pimsAddressProxy)
			{
				if (pimsAddressProxy != null)
					return pimsAddressProxy.addressTypeProperty().getValue();
				// Only the placeholder null item inserted by setAddresses reaches this branch.
				return "No Addresses";
			}

			@Override
			public PimsAddressProxy fromString(String s)
			{
				// The choice box only displays items and never converts text back.
				throw new UnsupportedOperationException();
			}
		});

		addressTypeChoiceBox.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<PimsAddressProxy>() {
					@Override
					public void changed(ObservableValue<? extends PimsAddressProxy> observableValue,
					                    PimsAddressProxy oldValue, PimsAddressProxy newValue)
					{
						// A null selection, including the placeholder item, yields null and so
						// blanks the text.
						addressTextArea.setText(buildAddressText(newValue));
					}
				});
	}

	public void setAddresses(List<PimsAddressProxy> addresses)
	{
		addressTypeChoiceBox.getItems().clear();

		if (addresses == null || addresses.isEmpty()) {
			addressTypeChoiceBox.setDisable(true);
			addressTypeChoiceBox.getItems().add(null);
		}
		else {
			addressTypeChoiceBox.setDisable(false);
			addressTypeChoiceBox.getItems().addAll(addresses);
		}

		// Items were just cleared and replaced, so selecting the first fires the listener and
		// refreshes the text for the new list.
		addressTypeChoiceBox.getSelectionModel().selectFirst();
	}

	private static String buildAddressText(PimsAddressProxy address)
	{
		if (address == null)
			return null;

		StringBuilder addressText = new StringBuilder();
		addressText.append(Strings.nullToEmpty(address.addressLine1Property().getValue()))
				.append('\n');
		addressText.append(Strings.nullToEmpty(address.addressLine2Property().getValue()))
				.append('\n');
		addressText.append(Strings.nullToEmpty(address.addressLine3Property().getValue()))
				.append('\n');
		addressText.append(Strings.nullToEmpty(address.addressLine4Property().getValue()))
				.append('\n');
		addressText.append(Strings.nullToEmpty(address.addressLine5Property().getValue()))
				.append('\n');
		addressText.append(Strings.nullToEmpty(address.postCodeProperty().getValue()))
				.append('\n');
		addressText.append(Strings.nullToEmpty(address.countryProperty().getValue()));

		return addressText.toString();
	}
}
