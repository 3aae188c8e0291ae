/*
 * Shows a bordered table of client detail rows, binding each of its four columns to one property
 * of a BrokerClientDetailProxy row. The date-of-birth column also gets a date cell factory for
 * display. The view is loaded from FXML when the object is built and is exposed through asNode.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm;

import au.com.bravitro.trademax.client.domain.broker.BrokerClientDetailProxy;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import java.util.Date;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class AccountClientDetailsSubView implements IsNode {
	
	@FXML
	TableView<BrokerClientDetailProxy> clientDetailsTableView;
	
	@FXML
	TableColumn<BrokerClientDetailProxy, String> clientNameColumn;
	
	@FXML
	TableColumn<BrokerClientDetailProxy, String> clientRelationshipTypeColumn;
	
	@FXML
	TableColumn<BrokerClientDetailProxy, Date> clientDobColumn;
	
	@FXML
	TableColumn<BrokerClientDetailProxy, String> clientAcnColumn;
	
	private final Parent parent = FXBinder.createAndBindUi(this);
	
	public AccountClientDetailsSubView() {
		clientDetailsTableView.getStyleClass().add("table-view-with-border");
		// The same resize policy instance from getInstance() is also used by the other tables in
		// these sub-views.
		clientDetailsTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		clientNameColumn
		.setCellValueFactory(new ObservableValueFactory<BrokerClientDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					BrokerClientDetailProxy value) {
				return value.clientNameProperty();
			}
		});
		clientRelationshipTypeColumn
		.setCellValueFactory(new ObservableValueFactory<BrokerClientDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					BrokerClientDetailProxy value) {
				return value.relationshipTypeDescriptionProperty();
			}
		});
		// The value factory supplies the Date, and the cell factory set just after decides how it
		// is rendered, so the column needs both.
		clientDobColumn
		.setCellValueFactory(new ObservableValueFactory<BrokerClientDetailProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(
					BrokerClientDetailProxy value) {
				return value.dateOfBirthProperty();
			}
		});
		clientDobColumn
		.setCellFactory(new DateCellFactory<BrokerClientDetailProxy>());
		clientAcnColumn
			.setCellValueFactory(new ObservableValueFactory<BrokerClientDetailProxy, String>() {
				@Override
				protected ObservableValue<String> getObservableValue(
						BrokerClientDetailProxy value) {
					return value.acnProperty();
				}
			});
	}

	@Override
	public Parent asNode() {
		return parent;
	}

}
