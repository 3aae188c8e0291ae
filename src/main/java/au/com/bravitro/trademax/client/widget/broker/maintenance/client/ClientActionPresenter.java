/*
 * Runs the add/edit dialog for a client attached to the broker account held in BrokerContext, with
 * the client's data kept in a BrokerClientProxy whose mode value steers most decisions. It starts
 * in NEW mode for an add; for an edit it switches to SELECT to fetch, then to UPDATE once the
 * client arrives. start applies permissions and queues code-table, withholding-rate and (for an
 * edit) client and sub-account requests, then fires them; the fire receiver binds the view fields
 * to clientProxy. View handlers for flags, client type, relationship type, TFN and client search
 * show or hide fields and fetch server messages by numeric code. onSave copies the combo, flag and
 * radio state into the proxy, validates it, and sends it back through accountClient.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.client;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountClientProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerWithHoldRateProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.maintenance.IBrokerUpdate;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoFlagType;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.util.converter.IntegerStringConverter;

import javax.annotation.Nullable;

import org.apache.shiro.SecurityUtils;

public class ClientActionPresenter extends
		AbstractDialogFXPresenter<ClientActionView> implements IBrokerUpdate {
	/**
	 * Client type code that marks an individual rather than an organisation; it decides the
	 * meaning of the employer field and which fields onSave blanks.
	 */
	private static final String INDIVIDUAL_CLIENT_TYPE = "I";
	private static final String DD_MM_YYYY = "dd/MM/yyyy";
	/**
	 * Filled with "Edit" or "Add" by configureDialogStage.
	 */
	private static final String SCREEN_TITLE = "Client - %s";

	/**
	 * Passed to the client selection presenter in onSearchClient; it receives the chosen client
	 * number, or null.
	 */
	public interface ClientActionPresenterCallback {
		void onClientSearch(Integer clientNumber);
	}

	private final BrokerContext brokerContext;
	private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
	private final ClientsPresenter.ClientActionCallback callback;
	private final EventBus eventBus;
	/**
	 * Null when the dialog adds a client; when set, it names the client to edit and its
	 * relationship type.
	 */
	private final BrokerClientDetailProxy clientDetailProxy;
	/**
	 * Relationship type that keeps the tax fields (TFN, ABN, withholding, exemption, investor
	 * type) visible; any other type clears and hides them.
	 */
	protected static final String RELATIONSHIP_TYPE_TRADE = "TRD";
	private final PresenterFactory presenterFactory;
	/**
	 * Replaced wholesale by the loaded client in setUpdateClientDefaults and
	 * findAndShowClientDetails, so every binding is made against whichever proxy is current when
	 * showClientDetails runs.
	 */
	private BrokerClientProxy clientProxy;
	/**
	 * Relationship type as first loaded, or taken from the sub-account row last chosen;
	 * onRelationshipTypeChange compares against it to decide on warning 4097.
	 */
	private String originalRelationShipType;
	/**
	 * Code tables fetched in one findCodes call; each list fills one combo in loadViewData.
	 */
	private static final List<CodeTableFieldTypeProxy> CODES_TABLE_FIELD_LIST = Arrays
			.asList(CodeTableFieldTypeProxy.INVESTOR_TYPE,
					CodeTableFieldTypeProxy.CHESS_TFN_PREF,
					CodeTableFieldTypeProxy.CLIENT_TYPE,
					CodeTableFieldTypeProxy.CLI_ACC_REL_TYPE,
					CodeTableFieldTypeProxy.TFN_EXEMPT_CODE);
	/**
	 * Real TFN kept apart from the view, which shows only a "*" mask; setValuesFromView puts it
	 * back when the mask is left unchanged.
	 */
	private String originalTFN;

	@Inject
	public ClientActionPresenter(
			ClientActionView view,
			SceneFactory sceneFactory,
			BrokerContext brokerContext,
			Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
			@Assisted @Nullable BrokerClientDetailProxy detailProxy,
			@Assisted ClientsPresenter.ClientActionCallback callback,
			EventBus eventBus, PresenterFactory presenterFactory) {
		// Add mode is chosen here, before start: with no detail proxy the fresh proxy gets NEW
		// mode and both current flags set to YES, and the new-client radio is preselected. For an
		// edit the mode is set later, in loadViewData.
		super(view, sceneFactory);
		this.brokerContext = brokerContext;
		this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
		clientDetailProxy = detailProxy;
		this.callback = callback;
		this.eventBus = eventBus;
		this.presenterFactory = presenterFactory;
		clientProxy = EntityProxy.createProxy(BrokerClientProxy.class);
		if (clientDetailProxy == null) {
			// ADD Case
			clientProxy.modeProperty()
					.set(BrokerDBCallMode.NEW.getModeValue());
			clientProxy.currentFlagProperty().set(YesNoFlagType.YES.getFlag());
			clientProxy.currentRelProperty().set(YesNoFlagType.YES.getFlag());
			getView().newClientRadio.setSelected(true);
		}
	}

	/**
	 * Permissions go first so the save button state is set before data loads; loadViewData only
	 * queues work, so the fields are bound later in the fire receiver.
	 */
	@Override
	public void start(Node parent) {
		super.start(parent);
		applyPermissions();
		loadViewData();
		setInitialFocus();
	}

	private void setInitialFocus() {
		getView().surname.requestFocus();
	}

	/**
	 * Undoes the bindings made in showClientDetails and the save button visibility binding, so the
	 * proxy does not keep feeding a closed view.
	 */
	@Override
	public void onStop() {
		super.onStop();
		getView().accountName.textProperty().unbind();
		getView().accountNumber.textProperty().unbind();
		getView().givenName.textProperty().unbindBidirectional(
				clientProxy.firstNameProperty());
		getView().surname.textProperty().unbindBidirectional(
				clientProxy.lastNameProperty());
		getView().salutation.textProperty().unbindBidirectional(
				clientProxy.salutationProperty());
		getView().mothersMaidenName.textProperty().unbindBidirectional(
				clientProxy.mothersNameProperty());
		getView().dateOrBirth.textProperty().unbindBidirectional(
				clientProxy.dateOfBirthProperty());
		getView().organisationName.textProperty().unbindBidirectional(
				clientProxy.orgNameProperty());
		getView().clientReference.textProperty().unbindBidirectional(
				clientProxy.intReferenceProperty());
		getView().comments.textProperty().unbindBidirectional(
				clientProxy.clientCommentsProperty());
		getView().tfnRecdDate.textProperty().unbindBidirectional(
				clientProxy.dateRecdProperty());
		getView().employer.textProperty().unbindBidirectional(
				clientProxy.ACNProperty());
		getView().tfnExmptExpiryDate.textProperty().unbindBidirectional(
				clientProxy.tfnExemptExpiryDateProperty());
		getView().saveButton.visibleProperty().unbind();
	}

	/**
	 * Queues every lookup on a single BrokerBackOfficeContext and sends them with the final fire
	 * call. The code combos and withholding combo are refilled from their responses. In edit mode
	 * the client and its account-client rows are fetched too. showClientDetails is called from the
	 * fire receiver, so the fields are bound only after this batch is answered.
	 */
	private void loadViewData() {
		final BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider
				.get();
		// call to populate drop down data
		backOfficeContext.findCodes(CODES_TABLE_FIELD_LIST).to(
				new AbstractReceiver<Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>>>() {
					@Override
					public void onSuccess(
							Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>> response) {
						// clearCombos runs before filling, so a second load does not stack
						// duplicate items.
						getView().clearCombos();
						// Add a blank row to the optional combo boxes
						getView().investorTypeCombo.getItems().add(0, null);
						getView().investorTypeCombo
								.getItems()
								.addAll(response
										.get(CodeTableFieldTypeProxy.INVESTOR_TYPE));
						getView()
								.clientTypeCombo
								.getItems()
								.addAll(response
										.get(CodeTableFieldTypeProxy.CLIENT_TYPE));
						getView()
								.relationshipTypeCombo
								.getItems()
								.addAll(response
										.get(CodeTableFieldTypeProxy.CLI_ACC_REL_TYPE));
						getView().tfnExptExpiryCombo.getItems().add(0, null);
						getView()
								.tfnExptExpiryCombo
								.getItems()
								.addAll(response
										.get(CodeTableFieldTypeProxy.TFN_EXEMPT_CODE));
						getView()
								.tfnOrAbnCombo
								.getItems()
								.addAll(response
										.get(CodeTableFieldTypeProxy.CHESS_TFN_PREF));
					}
				});

		backOfficeContext.findWithholdTaxRates().to(
				new AbstractReceiver<List<BrokerWithHoldRateProxy>>() {

					@Override
					public void onSuccess(List<BrokerWithHoldRateProxy> response) {
						// Cleared before the blank row is added, for the same reason the code
						// combos are cleared.
						getView().withHoldTaxCombo.getItems().clear();
						getView().withHoldTaxCombo.getItems().add(0, null);
						getView().withHoldTaxCombo.getItems().addAll(response);
					}
				});

		// We are in display or update mode. Fetch client details. Else New.
		// Client to
		// be added
		if (clientDetailProxy != null) {
			// Edit path: the request asks in SELECT mode for the client number and relationship
			// type taken from the detail proxy, scoped to the current account.
			// clientNumberProperty holds text, so Integer.valueOf turns it into the numeric key.
			clientProxy.modeProperty().set(
					BrokerDBCallMode.SELECT.getModeValue());
			clientProxy.accountClientNoProperty().set(
					Integer.valueOf(clientDetailProxy.clientNumberProperty()
							.get()));
			clientProxy.accountNumberProperty().set(
					brokerContext.getAccountNumber());
			clientProxy.relationshipTypeProperty().set(
					clientDetailProxy.relationshipTypeProperty().get());

			// The loaded client replaces clientProxy and switches to UPDATE mode;
			// showClientDetails later relies on this to choose update behaviour.
			backOfficeContext.accountClient(clientProxy).to(
					new AbstractReceiver<BrokerClientProxy>() {

						@Override
						public void onSuccess(BrokerClientProxy response) {
							setUpdateClientDefaults(response);
						}
					});
			// Fetch sub accounts for the selected client
			backOfficeContext
					.findAccountClients(
							clientDetailProxy.clientNumberProperty().get())
					.to(new AbstractReceiver<List<BrokerAccountClientProxy>>() {

						@Override
						public void onSuccess(
								List<BrokerAccountClientProxy> response) {
							getView().clientsTableView.getItems().setAll(
									response);
						}
					});
		}
		// Sends the queued requests. Binding waits for this receiver so the combos hold their
		// items and, in edit mode, clientProxy is already the loaded client when setComboValue
		// runs.
		backOfficeContext.fire(new AbstractReceiver<Void>() {

			@Override
			public void onSuccess(Void response) {
				showClientDetails();
			}
		});
	}

	/**
	 * Marks the loaded client for UPDATE, so the later save updates instead of adding, and locks
	 * the dialog on this client. The client number field is disabled and the new/existing radios
	 * and their label are hidden, since an edit cannot switch to another client. Hiding
	 * existingClientRadio also makes onExistingClientUpdate keep the client number disabled.
	 */
	private void setUpdateClientDefaults(BrokerClientProxy response) {
		clientProxy = response;
		clientProxy.modeProperty().set(
				BrokerDBCallMode.UPDATE.getModeValue());
		// Store the original relationship type to be compared later for change
		originalRelationShipType = response.relationshipTypeProperty().get();
		getView().clientNumber.setDisable(true);
		getView().existingClientRadio.setVisible(false);
		getView().newClientRadio.setVisible(false);
		getView().selectClientLabel.setVisible(false);
		getView().existingClientRadio.setSelected(true);
	}

	/**
	 * Binds the view to the current clientProxy and sets the combos, flags, radios and visibility
	 * from it. It runs after the initial load and again each time findAndShowClientDetails swaps
	 * in another client, which is why the view is unbound and cleared first.
	 */
	private void showClientDetails() {
		final ClientActionView view = getView();
		// Form Header
		view.unbindAndClearAll();
		view.accountName.setText(brokerContext.getAccountName());
		view.accountNumber.setText(brokerContext.getAccountNumber());
		// Disable sub accounts if in add mode, as you can't attach sub accounts
		// and to add a new client
		view.clientsTableView.setDisable(!isUpdateMode());
		view.givenName.textProperty().bindBidirectional(
				clientProxy.firstNameProperty());
		view.surname.textProperty().bindBidirectional(
				clientProxy.lastNameProperty());
		view.salutation.textProperty().bindBidirectional(
				clientProxy.salutationProperty());
		view.mothersMaidenName.textProperty().bindBidirectional(
				clientProxy.mothersNameProperty());
		view.dateOrBirth.textProperty().bindBidirectional(
				clientProxy.dateOfBirthProperty());
		view.organisationName.textProperty().bindBidirectional(
				clientProxy.orgNameProperty());
		view.clientReference.textProperty().bindBidirectional(
				clientProxy.intReferenceProperty());
		view.comments.textProperty().bindBidirectional(
				clientProxy.clientCommentsProperty());
		view.tfnRecdDate.textProperty().bindBidirectional(
				clientProxy.dateRecdProperty());
		// Masks a stored TFN and records the real value before the visibility check below reads
		// it.
		setTFN(clientProxy.taxFileNoProperty());

		// With a stored TFN the received date is shown but disabled; with none, both the date and
		// its label are hidden until onTfnFocusLost finds a typed TFN.
		if (clientProxy.taxFileNoProperty() != null
				&& !Strings.isNullOrEmpty(clientProxy.taxFileNoProperty()
						.get())) {
			view.tfnRecdLabel.setVisible(true);
			view.tfnRecdDate.setDisable(true);
		} else {
			view.tfnRecdDate.setVisible(false);
			view.tfnRecdLabel.setVisible(false);
		}
		// Combo boxes begin
		view.setComboValue(view.clientTypeCombo, clientProxy
				.clientTypeProperty().get());
		// In add mode the relationship type always starts at the trade type, whatever the proxy
		// holds; only an update shows the stored type.
		if (isUpdateMode()) {
			view.setComboValue(view.relationshipTypeCombo, clientProxy
					.relationshipTypeProperty().get());
		} else {
			view.setComboValue(view.relationshipTypeCombo,
					RELATIONSHIP_TYPE_TRADE);
		}
		view.setComboValue(view.investorTypeCombo, clientProxy
				.investorTypeProperty().get());
		view.setComboValue(view.tfnExptExpiryCombo, clientProxy
				.tfnExemptProperty().get());
		view.setComboValue(view.tfnOrAbnCombo, clientProxy
				.chessTFNPrefProperty().get());
		// combo box of wtax to be populated from API

		view.setWithHoldTaxComboValue(view.withHoldTaxCombo, clientProxy
				.wTaxCodeProperty().get());

		view.currentRelationShipFlag.selectedProperty().set(
				YesNoFlagType.valueForFlag(clientProxy.currentRelProperty()
						.get()));
		view.currentClientFlag.selectedProperty().set(
				YesNoFlagType.valueForFlag(clientProxy.currentFlagProperty()
						.get()));
		// Client number text is bound to the integer property through IntegerStringConverter, so
		// the field shows the number as plain digits.
		view.clientNumber.textProperty().bindBidirectional(
				clientProxy.accountClientNoProperty(),
				new IntegerStringConverter());
		// The single employer field carries the employer name for individuals (type "I", any case)
		// and the ACN for every other type; onClientTypeChange swaps the label to match.
		if (INDIVIDUAL_CLIENT_TYPE.equalsIgnoreCase(clientProxy
				.clientTypeProperty().get())) {
			view.employer.textProperty().bindBidirectional(
					clientProxy.employerNameProperty());
		} else {
			view.employer.textProperty().bindBidirectional(
					clientProxy.ACNProperty());
		}
		view.tfnExmptExpiryDate.textProperty().bindBidirectional(
				clientProxy.tfnExemptExpiryDateProperty());
		// The exemption expiry date and its label show only when an exemption code is stored.
		view.tfnExmptExpiryDate.setVisible(!Strings.isNullOrEmpty(clientProxy
				.tfnExemptProperty().get()));
		view.tfnExemptExpiryDateLabel.setVisible(!Strings
				.isNullOrEmpty(clientProxy.tfnExemptProperty().get()));

		// Set the gender specific radio buttons
		if (!Strings.isNullOrEmpty(clientProxy.genderProperty().get())) {
			if ("M".equalsIgnoreCase(clientProxy.genderProperty().get())) {
				view.maleRadio.setSelected(true);
			}
			if ("F".equalsIgnoreCase(clientProxy.genderProperty().get())) {
				view.femaleRadio.setSelected(true);
			}
		}
	}

	/**
	 * Shows "*" in place of any non-empty TFN and records the real value (possibly null or empty)
	 * in originalTFN. A TFN of "123456782" therefore shows as "*", and a save that leaves "*"
	 * writes "123456782" back.
	 */
	private void setTFN(StringProperty tfnProperty) {
		if (tfnProperty != null
				&& !Strings.isNullOrEmpty(tfnProperty.get())) {
			// Set Dummy TFN
			getView().tfn.textProperty().set("*");
		}
		// Save the originalTFN Value
		originalTFN = tfnProperty != null ? tfnProperty.get() : null;

	}

	@Override
	protected void configureDialogStage(Stage stage) {
		stage.setTitle(String.format(SCREEN_TITLE,
				clientDetailProxy != null ? "Edit" : "Add"));
	}

	/**
	 * Copies the combo, flag, radio and TFN state into clientProxy before validation. A null combo
	 * selection, including the blank first row, leaves the stored code untouched rather than
	 * clearing it. The withholding code, by contrast, is set to null when nothing is selected.
	 */
	private void setValuesFromView() {
		BrokerCodeProxy clientType = getView().clientTypeCombo
				.getSelectionModel().getSelectedItem();
		BrokerCodeProxy investorType = getView().investorTypeCombo
				.getSelectionModel().getSelectedItem();
		BrokerCodeProxy tfnExemptType = getView().tfnExptExpiryCombo
				.getSelectionModel().getSelectedItem();
		BrokerCodeProxy relationShipType = getView().relationshipTypeCombo
				.getSelectionModel().getSelectedItem();
		BrokerCodeProxy tfnOrAbn = getView().tfnOrAbnCombo
				.getSelectionModel().getSelectedItem();
		BrokerWithHoldRateProxy withHoldRateType = getView().withHoldTaxCombo
				.getSelectionModel().getSelectedItem();

		setBrokerCodeValue(clientProxy.clientTypeProperty(), clientType);
		setBrokerCodeValue(clientProxy.investorTypeProperty(), investorType);
		setBrokerCodeValue(clientProxy.tfnExemptProperty(), tfnExemptType);
		setBrokerCodeValue(clientProxy.relationshipTypeProperty(),
				relationShipType);
		setBrokerCodeValue(clientProxy.chessTFNPrefProperty(), tfnOrAbn);

		clientProxy
				.wTaxCodeProperty()
				.set(withHoldRateType != null ? withHoldRateType
						.taxCodeProperty().get() : null);

		clientProxy.currentFlagProperty().set(
				YesNoFlagType
						.flagForValue(getView().currentClientFlag.isSelected()));
		clientProxy
				.currentRelProperty()
				.set(YesNoFlagType
						.flagForValue(getView().currentRelationShipFlag
								.isSelected()));
		// Gender is "M", "F" or empty here; onSave then overwrites it for both client types.
		clientProxy
				.genderProperty()
				.set(getView().maleRadio.isSelected() ? "M" : getView().femaleRadio
						.isSelected() ? "F" : "");
		// An empty TFN field leaves the proxy's TFN unchanged. The "*" mask restores originalTFN,
		// and any other text replaces the TFN.
		String tfn = getView().tfn.textProperty().get();
		if (!Strings.isNullOrEmpty(tfn)) {
			if (!tfn.equals("*")) {
				clientProxy.taxFileNoProperty().set(tfn);
			} else {
				clientProxy.taxFileNoProperty().set(originalTFN);
			}
		}

	}

	/**
	 * Writes the code value only when an item is chosen; a null selection keeps the property's
	 * current value.
	 */
	private void setBrokerCodeValue(StringProperty clientProxyProperty,
			BrokerCodeProxy clientType) {
		if (clientType != null) {
			clientProxyProperty.set(clientType.codeValueProperty().get());
		}
	}

	/**
	 * True only when the proxy is in UPDATE mode; NEW and SELECT both count as not updating.
	 */
	private boolean isUpdateMode() {
		if (BrokerDBCallMode.UPDATE.getModeValue() == clientProxy
				.modeProperty().get()) {
			return true;
		}
		return false;
	}

	public void onCancel() {
		dismiss();
	}

	/**
	 * Validation comes after setValuesFromView because the validator reads clientProxy. If a
	 * sub-account row with a table row id is selected, that id is copied so the call targets the
	 * existing account-client row. The result's call status decides between a notification and
	 * dismiss, or an error box showing the status code and message; the dialog stays open on
	 * error.
	 */
	public void onSave() {
		setValuesFromView();

		ClientActionValidator validator = new ClientActionValidator(
				brokerBackOfficeContextProvider, getView(), clientProxy);
		// Below line will show errors
		if (!validator.validateClientActionView()) {
			return;
		}
		BrokerAccountClientProxy accountClient = getView().clientsTableView
				.getSelectionModel().getSelectedItem();
		if (accountClient != null
				&& !Strings.isNullOrEmpty(accountClient.tableRowIDProperty()
						.get())) {
			// Client needs to be updated because its already attached to the
			// account
			clientProxy.tableRowIDProperty().set(
					accountClient.tableRowIDProperty().get());
		}

		final BrokerCodeProxy brokerCodeProxy = getView().clientTypeCombo
				.getSelectionModel().getSelectedItem();
		clientProxy.accountNumberProperty().set(brokerContext.getAccountNumber());
		// For a non-individual type the employer field text goes into ACN and the personal fields
		// are blanked. For an individual the ACN and organisation name are blanked, and gender
		// becomes M when male is selected and F otherwise, even if neither radio is set.
		if (!INDIVIDUAL_CLIENT_TYPE
				.equals(brokerCodeProxy.codeValueProperty().get())) {
			clientProxy.ACNProperty().set(getView().employer.textProperty().get());
			emptyProperty(clientProxy.mothersNameProperty());
			emptyProperty(clientProxy.employerNameProperty());
			emptyProperty(clientProxy.genderProperty());
			emptyProperty(clientProxy.firstNameProperty());
			emptyProperty(clientProxy.lastNameProperty());
			emptyProperty(clientProxy.salutationProperty());

		} else {
			emptyProperty(clientProxy.ACNProperty());
			emptyProperty(clientProxy.orgNameProperty());
			clientProxy.genderProperty().set(
					getView().maleRadio.isSelected() ? "M" : "F");
		}
		// The current flags are read again from the checkboxes, so they match the view at the
		// moment of sending.
		clientProxy.currentFlagProperty().set(
				YesNoFlagType
						.flagForValue(getView().currentClientFlag.isSelected()));
		clientProxy
				.currentRelProperty()
				.set(YesNoFlagType.flagForValue(getView().currentRelationShipFlag
						.isSelected()));

		brokerBackOfficeContextProvider.get().accountClient(clientProxy)
				.fire(new AbstractReceiver<BrokerClientProxy>() {

					@Override
					public void onSuccess(BrokerClientProxy response) {
						BrokerCallStatusProxy callStatusProxy = response
								.callStatusProperty().get();
						if (callStatusProxy.successProperty().get()) {
							eventBus.post(new ShowNotificationEvent(
									"Client updated."));
							callback.clientUpdated();
							dismiss();
						} else {
							new MessageBox().showMessage(
									getView().asNode(),
									"Error",
									String.format("%s %s ", callStatusProxy
											.statusCodeProperty().get(),
											callStatusProxy.messageProperty()
													.get()));
						}
					}
				});

	}

	/**
	 * Sets an empty string rather than null, so the field is sent as blank.
	 */
	private void emptyProperty(StringProperty property) {
		property.set("");
	}

	@Override
	public void applyPermissions() {
		getView().saveButton.setDisable(!SecurityUtils.getSubject()
				.isPermitted(ClientPermission.ACCOUNT_EDIT_CLIENTS));

	}

	/**
	 * Unchecking Current in UPDATE mode disables the current-relationship flag and asks for
	 * message 4098. In NEW mode it disables the whole relationship panel and asks for 4095.
	 * Checking it, or being in any other mode, re-enables both. The two tests are independent, so
	 * each control is always reset on every call.
	 */
	public void onCurrentFlagChange(Boolean currentFlag) {
		BigDecimal messageCode = null;

		// UPDATE mode: deselecting the Current flag disables the current
		// relationship flag and shows warning 4098
		if (!currentFlag
				&& BrokerDBCallMode.UPDATE.getModeValue() == clientProxy
						.modeProperty().get()) {
			messageCode = BigDecimal.valueOf(4098);
			getView().currentRelationShipFlag.setDisable(true);
		} else {

			getView().currentRelationShipFlag.setDisable(false);
		}

		// ADD mode: deselecting the Current flag disables the relationship
		// panel and shows message 4095
		if (!currentFlag
				&& BrokerDBCallMode.NEW.getModeValue() == clientProxy
						.modeProperty().get()) {
			messageCode = BigDecimal.valueOf(4095);
			getView().relationshipPanel.setDisable(true);
		} else {

			getView().relationshipPanel.setDisable(false);
		}

		// The box title depends on the code the server returns: "Warning:" only when it equals
		// 4098 (compareTo ignores scale), otherwise blank.
		if (messageCode != null) {
			brokerBackOfficeContextProvider.get().getErrorCodeMessage(
					messageCode).fire(new AbstractReceiver<BrokerCallStatusProxy>() {

				@Override
				public void onSuccess(BrokerCallStatusProxy response) {
					new MessageBox().showMessage(
							getView().asNode(),
							response.statusCodeProperty()
									.get()
									.compareTo(
											BigDecimal.valueOf(4098)) == 0 ? "Warning:"
									: "",
							String.format("%s %s ", response.statusCodeProperty()
									.get(), response.messageProperty().get()));
				}
			});
		}
	}

	/**
	 * Swaps the employer label between Employer and ACN, and the date label between birth and
	 * incorporation. It loads the matching proxy value into the employer field. The individual
	 * fields and the organisation fields are shown as opposite sets, so exactly one set is
	 * visible.
	 */
	public void onClientTypeChange(boolean individualClientType) {
		final ClientActionView view = getView();
		if (!individualClientType) {
			view.employerLabel.setText("ACN");
			view.dateOfBirthLabel.setText("Date of Incorp");
			getView().employer.textProperty().set(
					clientProxy.ACNProperty().get());

		} else {
			getView().employer.textProperty().set(
					clientProxy.employerNameProperty().get());
			view.dateOfBirthLabel.setText("Date Of Birth");
			view.employerLabel.setText("Employer");
		}
		// Individual client type
		toggleNodes(individualClientType, view.mothersNameLabel,
				view.salutation, view.salutationLabel, view.genderLabel,
				view.genderHbox, view.surname, view.surnameLabel,
				view.givenName, view.givenNameLabel, view.mothersMaidenName);
		// Organisation
		toggleNodes(!individualClientType, view.organisationName,
				view.organisationNameLabel);
	}

	/**
	 * Sets the same visibility on each node; visibility only, disabled state is untouched.
	 */
	protected void toggleNodes(boolean value, Node... nodes) {
		for (Node node : nodes) {
			node.setVisible(value);
		}
	}

	/**
	 * The error for an existing client without a client number does not return, so the
	 * relationship change still goes through below. Warning 4097 appears only in UPDATE mode when
	 * the original type was exactly TRD and the new one is not (compared ignoring case). Finally
	 * the tax fields are cleared and hidden for any non-trade type, or shown for trade.
	 */
	public void onRelationshipTypeChange(final BrokerCodeProxy newRelationshipType) {
		// Should not be allowed to attach an existing client when no client no
		// is selected on Add mode
		ClientActionView view = getView();
		if (BrokerDBCallMode.UPDATE.getModeValue() != clientProxy
				.modeProperty().get()
				&& view.existingClientRadio.selectedProperty().get()
				&& Strings.isNullOrEmpty(view.clientNumber.textProperty()
						.get())) {
			new MessageBox()
					.showMessage(
							getView().asNode(),
							"Error:",
							"To attach an existing Client, please select a Client No");
			getView().clientNumber.requestFocus();
		}
		// In UPDATE mode, changing the relationship type away from TRD shows
		// warning 4097
		if (BrokerDBCallMode.UPDATE.getModeValue() == clientProxy.modeProperty()
				.get()) {
			if (RELATIONSHIP_TYPE_TRADE.equals(originalRelationShipType)) {
				if (!RELATIONSHIP_TYPE_TRADE.equalsIgnoreCase(newRelationshipType
						.codeValueProperty().get())) {
					brokerBackOfficeContextProvider.get()
							.getErrorCodeMessage(BigDecimal.valueOf(4097))
							.fire(new AbstractReceiver<BrokerCallStatusProxy>() {

								@Override
								public void onSuccess(BrokerCallStatusProxy response) {
									new MessageBox().showMessage(
													getView().asNode(),
													"Warning:",
													String.format(
															"%s %s ",
															response.statusCodeProperty()
																	.get(),
															response.messageProperty()
																	.get()));
								}
							});
				}
			}
		}
		if (!RELATIONSHIP_TYPE_TRADE.equalsIgnoreCase(newRelationshipType
				.codeValueProperty().get())) {
			// Clear TFN, ABN, WHT, TFN Exemption, TFN Expiry Date, TFN Received
			// Date, Investor Type
			clearTaxAbn();
			setRelationshipFields(false);
		} else {
			setRelationshipFields(true);
		}
	}

	/**
	 * Shows or hides every tax and relationship field as one group.
	 */
	private void setRelationshipFields(boolean showHide) {
		final ClientActionView view = getView();
		toggleNodes(showHide, view.tfnLabel, view.tfnOrABNLabel,
				view.investorTypeLabel, view.abnLabel, view.withholdingLabel,
				view.tfnExpiryLabel, view.tfnRecdLabel, view.tfnRecdDate,
				view.tfnExmptExpiryDate, view.tfnExemptExpiryDateLabel,
				view.tfnExptExpiryCombo, view.withHoldTaxCombo,
				view.tfnOrAbnCombo, view.investorTypeCombo, view.abn);
	}

	/**
	 * Resets the tax fields. selectFirst picks the blank null row on the exemption, withholding
	 * and investor combos, but the TFN/ABN preference combo has no blank row, so it gets its first
	 * real code. Clearing the tfn text also drops the "*" mask, so a save after this leaves the
	 * proxy's TFN as it was.
	 */
	private void clearTaxAbn() {
		final ClientActionView view = getView();
		view.tfnExptExpiryCombo.getSelectionModel().selectFirst();
		view.withHoldTaxCombo.getSelectionModel().selectFirst();
		view.tfnOrAbnCombo.getSelectionModel().selectFirst();
		view.investorTypeCombo.getSelectionModel().selectFirst();
		view.abn.setText("");
		view.tfn.setText("");
		view.tfnExmptExpiryDate.setText("");
		view.tfnRecdDate.setText("");
	}

	/**
	 * A null or empty exemption code clears and hides the expiry date. Any real code shows the
	 * date and moves focus to it for entry.
	 */
	public void onTFNExmptChange(BrokerCodeProxy newTfnExemptType) {
		if (newTfnExemptType == null
				|| Strings.isNullOrEmpty(newTfnExemptType.codeValueProperty()
						.get())) {
			// Clear TFN Expiry date
			getView().tfnExmptExpiryDate.setText("");
			toggleNodes(false, getView().tfnExmptExpiryDate,
					getView().tfnExemptExpiryDateLabel);
		} else {
			toggleNodes(true, getView().tfnExmptExpiryDate,
					getView().tfnExemptExpiryDateLabel);
			getView().tfnExmptExpiryDate.requestFocus();
		}

	}

	/**
	 * Loads the relationship fields of the chosen sub-account row into the view. It also makes
	 * that row's type the baseline for the 4097 check. A non-trade row clears and hides the tax
	 * fields; a trade row (exact match) fills TFN, received date, exemption expiry and ABN from
	 * the row.
	 */
	public void onClientSelect(BrokerAccountClientProxy selectedClient) {
		originalRelationShipType = selectedClient.relationshipTypeProperty()
				.get();
		ClientActionView view = getView();
		view.currentRelationShipFlag.setSelected(YesNoFlagType
				.valueForFlag(selectedClient.currentRelProperty().get()));
		String relationShipType = selectedClient.relationshipTypeProperty()
				.get();
		view.setComboValue(view.relationshipTypeCombo,
				selectedClient.relationshipTypeProperty().get());
		if (!RELATIONSHIP_TYPE_TRADE.equalsIgnoreCase(relationShipType)) {
			clearTaxAbn();
			setRelationshipFields(false);
		} else {
			setRelationshipFields(true);
		}
		view.setComboValue(view.investorTypeCombo,
				selectedClient.investorTypeProperty().get());
		view.setComboValue(view.tfnExptExpiryCombo,
				selectedClient.tfnExemptProperty().get());
		view.setComboValue(view.tfnOrAbnCombo,
				selectedClient.chessTFNPrefProperty().get());
		view.setWithHoldTaxComboValue(view.withHoldTaxCombo,
				selectedClient.wTaxCodeProperty().get());
		view.currentRelationShipFlag.selectedProperty().set(
				YesNoFlagType.valueForFlag(selectedClient.currentRelProperty()
						.get()));

		if (RELATIONSHIP_TYPE_TRADE.equals(relationShipType)) {
			// Populate TFN, TFN Received, TFN Exemption Expiry and ABN
			if (!Strings
					.isNullOrEmpty(selectedClient.taxFileNoProperty().get())) {
				// setTFN masks the row's TFN and replaces originalTFN, so saving with the mask
				// keeps this row's TFN.
				setTFN(selectedClient.taxFileNoProperty());
				view.tfnRecdDate.textProperty().set(
						selectedClient.dateRecdProperty().get());
				view.tfnRecdDate.setVisible(true);
				view.tfnRecdLabel.setVisible(true);
			} else {
				view.tfn.textProperty().set("");
				view.tfnRecdDate.textProperty().set("");
				view.tfnRecdDate.setVisible(false);
				view.tfnRecdLabel.setVisible(false);

			}
			if (!Strings
					.isNullOrEmpty(selectedClient.tfnExemptProperty().get())) {
				view.tfnExmptExpiryDate.textProperty().set(
						selectedClient.tfnExemptExpiryDateProperty().get());
				view.tfnExpiryLabel.setVisible(true);
				view.tfnExmptExpiryDate.setVisible(true);
			} else {
				view.tfnExpiryLabel.setVisible(false);
				view.tfnExmptExpiryDate.setVisible(false);
			}
			view.abn.textProperty().set(
					selectedClient.ABNProperty().get());

		}

	}

	/**
	 * Opens the client selection dialog over this one; a chosen number (or blank for null) goes
	 * into the client number field and is looked up at once.
	 */
	public void onSearchClient() {
		presenterFactory
				.getClientSelectionPresenter(
						new ClientActionPresenterCallback() {

							@Override
							public void onClientSearch(Integer clientNumber) {
								getView().clientNumber
										.setText(clientNumber != null ? String
												.valueOf(clientNumber) : "");
								findAndShowClientDetails();
							}
						}).start(getView().asNode());
	}

	/**
	 * Fetches the client named in the client number field, together with its account-client rows,
	 * and does nothing when the field is empty. The local proxy shadows the field and exists only
	 * to carry the SELECT request; an empty relationship type asks for the client regardless of
	 * relationship.
	 */
	public void findAndShowClientDetails() {
		if (Strings.isNullOrEmpty(getView().clientNumber.textProperty().get())) {
			return;
		}
		BrokerClientProxy clientProxy = EntityProxy.createProxy(BrokerClientProxy.class);
		clientProxy.modeProperty().set(
				BrokerDBCallMode.SELECT.getModeValue());
		clientProxy.accountClientNoProperty().set(
				Integer.valueOf(getView().clientNumber.textProperty().get()));
		clientProxy.relationshipTypeProperty().set("");
		final BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider
				.get();
		backOfficeContext.accountClient(clientProxy).to(
				new AbstractReceiver<BrokerClientProxy>() {

					@Override
					public void onSuccess(BrokerClientProxy response) {
						BrokerCallStatusProxy callStatusProxy = response
								.callStatusProperty().get();
						if (!callStatusProxy.successProperty().get()) {
							new MessageBox()
									.showMessage(
											getView().asNode(),
											"Error",
											String.format(
													"%s %s ",
													callStatusProxy
															.statusCodeProperty()
															.get(),
													callStatusProxy
															.messageProperty()
															.get()));
						} else {
							// A found client is put into NEW mode, so saving attaches it to this
							// account instead of updating it, and the sub-account table stays
							// disabled. It then replaces clientProxy and is re-bound.
							// onClientTypeChange treats every type other than "O" as an
							// individual.
							response.modeProperty().set(
									BrokerDBCallMode.NEW.getModeValue());
							getView().clientNumber.setEditable(true);
							ClientActionPresenter.this.clientProxy = response;
							showClientDetails();
							onClientTypeChange(!"O"
									.equalsIgnoreCase(response.clientTypeProperty()
											.get()));
						}
					}
				});
		// Fetch sub accounts for the selected client
		backOfficeContext
				.findAccountClients(
						getView().clientNumber.textProperty().get())
				.to(new AbstractReceiver<List<BrokerAccountClientProxy>>() {

					@Override
					public void onSuccess(List<BrokerAccountClientProxy> response) {
						getView().clientsTableView.getItems().setAll(response);
					}
				});
		// Sends the two queued requests; this receiver has nothing of its own to do.
		backOfficeContext.fire(new AbstractReceiver<Void>() {

			@Override
			public void onSuccess(Void response) {

			}
		});
	}

	public void onNewClientAdd() {
		getView().clientNumber.setDisable(true);
		onClientAttach(true);
	}

	/**
	 * Keeps the client number disabled when the existing-client radio is hidden, as it is in edit
	 * mode after setUpdateClientDefaults.
	 */
	public void onExistingClientUpdate() {
		getView().clientNumber.setDisable(!getView().existingClientRadio
				.isVisible());
		onClientAttach(false);

	}

	/**
	 * Acts only in NEW mode. For a new client the personal fields are editable, the client number
	 * is cleared and disabled, and Current is checked. For an existing client those fields are
	 * locked so the fetched data is kept, and focus goes to the client number.
	 */
	private void onClientAttach(boolean newClient) {
		final ClientActionView view = getView();
		if (BrokerDBCallMode.NEW.getModeValue() == clientProxy.modeProperty()
				.get()) {
			view.clientNumber.setDisable(newClient);
			// Individual client
			view.mothersMaidenName.setEditable(newClient);
			view.employer.setEditable(newClient);
			view.surname.setEditable(newClient);
			view.givenName.setEditable(newClient);
			// organisation
			view.organisationName.setEditable(newClient);
			view.salutation.setEditable(newClient);
			view.comments.setEditable(newClient);
			view.dateOrBirth.setEditable(newClient);
			view.clientTypeCombo.setDisable(!newClient);
			view.clientReference.setEditable(newClient);
			view.currentClientFlag.setDisable(!newClient);
			view.maleRadio.setDisable(!newClient);
			view.femaleRadio.setDisable(!newClient);
			if (newClient) {
				getView().clientNumber.textProperty().set("");
				view.currentClientFlag.setSelected(true);
			} else {
				view.clientNumber.requestFocus();
			}
		}
	}

	/**
	 * Three cases. A non-blank TFN other than "*" shows the received date, filled with today as
	 * day/month/four-digit year and editable. An empty or whitespace-only TFN hides and clears the
	 * date and the TFN, and resets a "T" preference to the first combo item. The unchanged "*"
	 * mask only makes the date read-only.
	 */
	public void onTfnFocusLost() {
		String tfn = getView().tfn.textProperty().get();
		if (!Strings.isNullOrEmpty(tfn) && tfn.trim().length() > 0
				&& !tfn.equals("*")) {
			getView().tfnRecdDate.setVisible(true);
			getView().tfnRecdLabel.setVisible(true);
			getView().tfnRecdDate.setText(new SimpleDateFormat(DD_MM_YYYY)
					.format(new Date()));
			getView().tfnRecdDate.setEditable(true);
		} else if (!tfn.equals("*")) {
			getView().tfnRecdDate.setVisible(false);
			getView().tfnRecdLabel.setVisible(false);
			getView().tfnRecdDate.setText("");
			getView().tfn.textProperty().set("");
			getView().tfnRecdDate.setDisable(true);
			BrokerCodeProxy tfnOrABN = getView().tfnOrAbnCombo
					.getSelectionModel().getSelectedItem();
			if (tfnOrABN != null
					&& "T".equalsIgnoreCase(tfnOrABN.codeValueProperty()
							.get())) {
				getView().tfnOrAbnCombo.getSelectionModel().selectFirst();
			}
		} else {
			getView().tfnRecdDate.setEditable(false);
		}
	}
}
