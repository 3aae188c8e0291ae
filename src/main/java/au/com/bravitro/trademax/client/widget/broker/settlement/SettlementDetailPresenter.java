/*
 * Fills and runs the settlement detail dialog for one settlement, opened with the tab that matches
 * the chosen ActionType. start fills three sections, allocation, settlement and charges, once from
 * the detail proxy as plain text, so later changes to the proxy do not update the dialog. onSave
 * sends the SRN and remarks for the row's transaction number to the back office. On a zero status
 * it writes them back into the row proxy that the settlement table shows, posts a notification and
 * closes the dialog; on any other status it shows the error and leaves the dialog open.
 */
package au.com.bravitro.trademax.client.widget.broker.settlement;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSettlementDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSettlementProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.bind.CurrencyFormatBinding;
import au.com.bravitro.trademax.client.support.bind.NumberFormatBinding;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.util.converter.IntegerStringConverter;

import javax.annotation.Nullable;

public class SettlementDetailPresenter extends AbstractDialogFXPresenter<SettlementDetailView> {

	private final BrokerSettlementDetailProxy settlementDetailProxy;

	private final ActionType actionType;

	/**
	 * The row proxy from the settlement table; onSave writes into it so the table reflects a
	 * successful save.
	 */
	private BrokerSettlementProxy settlementProxy;

	/**
	 * A provider is held so that each save fetches its context at call time.
	 */
	private Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

	private final EventBus eventBus;

	@Inject
	public SettlementDetailPresenter(Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, SettlementDetailView settlementDetailView,
			SceneFactory sceneFactory, @Assisted @Nullable BrokerSettlementDetailProxy settlementDetailProxy,
			@Assisted @Nullable BrokerSettlementProxy settlementProxy, @Assisted @Nullable ActionType actionCommand, EventBus eventBus) {
		super(settlementDetailView, sceneFactory);
		this.settlementDetailProxy = settlementDetailProxy;
		this.settlementProxy = settlementProxy;
		this.actionType = actionCommand;
		this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
		this.eventBus = eventBus;
	}

	@Override
	public void start(Node parent) {
		// The base start must run first so that the view exists before its fields are filled.
		super.start(parent);
		setAllocationInfo();
		setSettlementInfo();
		setChargesFinancials();
		// Tab selection comes last, after all three sections hold their values.
		getView().setSelectedTab(actionType);
	}

	@Override
	protected void configureDialogStage(Stage stage) {
		stage.setTitle("Settlement Details");
	}

	private void setChargesFinancials() {
		SettlementDetailView settView = getView();
		// Each binding is read once with get(), so the text is a formatted snapshot of the amount
		// and is not bound to it.
		settView.considerationText.textProperty().set(new CurrencyFormatBinding(settlementDetailProxy.nettValProperty()).get());
		settView.paidValueText.textProperty().set(new CurrencyFormatBinding(settlementDetailProxy.paidValProperty()).get());
		settView.stampDutyText.textProperty().set(new CurrencyFormatBinding(settlementDetailProxy.stampDutyProperty()).get());
		settView.bkgeText.textProperty().set(new CurrencyFormatBinding(settlementDetailProxy.brokProperty()).get());
		settView.adminFeeText.textProperty().set(new CurrencyFormatBinding(settlementDetailProxy.adminFeeProperty()).get());
		settView.totalGSTText.textProperty().set(new CurrencyFormatBinding(settlementDetailProxy.gstProperty()).get());
	}

	private void setSettlementInfo() {
		SettlementDetailView settView = getView();
		// Only a "Y" in either case ticks the box; null or any other value leaves it unticked,
		// since the literal is the receiver.
		settView.sendTFNCheckbox.setSelected("Y".equalsIgnoreCase(settlementDetailProxy.sendTfnProperty().get()));
		settView.partSettCheckbox.setSelected("Y".equalsIgnoreCase(settlementDetailProxy.partSettlementFlagProperty().get()));
		settView.settSourceText.textProperty().set(settlementDetailProxy.settSourceProperty().get());
		settView.finSettlementText.textProperty().set(settlementDetailProxy.finSettProperty().get());
		StringBuilder regAddress = new StringBuilder();
		regAddress.append(nullToEmpty(settlementDetailProxy.regAddress1Property()));
		regAddress.append(nullToEmpty(settlementDetailProxy.regAddress2Property()));
		regAddress.append(nullToEmpty(settlementDetailProxy.regAddress3Property()));
		regAddress.append(nullToEmpty(settlementDetailProxy.regAddress4Property()));
		regAddress.append(nullToEmpty(settlementDetailProxy.regAddress5Property()));
		regAddress.append(nullToEmpty(settlementDetailProxy.regAddress6Property()));
		settView.regAddrTextArea.textProperty().set(regAddress.toString());
	}

	private String nullToEmpty(ReadOnlyStringProperty address) {
		String value = address.get();
		return value != null ? new StringBuilder(value).append("\n").toString() : "";
	}
	
	private void setAllocationInfo() {
		SettlementDetailView settView = getView();

		// units is unboxed in the subtraction below, so it must be non-null; allocated and contra
		// units may be null.
		Integer units = settlementDetailProxy.unitsProperty().get();
		Integer allocatedUnits = settlementDetailProxy.allocatedUnitsProperty().get();
		Integer contraUnits = settlementDetailProxy.contraUnitsProperty().get();
		// Open units are units minus allocated minus contra, with null counted as zero: 1000
		// units, 400 allocated and no contra give 600.
		Integer openUnits = units - nullToZero(allocatedUnits) - nullToZero(contraUnits);
		IntegerStringConverter isc = new IntegerStringConverter();

		settView.unitsText.textProperty().set(new NumberFormatBinding(settlementDetailProxy.unitsProperty()).get());
		settView.allocatedUnitsText.textProperty().set(new NumberFormatBinding(settlementDetailProxy.allocatedUnitsProperty()).get());
		settView.contraUnitsText.textProperty().set(new NumberFormatBinding(settlementDetailProxy.contraUnitsProperty()).get());
		// Open units are shown through IntegerStringConverter, not the number format binding used
		// for the other three fields, so no digit grouping is applied.
		settView.openUnitsText.textProperty().set(isc.toString(openUnits));
	}

	private Integer nullToZero(Integer allocatedUnits) {
		return allocatedUnits == null ? 0 : allocatedUnits;
	}

	public void onSave(final String srn, final String remarks) {
		// The save is keyed by the row's transaction number and runs asynchronously; everything
		// after it happens in the receiver callback.
		brokerBackOfficeContextProvider.get().saveScripLine(settlementProxy.txnNoProperty().get(), srn, remarks).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
			@Override
			public void onSuccess(BrokerCallStatusProxy response) {
				BigDecimal responseCode = response.statusCodeProperty().get();
				// Success means a status numerically equal to zero; compareTo makes 0 and 0.00
				// both count, and a null status is treated as an error.
				if (responseCode != null && BigDecimal.ZERO.compareTo(responseCode) == 0) {
					settlementProxy.SRNProperty().set(srn);
					settlementProxy.remarksProperty().set(remarks);
					eventBus.post(new ShowNotificationEvent("Scrip line saved."));
					// The dialog is only closed after the row proxy and notification are updated.
					SettlementDetailPresenter.this.onCancel();
				} else {
					String message = response.messageProperty().get();
					// The error box shows the status code followed by the server message, or
					// nothing after the code when the message is null, and the dialog stays open
					// so the entry can be retried.
					new MessageBox().showMessage(SettlementDetailPresenter.this.getView().asNode(), "Error",
							String.format("Error code is %s. %s ", response.statusCodeProperty().get(), message != null ? message : ""), new MessageBox.ButtonDescriptor[0]);
				}
			}
		});
	}

	/**
	 * Closes the dialog without saving; onSave also uses it to close after a successful save.
	 */
	public void onCancel() {
		dismiss();
	}
}
