/*
 * Builds a quote request panel for instruments found by search, with a side choice of buy, sell or
 * both and a quantity, and sends the request to the trading service. The constructor loads the UI,
 * fills the side choices, builds the instrument suggest box and binds a QuoteRequestForm to the
 * controls through a FormValidator, which also drives error display. On request, the form is
 * validated, its values go to quoteRequest, the controls are reset and the optional close callback
 * runs. Popups set that callback with initForPopup, while embedded use calls initForComponent to
 * drop the close button and leaves the callback null.
 */
package au.com.bravitro.trademax.client.widget.quote;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;
import au.com.bravitro.trademax.client.trading.ClientTradingService;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.EnumSet;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.converter.LongStringConverter;

import javax.validation.ValidatorFactory;

public class QuoteRequestComponent extends VBox {

	@FXML	private TextField instrumentId;
	@FXML	private ChoiceBox<Side> side;
	@FXML	private TextField quantity;
	
	@FXML	private HBox buttonPane;
	@FXML	private Button closeButton;
	
	
	private final ClientTradingService clientTradingService;
	
	private SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;

	private final ValidatorFactory validatorFactory;
	/**
	 * Form instance whose values handleRequestQuote reads; the constructor binds it to the
	 * controls.
	 */
	private final QuoteRequestForm quoteRequestForm;
	private FormValidator<QuoteRequestForm> formValidator;

	/**
	 * Null unless initForPopup was called; both handlers check it before asking to close.
	 */
	private RequestCloseCallback requestCloseCallback;
	
	@Inject
	public QuoteRequestComponent(Provider<ClientContext> clientContextProvider, ClientTradingService clientTradingService, ValidatorFactory validatorFactory) throws IOException {
		
		this.clientTradingService = clientTradingService;
		this.validatorFactory = validatorFactory;
		
		// The steps below read the @FXML fields, so those fields must be filled in by this point.
		FXBinder.bindRootUi(this);

		configureSide();

		// Suggestions are limited to ASX-listed options and warrants, and the selected result
		// feeds the form's instrument property through bindForm.
		instrumentSuggestBox = new SuggestBoxBuilder<InstrumentSearchResultProxy>(instrumentId)
			.visibleSuggestions(15)
			.popupSuggestionsDisplay()
			.buildDisplay()
			
			.search("Instruments", 
					new InstrumentSearch(clientContextProvider)
						.setListingExchange(Exchange.ASX)
						.setInstrumentTypes(EnumSet.of(InstrumentType.OPTION, InstrumentType.WARRANT))
						, 25)
			.build();
		
		quoteRequestForm = new QuoteRequestForm();
		
		bindForm(quoteRequestForm);
	}
	
	private void configureSide() {
		side.setConverter(new ComboBoxStringConverter<Side>() {

			@Override
			public String toString(Side side) {
				
				// Null is the first item and stands for both sides; clear selects it again through
				// selectFirst.
				if (side == null) {
					return "Both";
				}
				
				switch (side) {
					case BUY:
						return "Buy";
					case SELL:
						return "Sell";
	
					// Only null, BUY and SELL are added to the items, so this branch is reached
					// only by other Side values.
					default: throw new IllegalArgumentException("Unknown type");
				}
				
			}
		});

		side.getItems().clear();
		side.getItems().addAll(null, Side.BUY, Side.SELL);
	}
	
	public void initForPopup(RequestCloseCallback requestCloseCallback) {
		this.requestCloseCallback = requestCloseCallback;
	}
	
	/**
	 * Should be called when placed inside a widget
	 */
	public void initForComponent() {
		buttonPane.getChildren().remove(closeButton);
	}
	
	public void bindForm(QuoteRequestForm form) {
		
		// Quantity text passes through LongStringConverter, and text that does not parse, such as
		// "12a", is tied to the message "Not a valid number" instead of a form value.
		formValidator = new FormValidator<>(validatorFactory, form)
			.bindBidirectional(instrumentSuggestBox.selectedObjectProperty(), form.instrumentProperty())
			.bindBidirectional(side.valueProperty(), form.sideProperty())
			.bindBidirectional(quantity.textProperty(), form.quantityProperty(), new LongStringConverter(), "Not a valid number");

		// Maps each form property back to its control, so a failed check marks that control with
		// CSS styling and with a popup on its right.
		new CompositeErrorVisualizer(
				new CssErrorVisualizer(),
				new ErrorInfoPopupVisualizer(javafx.geometry.Side.RIGHT)
				)
			.addMapping(form.instrumentProperty(), instrumentId)
			.addMapping(form.sideProperty(), side)			
			.addMapping(form.quantityProperty(), quantity)
			.attachTo(formValidator);
	}
	
	public boolean isValid() {
		return formValidator.validate();
	}
	public void setInitialFocus()  {
		instrumentId.requestFocus();
	}

	@FXML
	public void handleRequestQuote(ActionEvent event) {
		
		// The instrument's @NotNull constraint keeps a null selection from reaching
		// getInstrumentId below.
		if (!isValid()) {
			return;
		}

		InstrumentSearchResultProxy instrumentSearchResult = quoteRequestForm.instrumentProperty().getValue();
		
		InstrumentId instrumentId = InstrumentId.forId(instrumentSearchResult.getInstrumentId());
		String securityAndExchangeCode = InstrumentSearchResultProxy.Util.getSecurityAndExchangeCode(instrumentSearchResult);
		
		clientTradingService.quoteRequest(
				instrumentId,
				securityAndExchangeCode,
				quoteRequestForm.sideProperty().get(),
				quoteRequestForm.quantityProperty().get()
			);
		
		// The reset happens only after the request is sent, and the popup is asked to close only
		// after that.
		clear();
		
		if (requestCloseCallback != null) requestCloseCallback.requestClose();
	}

	protected void clear() {
		instrumentSuggestBox.clear();
		// The first side item is null, so the choice returns to Both.
		side.getSelectionModel().selectFirst();
		quantity.clear();
	}
	
	@FXML
	public void handleClose(ActionEvent event) {
		clear();
		if (requestCloseCallback != null) requestCloseCallback.requestClose();
	}

	public void setInstrument(Instrument instrument) {
		// A null instrument clears the selection instead of being wrapped as a suggestion.
		instrumentSuggestBox.setSelectedSuggestion(instrument != null ?
				new InstrumentSearch.InstrumentSearchResultSuggestion(InstrumentSearch.searchResultFromInstrument(instrument), true)
				: null
				);
	}
	
	public interface RequestCloseCallback {
		void requestClose();
	}

}
