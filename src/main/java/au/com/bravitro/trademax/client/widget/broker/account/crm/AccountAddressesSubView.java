/*
 * Holds a tab pane with two address text areas and an interests area, loaded from FXML in the
 * constructor. Its one action forwards an update-interest click to the presenter that setPresenter
 * supplies.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm;

import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;
import au.com.bravitro.trademax.client.widget.PresenterFactory;

import com.google.inject.Inject;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;

public class AccountAddressesSubView implements IsNode {

	@FXML
	TabPane addressTabPane;
	
	@FXML
	TextArea registeredAddress;
	
	@FXML
	TextArea generalAddress;
	
	@FXML
	TextArea interests;
	
	/**
	 * Six empty string properties, with four on the next line, made by makeArray; field
	 * initialisers run before the constructor body, so these arrays exist before the FXML is
	 * bound.
	 */
	StringProperty[] registeredAddressLines = makeArray(6);
	StringProperty[] generalAddressLines = makeArray(4);
	
	private final Parent parent;
	
	private AccountCRMPresenter presenter = null;
	private final PresenterFactory presenterFactory;
	
	@Inject
	public AccountAddressesSubView(PresenterFactory presenterFactory) {
		parent = FXBinder.createAndBindUi(this);
		this.presenterFactory = presenterFactory;
	}
	
	@Override
	public Parent asNode() {
		return parent;
	}
	
	private static StringProperty[] makeArray(int n) {
		StringProperty[] array = new StringProperty[n];
		for (int i = 0; i < array.length; i++) {
			array[i] = new SimpleStringProperty();
		}
		return array;
	}
	
	@FXML
	public void handleUpdateInterest(ActionEvent evt) {
		// presenter starts null and only setPresenter assigns it, so setPresenter must be called
		// before this handler can fire.
		presenter.showUpdateInterest();
	}

	public void setPresenter(AccountCRMPresenter presenter) {
		this.presenter = presenter;
	}
}
