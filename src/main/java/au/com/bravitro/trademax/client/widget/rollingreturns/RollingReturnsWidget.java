/*
 * Shows a security's company details and its rolling returns, from one month to ten years plus the
 * annualized return since inception, and fetches them again whenever the widget's instrument
 * changes. A context-menu radio item links the widget to instrument selections posted on the event
 * bus from the same window, and that linked state is saved to and restored from the widget context
 * as a flag. The widget listens to the event bus only while its view is shown. Each fetch clears
 * the labels and cancels the previous request; on success it fills the labels, adding a percent
 * sign to each return and colouring it by its sign.
 */
package au.com.bravitro.trademax.client.widget.rollingreturns;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.company.PerformanceReturnProxy;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.layout.GridPane;

/**
 * 
 * A TradeMax widget for displaying stock statistics, synched to the currently
 * selected instrument
 * 
 */
public class RollingReturnsWidget extends AbstractWidgetWithInstrumentSearch {

    /**
     * Denotes whether or not this widget linked (synched) to the currently
     * selected instrument
     */
    static private final String LINKED_TO_INSTRUMENT_SELECTION = "ROLLING_RETURNS_WIDGET_LINKED";

    private static final Logger logger = Logger.getLogger(RollingReturnsWidget.class.getName());

    /**
     * Provides access to the TradeMax data API
     */
    private final Provider<CompanyContext> companyContextProvider;

    /**
     * The application-level event bus that this widget will listen to
     */
    private final EventBus eventBus;

    /**
     * The radio menu item used to configure whether or not this widget is
     * linked to the currently selected instrument
     */
    private final RadioMenuItem linkedToInstrumentSelectionRadio = new RadioMenuItem("Linked");

    @FXML
    GridPane gridPane;

    @FXML
    Label companyName;

    @FXML
    Label asxCode;

    @FXML
    Label listDate;

    @FXML
    Label effectiveDate;

    @FXML
    Label closePrice;

    @FXML
    Label return1Month;

    @FXML
    Label return3Months;

    @FXML
    Label return6Months;

    @FXML
    Label return1Year;

    @FXML
    Label return2Years;

    @FXML
    Label return3Years;

    @FXML
    Label return5Years;

    @FXML
    Label return7Years;

    @FXML
    Label return10Years;

    @FXML
    Label annualizedReturnInception;

    /**
     * The request handle used for cancellation of requests originating from
     * this widget
     */
    private RequestHandle requestHandle;

    @Inject
    public RollingReturnsWidget(Provider<CompanyContext> companyContextProvider, Provider<ClientContext> clientContextProvider,
            InstrumentSubscriptionManager instrumentSubscriptionManager, Provider<CompanyContext> companyProvider, EventBus eventBus) {
        super(WidgetType.WIDGET_ROLLING_RETURNS, clientContextProvider, instrumentSubscriptionManager);
        this.companyContextProvider = companyProvider;
        this.eventBus = eventBus;
        initWidget(FXBinder.createAndBindUi(this));
        // The subtitle follows the selected instrument's description through a binding, so it
        // needs no manual updates.
        getSubTitleProperty().bind(selectedInstrumentDescriptionProperty());
    }

    private <T> String format(ObservableValue<T> property) {
        return format(property, null);
    }

    /**
     * Returns "" for a null value; otherwise it returns the formatter's result, or toString when
     * no formatter is given.
     */
    private <T> String format(ObservableValue<T> property, Function<T, String> formatter) {
        T value = property.getValue();
        if (value != null) {
            if(formatter != null)
            {
            	try{
               return formatter.apply(value);
            	}catch(Exception e)
            	{
            		// A formatter that throws is logged with the value that failed, and the value
            		// is shown as an empty string instead of the error being passed on.
            		logger.log(Level.WARNING, String.format("Failed to format value '%s'", value), e);
            		return "";
            	}
            }
            return value.toString();
        } else {
            return "";
        }
    }

    /**
     * Set color green, red or neutral if positive, negative or invalid
     * {@code string} value.
     *
     * @param value
     *
     * @return String.
     */
    private String getStyle(ReadOnlyStringProperty value) {
        try {
            // Parses the raw value, not the text with the percent sign. Zero counts as positive,
            // so "0" and "2.5" get the bid colour while "-1.2" gets the negative colour.
            BigDecimal val = new BigDecimal(format(value));
            return (val.compareTo(BigDecimal.ZERO) >= 0) ? "-fx-text-fill: -trademax-bid-color;" : "-fx-text-fill: -trademax-negative-color;"; 
        } catch (Exception e) {
        	  // Empty or non-numeric values, such as "" from format or "n/a", throw while parsing
        	  // and end here, which leaves the neutral empty style.
        	  logger.log(Level.WARNING, "getStyle" + e.getMessage());
        }
        return "" ;
    }

    @Override
    protected void onInit(WidgetContext context) {
        super.onInit(context);
        // Restores the linked state saved by widgetContextWillSave; a context without the flag
        // starts unlinked.
        linkedToInstrumentSelectionRadio.setSelected(context.getFlags().contains(LINKED_TO_INSTRUMENT_SELECTION));
        
        gridPane.setHgap(20);
        gridPane.setVgap(15);
        // Insets take top, right, bottom and left, so the grid gets 20 pixels on the left and 10
        // on the other sides.
        gridPane.setPadding(new Insets(10, 10, 10, 20));
       
    }

    @Override
    public void viewDidShow() {
        // Because the widget subscribes only while visible, selection events are ignored while it
        // is hidden; refresh is called once the subscription is in place.
        eventBus.register(this);
        refresh();
    }

    @Override
    public void viewDidHide() {
        // Guava's EventBus throws when asked to unregister an object that is not registered, so
        // this expects an earlier viewDidShow.
        eventBus.unregister(this);
    }

    @Override
    public void widgetContextWillSave() {
        // Writes the radio's state back as a flag so that onInit can restore it on the next load.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get()) {
            getContext().setFlag(LINKED_TO_INSTRUMENT_SELECTION);
        } else {
            getContext().removeFlag(LINKED_TO_INSTRUMENT_SELECTION);
        }
    }

    @Override
    public boolean configureContextMenu(ContextMenu menu) {
        menu.getItems().add(linkedToInstrumentSelectionRadio);
        return true;
    }

    /**
     * Handle a change in the application user interface selected instrument
     *
     * @param event
     *            an event indicating a new user selection
     */
    @Subscribe
    public void onInstrumentSelectedEvent(InstrumentSelectedEvent event) {
        // Follows the selection only while linked, and only when the event came from this widget's
        // own window.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get() && isSameTradeMaxWindow(event.getSourceWindow())) {
            // A selection without an instrument code leaves the current instrument in place.
            if (event.getInstrumentCode() != null) {
                getContext().setInstrumentId(event.getInstrumentCode().getInstrumentId());
            }
        }
    }

    
    /**
     * Blanks every data label; colour styles set by earlier results stay as they were.
     */
    private void clear(){
    	companyName.setText("");
        asxCode.setText("");
        listDate.setText("");
        effectiveDate.setText("");
        closePrice.setText("");
        return1Month.setText("");
        return3Months.setText("");
        return6Months.setText("");
        return1Year.setText("");
        return2Years.setText("");
        return3Years.setText("");
        return5Years.setText("");
        return7Years.setText("");
        return10Years.setText("");
        annualizedReturnInception.setText("");
    }
    
    private String setPercentage(String val)
    {
    	// String.valueOf turns a null argument into "null"; format never returns null, so an empty
    	// value becomes just "%".
    	return  new StringBuilder(String.valueOf(val)).append("%").toString();
    }
    
    @SuppressWarnings("synthetic-access")
	@Override
    protected void onInstrumentChanged(Instrument instrument) {
        // Clear the existing KPI values
    	clear();
        // Cancel any outstanding requests
        if (requestHandle != null) {
            // This runs before the null check, so switching to no instrument still cancels the
            // previous request.
            requestHandle.cancel();
            
        }
        // With no instrument the labels stay blank and no request is sent.
        if (instrument == null) {
            return;
        }

        // Fire the rolling returns request
        
        requestHandle = companyContextProvider.get().getRollingReturns(instrument.getSecurityCode()).fire(new AbstractRisReceiver<PerformanceReturnProxy>(this, getNode()) {
            @Override
            public void onSuccess(PerformanceReturnProxy rollingReturns) {
                // The descriptive fields are shown as plain text, with no percent sign and no
                // colouring.
                companyName.setText(format(rollingReturns.companyNameProperty()));
                asxCode.setText(format(rollingReturns.asxCodeProperty()));
                listDate.setText(format(rollingReturns.listDateProperty()));
                effectiveDate.setText(format(rollingReturns.effectiveDateProperty()));
                closePrice.setText(format(rollingReturns.closePriceProperty()));
                // Each return follows the same pattern: the text gets a percent sign and the style
                // comes from the sign of the raw value. For "3.4" the label reads "3.4%" in the
                // bid colour; for null it reads "%" with no style.
                ReadOnlyStringProperty return1MonthVal = rollingReturns.return1monthProperty();
                return1Month.setText(setPercentage(format(return1MonthVal)));
        		return1Month.setStyle(getStyle(return1MonthVal));
        		
        		ReadOnlyStringProperty return3MonthsVal = rollingReturns.return3monthsProperty();
                return3Months.setText(setPercentage(format(return3MonthsVal)));
        		return3Months.setStyle(getStyle(return3MonthsVal));
        		
        		ReadOnlyStringProperty return6MonthsVal = rollingReturns.return6monthsProperty();
                return6Months.setText(setPercentage(format(return6MonthsVal)));
        		return6Months.setStyle(getStyle(return6MonthsVal));
        		
        		ReadOnlyStringProperty return1YearVal = rollingReturns.return1yearProperty();
                return1Year.setText(setPercentage(format(return1YearVal)));
        		return1Year.setStyle(getStyle(return1YearVal));
        		
        		ReadOnlyStringProperty return2YearsVal = rollingReturns.return2yearsProperty();
                return2Years.setText(setPercentage(format(return2YearsVal)));
        		return2Years.setStyle(getStyle(return2YearsVal));
        		
        		ReadOnlyStringProperty return3YearsVal = rollingReturns.return3yearsProperty();
                return3Years.setText(setPercentage(format(return3YearsVal)));
        		return3Years.setStyle(getStyle(return3YearsVal));
        		
        		ReadOnlyStringProperty return5YearsVal = rollingReturns.return5yearsProperty();
                return5Years.setText(setPercentage(format(return5YearsVal)));
        		return5Years.setStyle(getStyle(return5YearsVal));
        		
        		ReadOnlyStringProperty return7YearsVal = rollingReturns.return7yearsProperty();
                return7Years.setText(setPercentage(format(return7YearsVal)));
                return7Years.setStyle(getStyle(return7YearsVal));
        		
        		ReadOnlyStringProperty return10YearsVal = rollingReturns.return10yearsProperty();
                return10Years.setText(setPercentage(format(return10YearsVal)));
        		return10Years.setStyle(getStyle(return10YearsVal));
        		
        		ReadOnlyStringProperty annualizedReturnInceptionVal = rollingReturns.annualizedReturnSinceInceptionProperty();
                annualizedReturnInception.setText(setPercentage(format(annualizedReturnInceptionVal)));
                annualizedReturnInception.setStyle(getStyle(annualizedReturnInceptionVal));

            }

            @Override
            public void onComplete() {
                // Only calls the inherited completion handling; nothing specific to this widget
                // happens here.
                super.onComplete();
               
            }
        	
		});
    }

}
