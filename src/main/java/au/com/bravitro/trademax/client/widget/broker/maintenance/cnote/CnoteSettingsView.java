/*
 * Declares the cnote settings controls, which FXBinder.createAndBindUi builds from FXML, and
 * forwards the save action to the presenter. The fields are package-private, so the presenter in
 * the same package binds them directly and sets the save button's disabled state.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.cnote;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

public class CnoteSettingsView extends AbstractFXView<CnoteSettingsPresenter>
{
	@FXML
	TextField remarks;
	@FXML
	CheckBox allowPartialOrders;
	@FXML
	CheckBox consolidateBookings;
	@FXML
	CheckBox cNotePerShortSell;
	@FXML
	CheckBox cNotePerTrade;
	@FXML
	CheckBox cNotePerAsPrincipal;
	@FXML
	Button saveButton;

	
	public CnoteSettingsView()
	{
		initWidget( FXBinder.createAndBindUi( this ) );
	}
	@FXML
	public void onSave()
	{
		getPresenter().onUpdateSettings();
	}
}
