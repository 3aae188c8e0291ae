/*
 * Drives a dialog for entering one-sided and two-sided trade reports. It loads market participants
 * and execution venues when constructed, and the authorised trade report types each time the view
 * shows. One-sided reports go straight to the direct market access service. Two-sided reports
 * first subscribe to the instrument; for options carrying the "SP" condition they also fetch
 * special size thresholds and may ask the user to confirm before sending. Every send ends in a
 * success box offering OK or Enter More Trades, or a failure box showing the server's response
 * text, and the single instrument subscription field is replaced on each two-sided send and
 * released on stop.
 */
package au.com.bravitro.trademax.client.widget.tradereports;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.MarketParticipantProxy;
import au.com.bravitro.trademax.client.domain.crossings.CrossingSpecialSizeProxy;
import au.com.bravitro.trademax.client.domain.trading.DirectMarketInstructionResultProxy;
import au.com.bravitro.trademax.client.domain.trading.ExecutionVenueProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.TradeReportType;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.DirectMarketAccessContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.MessageBox.ButtonDescriptor;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.annotation.Nullable;

public class EnterTradesPresenter extends AbstractDialogFXPresenter<EnterTradesView> {
	/**
	 * Condition code that, on instruments with an option type, triggers the special size threshold
	 * check before a two-sided report is sent.
	 */
	public static final String SPECIAL_CROSSING_CONDITION_CODE = "SP";

	private final Provider<DirectMarketAccessContext> directMarketAccessContextProvider;
	private final MarketData marketData;
	private final MessageBox messageBox;
	private final InstrumentSubscriptionManager instrumentSubscriptionManager;
	/**
	 * Built once in the constructor and shared by both success dialogs: OK dismisses this dialog.
	 */
	private final ButtonDescriptor okButton;
	/**
	 * Resets the view rather than closing it, so the user can enter another trade in the same
	 * dialog.
	 */
	private final ButtonDescriptor anotherButton;
	/**
	 * Subscription to the instrument of the two-sided trade report being entered
	 */
	private SubscriptionHandle instrumentSubscriptionHandle;

	/**
	 * Both lookups are attached to the one ClientContext before a single fire(), and their results
	 * reach the view through the receivers, so the lists can arrive after the dialog is shown.
	 */
	@Inject
	public EnterTradesPresenter(final EnterTradesView view, SceneFactory sceneFactory, Provider<DirectMarketAccessContext> directMarketAccessContextProvider, Provider<ClientContext> clientContextProvider, MarketData marketData, MessageBox messageBox, InstrumentSubscriptionManager instrumentSubscriptionManager) {
		super(view, sceneFactory);
		this.directMarketAccessContextProvider = directMarketAccessContextProvider;
		this.marketData = marketData;
		this.messageBox = messageBox;
		this.instrumentSubscriptionManager = instrumentSubscriptionManager;

		okButton = ButtonDescriptor.newBuilder("OK").defaultButton().eventHandler(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent actionEvent) {
				dismiss();
			}
		}).build();
		anotherButton = ButtonDescriptor.newBuilder("Enter More Trades").eventHandler(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent actionEvent) {
				resetView();
			}
		}).build();

		ClientContext clientContext = clientContextProvider.get();
		clientContext.getMarketParticipants().to(new AbstractReceiver<List<MarketParticipantProxy>>() {
			@Override
			public void onSuccess(List<MarketParticipantProxy> response) {
				view.setMarketParticipants(response);
			}
		});

		clientContext.getExecutionVenues().to(new AbstractReceiver<List<ExecutionVenueProxy>>() {
			@Override
			public void onSuccess(List<ExecutionVenueProxy> response) {
				view.setExecutionVenues(response);
			}
		});

		clientContext.fire();
	}

	private void resetView() {
		getView().reset();
	}

	/**
	 * Releases the instrument subscription so it does not outlive the dialog.
	 */
	@Override
	public void onStop() {
		super.onStop();
		unsubscribeInstrument();
	}

	/**
	 * Sends a one-sided report using only the instrument id from the search result. No
	 * subscription or special size check is involved, and success or failure is reported the same
	 * way as for two-sided reports.
	 */
	void tradeReportOneSided(SideTypeProxy side, InstrumentSearchResultProxy instrument, BigDecimal quantity, BigDecimal shortSellQuantity, BigDecimal price,
	                         String exchangeClient, String customerInfo, Date tradeDate, Date settlementDate, String counterParty, String conditions, RegulatoryDataProxy regulatoryData) {

		DirectMarketAccessContext directMarketAccessContext = directMarketAccessContextProvider.get();
		directMarketAccessContext.tradeReportOneSided(side, instrument.getInstrumentId(), quantity, shortSellQuantity, price, exchangeClient, customerInfo, tradeDate, settlementDate, counterParty, conditions, regulatoryData)
				.fire(new AbstractReceiver<DirectMarketInstructionResultProxy>() {
					@Override
					public void onSuccess(DirectMarketInstructionResultProxy response) {
						// A false success flag shows the server's response text instead of the OK
						// / Enter More Trades choice.
						if (response.successProperty().get()) {
							messageBox.showMessage(getView().asNode(), "Success", "Enter Trade Success",
									okButton,
									anotherButton);

						} else {
							messageBox.showMessage(getView().asNode(), "Failed", response.responseProperty().getValue());
						}
					}
				});
	}

	/**
	 * Nothing is sent from this method itself. The report goes out only from the subscriber
	 * callback, once full instrument details (option type, quotation factor, premium multiplier)
	 * are available. Any earlier subscription is released first, so at most one is held.
	 */
	void tradeReportTwoSided(InstrumentSearchResultProxy instrumentSearchResult, BigDecimal quantity, final BigDecimal shortSellQuantity, BigDecimal price, final String bidExchangeClient,
	                         final String bidCustomerInfo, final RegulatoryDataProxy bidRegulatoryData, final String askExchangeClient, final String askCustomerInfo, final RegulatoryDataProxy askRegulatoryData,
	                         final Date tradeDate, final Date settlementDate, final String conditions) {
		// Fetch the full instrument details before reporting the trade
		unsubscribeInstrument();

		instrumentSubscriptionHandle = instrumentSubscriptionManager.subscribe(InstrumentId.forId(instrumentSearchResult.getInstrumentId()), new Subscriber<InstrumentId, Instrument>() {
			@Override
			public void subscribed(final InstrumentId instrumentId, final Instrument instrument) {
				// The equals call is made on the constant, so null conditions simply fail the
				// test. Non-options and any other condition skip the threshold lookup and are sent
				// directly.
				if (instrument.getOptionType() != null && SPECIAL_CROSSING_CONDITION_CODE.equals(conditions)) {
					DirectMarketAccessContext directMarketAccessContext = directMarketAccessContextProvider.get();

					directMarketAccessContext.getCrossingSpecialSize(InstrumentId.getId(instrument)).fire(new AbstractReceiver<CrossingSpecialSizeProxy>() {
						public void onSuccess(CrossingSpecialSizeProxy specialSize) {
							// When the trade falls below the thresholds, the user chooses. "Enter
							// Trade Anyway" sends the report, while Cancel has no handler and
							// sends nothing.
							if (isShowNoSpecialSizeWarning(specialSize, instrument, quantity, price)) {

								ButtonDescriptor ok = new ButtonDescriptor.Builder("Enter Trade Anyway")
										.defaultButton()
										.eventHandler(new EventHandler<ActionEvent>() {
											@Override
											public void handle(ActionEvent actionEvent) {
												doTradeReportTwoSided(instrument, quantity, shortSellQuantity, price, bidExchangeClient, bidCustomerInfo, bidRegulatoryData,
														askExchangeClient, askCustomerInfo, askRegulatoryData,
														tradeDate, settlementDate, conditions);
											}
										}).build();
								ButtonDescriptor cancel = new ButtonDescriptor.Builder("Cancel").build();

								messageBox.showMessage(getView().asNode(), "Warning - Not a Special Size",
										"The entered trade does not meet the ETO Special Size Crossing Thresholds.\n\n"
												+ "Special Size Contracts: " + specialSize.numberOfContractsProperty().getValue() + "\n"
												+ "Special Size Premium: " + new DecimalFormat("\u00a4#,##0.00").format(specialSize.premiumProperty().getValue()) + "\n\n"
												+ "Enter trade anyway?",
										ok, cancel);
								// Returning here stops the unconditional send below, so the report
								// waits for the user's button choice.
								return;
							}

							doTradeReportTwoSided(instrument, quantity, shortSellQuantity, price, bidExchangeClient, bidCustomerInfo, bidRegulatoryData, askExchangeClient, askCustomerInfo,
									askRegulatoryData, tradeDate, settlementDate, conditions);
						}
					});
				} else{
					doTradeReportTwoSided(instrument, quantity, shortSellQuantity, price, bidExchangeClient, bidCustomerInfo, bidRegulatoryData, askExchangeClient, askCustomerInfo,
							askRegulatoryData, tradeDate, settlementDate, conditions);
				}
			}
		});
	}

	/**
	 * Final step of the two-sided path, taking the resolved Instrument rather than the search
	 * result. The service call takes the dates and conditions before the exchange client and
	 * customer fields, in a different order from this method's parameters.
	 */
	void doTradeReportTwoSided(Instrument instrument, BigDecimal quantity, final BigDecimal shortSellQuantity, BigDecimal price, final String bidExchangeClient, final String bidCustomerInfo,
	                           final RegulatoryDataProxy bidRegulatoryData, final String askExchangeClient, final String askCustomerInfo, final RegulatoryDataProxy askRegulatoryData,
	                           final Date tradeDate, final Date settlementDate, final String conditions) {

		DirectMarketAccessContext directMarketAccessContext = directMarketAccessContextProvider.get();
		directMarketAccessContext.tradeReportTwoSided(InstrumentId.getId(instrument), quantity, shortSellQuantity, price, tradeDate, settlementDate, conditions, bidExchangeClient, bidCustomerInfo, askExchangeClient, askCustomerInfo, bidRegulatoryData, askRegulatoryData)
				.fire(new AbstractReceiver<DirectMarketInstructionResultProxy>() {
					@Override
					public void onSuccess(DirectMarketInstructionResultProxy response) {
						if (response.successProperty().get()) {
							messageBox.showMessage(getView().asNode(), "Success", "Enter Trade Success",
                                    okButton,
                                    anotherButton);
						} else {
							messageBox.showMessage(getView().asNode(), "Failed", response.responseProperty().getValue());
						}
					}
				});
	}

	/**
	 * Returns false (no warning) whenever the threshold data, the instrument, its price quotation
	 * factor or its premium multiplier is missing, so incomplete data never blocks a send.
	 */
	private boolean isShowNoSpecialSizeWarning(CrossingSpecialSizeProxy specialSize, Instrument instrument, BigDecimal quantity, BigDecimal price) {
		if (specialSize == null || instrument == null)
			return false;

		BigDecimal priceQuotationFactor = instrument.getPriceQuotationFactor();
		if (priceQuotationFactor == null)
			return false;
		BigDecimal premiumMultiplier = instrument.getPremiumMultiplier();
		if (premiumMultiplier == null)
			return false;

		// Premium is price × quantity × quotation factor × multiplier, divided by 100 via
		// movePointLeft(2). For example, 2.50 × 1000 × 1 × 100 = 250000 gives 2500.
		BigDecimal premiumAud = price.multiply(quantity).multiply(priceQuotationFactor).multiply(premiumMultiplier).movePointLeft(2);
		// A premium at or above the special premium threshold meets special size on its own.
		if (premiumAud.compareTo(specialSize.premiumProperty().getValue()) >= 0)
			return false;

		// Otherwise the contract count must reach the threshold and the premium must also be at
		// least 50000. With 1000 contracts against a threshold of 500 but a premium of 2500, this
		// fails and the warning is shown.
		if (quantity.compareTo(BigDecimal.valueOf(specialSize.numberOfContractsProperty().getValue())) >= 0 && premiumAud.compareTo(BigDecimal.valueOf(50000)) >= 0)
			return false;

		return true;
	}


	/**
	 * NONE leaves other windows usable while this dialog is open.
	 */
	protected Modality getDialogStageModality() {
		return Modality.NONE;
	}

	@Override
	protected void configureDialogStage(Stage stage) {
		stage.setTitle("Create Trade Report");
	}

	/**
	 * Rebuilt on every show, so authorisation changes in the market data appear the next time the
	 * dialog opens.
	 */
	@Override
	protected void viewDidShow() {
		List<TradeReportType> tradeReportTypes = new ArrayList<>(marketData.getTradeReportTypes().values());
		// Sorted by trade report id before filtering, because the Guava filtered collection keeps
		// the order of the list it wraps.
		Collections.sort(tradeReportTypes, new Comparator<TradeReportType>() {
			@Override
			public int compare(TradeReportType o1, TradeReportType o2) {
				return o1.tradeReportIdProperty().getValue().compareTo(o2.tradeReportIdProperty().getValue());
			}
		});

		// Collections2.filter returns a live filtered view of the sorted list rather than a copy,
		// and that view is what the view receives.
		Collection<TradeReportType> authorisedTradeReportTypes = Collections2.filter(tradeReportTypes, new Predicate<TradeReportType>() {
			@Override
			public boolean apply(@Nullable TradeReportType input) {
				assert input != null;
				return input.authorisedProperty().getValue();
			}
		});

		getView().setTradeReportTypes(authorisedTradeReportTypes);
	}

	/**
	 * Closes the dialog without sending anything.
	 */
	public void doCancel() {
		dismiss();
	}

	/**
	 * Clearing the field after unsubscribing makes repeat calls, such as onStop following a
	 * completed send, do nothing.
	 */
	private void unsubscribeInstrument() {
		if (instrumentSubscriptionHandle != null) {
			instrumentSubscriptionHandle.unsubscribe();
			instrumentSubscriptionHandle = null;
		}
	}

}
