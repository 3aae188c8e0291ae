/*
 * Shows a read-only table of financial settlement details and passes the row the user picks to the
 * presenter. Each column reads one String property from its row's BrokerFinSettDetailProxy. The
 * constructor binds the UI first and then configures the table, so the @FXML fields are in place
 * before they are used. onSelect and onClose only forward to the presenter, onBankAccountSelect
 * for a selected row and onCancel for closing. The view keeps no selection state of its own.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.payment;

import au.com.bravitro.trademax.client.domain.broker.BrokerFinSettDetailProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

public class SettBankAccountsView extends AbstractFXView<SettBankAccountsPresenter> {

	@FXML
	TableView<BrokerFinSettDetailProxy> finSettTableView;

	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> finSettTypeColumn;

	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> cmtFundColumn;

	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> bankAccountNoColumn;

	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> bankAccountNameColumn;

	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> directDebitColumn;
	
	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> defPayColumn;
	
	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> defRecColumn;

	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> currentColumn;

	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> payGenColumn;

	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> recGenColumn;

	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> autoContraColumn;

	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> settGroupColumn;
	
	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> holdReasonColumn;

	@FXML
	TableColumn<BrokerFinSettDetailProxy, String> bsbColumn;

	@FXML
	Button selectButton;

	@FXML
	Button cancelButton;

	@FXML
	HBox buttonPanel;

	public SettBankAccountsView() {
		// configureTable dereferences finSettTableView and every column field, so it must come
		// after the binding call that fills these @FXML fields; swapping the two lines would fail
		// on the first field access.
		initWidget(FXBinder.createAndBindUi(this));
		configureTable();
	}

	private void configureTable() {
		// Uses the shared FixedConstrainedResizePolicy instance, typed for this row class, to size
		// the columns.
		finSettTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.<BrokerFinSettDetailProxy>getInstance());
		// The table is only a picker, so no cell can be edited in place.
		finSettTableView.setEditable(false);

		// Each factory maps a row to one of its proxy properties and returns the property object
		// itself. Column and property names do not always match, for example bsbColumn reads
		// bsbCodeProperty and directDebitColumn reads dirDebitFlagProperty, so check the getter
		// before moving a column.
		this.finSettTypeColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.finSettTypeProperty();
			}
		});

		this.cmtFundColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.cmtFundProperty();
			}
		});

		this.bankAccountNoColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.bankAccountNoProperty();
			}
		});

		this.bankAccountNameColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.bankAccountNameProperty();
			}
		});

		this.bsbColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.bsbCodeProperty();
			}
		});

		this.directDebitColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.dirDebitFlagProperty();
			}
		});
		
		this.defPayColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String>getObservableValue(BrokerFinSettDetailProxy value) {
				return value.defaultPaymentProperty();
			}
		});
		
		this.defRecColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.defaultReceiptProperty();
			}
		});
		
		this.currentColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.currentFlagProperty();
			}
		});

		this.payGenColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.payGenMethodProperty();
			}
		});

		this.recGenColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.recGenMethodProperty();
			}
		});

		this.autoContraColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.autoContraProperty();
			}
		});

		this.settGroupColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.settGroupProperty();
			}
		});
		
		this.holdReasonColumn.setCellValueFactory(new ObservableValueFactory<BrokerFinSettDetailProxy, String>()  {
			@Override
			protected ObservableValue<String> getObservableValue(BrokerFinSettDetailProxy value) {
				return value.holdReasonProperty();
			}
		});
	}	



	/**
	 * Acts only on the single selected item. With no row selected, getSelectedItem returns null
	 * and nothing reaches the presenter, so the dialog stays open.
	 */
	public void onSelect() {
		BrokerFinSettDetailProxy settDetail = finSettTableView.getSelectionModel().getSelectedItem();
		if (settDetail != null) {
			getPresenter().onBankAccountSelect(settDetail);
		}
	}
	
	/**
	 * Closes through the presenter whatever the selection is; nothing picked here is passed on.
	 */
	public void onClose(){
		getPresenter().onCancel();
	}
}
