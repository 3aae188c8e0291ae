/*
 * Shows two tables for an account: communication entries (data, type and current flag) and
 * contacts (name, phone and reason). After loading the FXML, the constructor sets up each table's
 * columns and then gives both tables to the injected column-order manager, each under its own key.
 * The email table also has a right-click Copy item that puts the selected row's communication data
 * on the system clipboard.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountCommunicationProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerContactProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidgetTableConfig;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class AccountContactsSubView implements IsNode {

	@FXML
	TableView<BrokerAccountCommunicationProxy> emailAddresses;
	@FXML
	TableColumn<BrokerAccountCommunicationProxy, String> emailColumn;
	@FXML
	TableColumn<BrokerAccountCommunicationProxy, String> emailTypeColumn;
	@FXML
	TableColumn<BrokerAccountCommunicationProxy, String> currentColumn;

	@FXML
	TableView<BrokerContactProxy> contacts;
	@FXML
	private TableColumn<BrokerContactProxy, String> nameColumn;
	@FXML
	private TableColumn<BrokerContactProxy, String> phoneColumn;
	@FXML
	private TableColumn<BrokerContactProxy, String> reasonColumn;

	private final Parent parent;

	@Inject
	public AccountContactsSubView(
			@Named("BrokerTableColumnOrderManager") final TableColumnOrderManager brokerTableColumnOrderManager) {
		// Loading must come first, because initEmailsTable and initContactsTable dereference the
		// @FXML fields this call fills in.
		parent = FXBinder.createAndBindUi(this);
		initEmailsTable();
		initContactsTable();

		// This runs after both init methods, so the manager works on columns that already have
		// their value factories; each table is registered under a separate key from
		// BrokerWidgetTableConfig.
		brokerTableColumnOrderManager.orderColumnsAndRegister(BrokerWidgetTableConfig.BROKER_CRM_ACCOUNT_CONTACTS_EMAIL_ADDRESSES_TABLE_ORDERING_KEY.getValue(),
				emailAddresses);
		brokerTableColumnOrderManager.orderColumnsAndRegister(BrokerWidgetTableConfig.BROKER_CRM_ACCOUNT_CONTACTS_CONTACTS_TABLE_ORDERING_KEY.getValue(),
				contacts);
	}

	private void initEmailsTable() {
		emailAddresses.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		emailColumn
		.setCellValueFactory(new ObservableValueFactory<BrokerAccountCommunicationProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					BrokerAccountCommunicationProxy value) {
				// Returns the row's property rather than its current value, so the cell can
				// observe later changes to it.
				return value.communicationDataProperty();
			}
		});
		// Left-aligns the header text; every column in both tables gets the same call.
		Styles.alignHeaderLeft(emailColumn);
		emailTypeColumn
		.setCellValueFactory(new ObservableValueFactory<BrokerAccountCommunicationProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					BrokerAccountCommunicationProxy value) {
				return value.destinationDescProperty();
			}
		});
		Styles.alignHeaderLeft(emailTypeColumn);
		currentColumn
		.setCellValueFactory(new ObservableValueFactory<BrokerAccountCommunicationProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					BrokerAccountCommunicationProxy value) {
				return value.currentFlagProperty();
			}
		});
		Styles.alignHeaderLeft(currentColumn);

		// Set Copy Email address context menu
		final MenuItem copyEmailAddressMenuItem = new MenuItem("Copy");
		// The handler reads the selection at click time and skips a null selection, a second guard
		// beside the disable binding below.
		copyEmailAddressMenuItem.setOnAction((ActionEvent event) ->	{
				BrokerAccountCommunicationProxy selectedCommunicationItem = emailAddresses.getSelectionModel().selectedItemProperty().getValue();
				if(selectedCommunicationItem != null) {
					copyEmailAddressToClipboard(selectedCommunicationItem);
				}
			});
		// Copy is greyed out whenever no row is selected, for example when the table is empty.
		copyEmailAddressMenuItem.disableProperty().bind(Bindings.isNull(emailAddresses.getSelectionModel().selectedItemProperty()));
		emailAddresses.setContextMenu(new ContextMenu(copyEmailAddressMenuItem));

	}

	private void copyEmailAddressToClipboard(BrokerAccountCommunicationProxy communicationItem) {
		// Only the communication data text is copied, as a plain string, and setContent replaces
		// whatever the system clipboard held.
		final Clipboard clipboard = Clipboard.getSystemClipboard();
		final ClipboardContent content = new ClipboardContent();
		content.putString(communicationItem
				.communicationDataProperty().getValue());
		clipboard.setContent(content);
	}

	/**
	 * Sets up the contacts table the same way as initEmailsTable, with the same resize policy and
	 * left-aligned headers but no context menu.
	 */
	private void initContactsTable() {
		contacts.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		nameColumn
		.setCellValueFactory(new ObservableValueFactory<BrokerContactProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					BrokerContactProxy value) {
				return value.nameProperty();
			}
		});
		Styles.alignHeaderLeft(nameColumn);

		phoneColumn
		.setCellValueFactory(new ObservableValueFactory<BrokerContactProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					BrokerContactProxy value) {
				return value.telephoneNumberProperty();
			}
		});
		Styles.alignHeaderLeft(phoneColumn);

		reasonColumn
		.setCellValueFactory(new ObservableValueFactory<BrokerContactProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					BrokerContactProxy value) {
				return value.reasonProperty();
			}
		});
		Styles.alignHeaderLeft(reasonColumn);

	}

	@Override
	public Node asNode() {
		return parent;
	}

}
