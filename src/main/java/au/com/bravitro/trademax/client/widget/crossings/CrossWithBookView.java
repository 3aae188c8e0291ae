/*
 * Drives a crossing order form: it builds the controls through FXBinder, turns user input into
 * presenter calls, and lets the presenter switch controls on or off, show messages and a timer, or
 * reset the form. Instrument selection, side choice and the price and quantity fields each push
 * their values to the presenter as they change. Client, info, order origin and capacity are only
 * read back through getters. All editable fields are also mirrored into a Bean Validation object,
 * and the send button reaches the presenter only after that object validates, with errors shown as
 * CSS styling plus a popup.
 */
package au.com.bravitro.trademax.client.widget.crossings;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.CapacityOfParticipantTypeProxy;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.SideHelper;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Arrays;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import javax.validation.ValidatorFactory;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * The presenter controls this view through reset, the enable methods, setMessage and setTimer; the
 * button handlers only delegate back to it.
 */
public class CrossWithBookView extends AbstractFXView<CrossWithBookPresenter> {

    /**
     * Wraps the instrument text field, so the selected search result, not the typed text, is what
     * reaches the presenter and the validator.
     */
    private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;

    /**
     * These controls are expected to be set by FXBinder.createAndBindUi, because the constructor
     * uses them straight after that call.
     */
    public GridPane orderPane;
    public TextField instrument;
    public TextField price;
    public TextField quantity;
    public TextField client;
    public Button clearButton;
    public Button abortButton;
    public Button sendButton;
    public TextField message;
    public TextField timer;
    /**
     * Whatever group the binder supplies is replaced in the constructor by a new group holding
     * only the two side buttons.
     */
    public ToggleGroup sideToggle;
    public RadioButton sideBuy;
    public RadioButton sideSell;
    public TextField info;
    public TextField orderOrigin;
    public ComboBox<CapacityOfParticipantTypeProxy> capacityOfParticipant;

    /**
     * Validates the FormData mirror; onSend checks it and reset clears it.
     */
    private final FormValidator<FormData> formValidator;

    @Inject
    public CrossWithBookView(
            final ValidatorFactory validatorFactory,
            final Provider<ClientContext> clientContextProvider ) {

        // Must run first, since every later step dereferences the bound controls.
        initWidget( FXBinder.createAndBindUi( this ) );

        capacityOfParticipant.setConverter( (StringConverter) new EnumStringConverter() );
        capacityOfParticipant.getItems().addAll( CapacityOfParticipantTypeProxy.values() );
        // AGENCY is the starting capacity, and reset restores the same value.
        capacityOfParticipant.setValue(CapacityOfParticipantTypeProxy.AGENCY);

        // One group makes buy and sell mutually exclusive, so choosing one also fires the other's
        // listener with false.
        sideToggle = new ToggleGroup();
        sideBuy.setToggleGroup(sideToggle);
        sideSell.setToggleGroup(sideToggle);

        sideBuy.selectedProperty().addListener( new ChangeListener<Boolean>() {
            @Override
            public void changed(
                    final ObservableValue<? extends Boolean> observableValue,
                    final Boolean oldValue,
                    final Boolean selected) {

                // Only the newly selected button acts, so a switch from sell to buy gives one
                // setSide(BUY) and one restyle; the deselection event is ignored.
                if (selected) {
                    getPresenter().setSide( SideTypeProxy.BUY );
                    SideHelper.applySideStyles( orderPane, SideTypeProxy.BUY );
                }
            }
        });

        sideSell.selectedProperty().addListener( new ChangeListener<Boolean>() {
            @Override
            public void changed(
                    final ObservableValue<? extends Boolean> observableValue,
                    final Boolean oldValue,
                    final Boolean selected) {

                if (selected) {
                    getPresenter().setSide( SideTypeProxy.SELL );
                    SideHelper.applySideStyles( orderPane, SideTypeProxy.SELL );
                }
            }
        });

        // The suggestions are shown in a popup with up to 15 visible at once.
        instrumentSuggestBox = new SuggestBoxBuilder(instrument).
                visibleSuggestions(15).
                popupSuggestionsDisplay().
                buildDisplay().
                forceSelection(true).
                build();

        // A single search category, limited to ASX-listed options.
        instrumentSuggestBox.setSearches( Arrays.asList(
                new SuggestBoxSearchCategory("Instruments",
                        new InstrumentSearch(clientContextProvider).
                                setInstrumentType(InstrumentType.OPTION).
                                setListingExchange(Exchange.ASX),
                        25)
        ) );

        instrumentSuggestBox.selectedObjectProperty().addListener( new ChangeListener<InstrumentSearchResultProxy>() {
            @Override
            public void changed(
                    final ObservableValue<? extends InstrumentSearchResultProxy> observableValue,
                    final InstrumentSearchResultProxy oldValue,
                    final InstrumentSearchResultProxy newValue) {

                // A cleared selection is passed on as null, so the presenter drops its instrument
                // instead of keeping the previous one.
                if (newValue != null) {
                    getPresenter().setInstrument( InstrumentId.forId( newValue.getInstrumentId() ) );
                } else {
                    getPresenter().setInstrument( null );
                }
            }
        });

        /** Update presenter when focus lost on price field value change */
        price.focusedProperty().addListener( new ChangeListener<Boolean>() {
            @Override
            public void changed(
                    final ObservableValue<? extends Boolean> observableValue,
                    final Boolean oldValue, final Boolean focussed) {

                // Parsing happens only when focus leaves the field, so typing alone does not
                // update the presenter. For example, "12.50" sets 12.50, while "abc", "1,000" or
                // an empty field throws NumberFormatException and sets null.
                if (!focussed) {
                    try {
                        getPresenter().setPrice(new BigDecimal(CrossWithBookView.this.price.getText()));
                    } catch (final NumberFormatException nfe) {
                        getPresenter().setPrice(null);
                    }
                }
            }
        });

        /** Update presenter when focus lost on volume field value change */
        quantity.focusedProperty().addListener( new ChangeListener<Boolean>() {
            @Override
            public void changed(
                    final ObservableValue<? extends Boolean> observableValue,
                    final Boolean oldValue, final Boolean focussed) {

                // Same focus-loss rule as price, but the presenter's setter is setVolume. For
                // example, "500" sets 500, and "5k" sets null.
                if (!focussed) {
                    try {
                        getPresenter().setVolume(new BigDecimal(CrossWithBookView.this.quantity.getText()));
                    } catch (final NumberFormatException nfe) {
                        getPresenter().setVolume( null );
                    }
                }
            }
        });

        // Each FormData property is bound both ways to its control, so validation always sees the
        // current control values and clearing the validator's data can reach the controls.
        final FormData formData = new FormData();

        this.formValidator = new FormValidator<FormData>( validatorFactory, formData )
                .bindBidirectional( formData.instrument, instrumentSuggestBox.selectedObjectProperty() )
                .bindBidirectional( formData.price, price.textProperty() )
                .bindBidirectional( formData.quantity, quantity.textProperty() )
                .bindBidirectional( formData.client, client.textProperty() )
                .bindBidirectional( formData.info, info.textProperty() )
                .bindBidirectional( formData.orderOrigin, orderOrigin.textProperty() )
                .bindBidirectional( formData.capacityOfParticipant, capacityOfParticipant.valueProperty() );

        // Maps each validated property to the control that should show its error, using a CSS
        // style plus a popup placed to the right.
        new CompositeErrorVisualizer(
                new CssErrorVisualizer(),
                new ErrorInfoPopupVisualizer( Side.RIGHT ) )
                .addMapping(formData.instrument, instrument)
                .addMapping(formData.price, price)
                .addMapping(formData.quantity, quantity)
                .addMapping(formData.client, client)
                .addMapping(formData.info, info)
                .addMapping(formData.orderOrigin, orderOrigin)
                .addMapping(formData.capacityOfParticipant, capacityOfParticipant)
                .attachTo( formValidator );
    }

    public void clearMessage() {
        message.clear();
    }

    public void setMessage(final String value) {
        message.setText(value);
    }

    /**
     * Lets the presenter flag the instrument field directly by toggling the validation-error style
     * class, separately from the form validator.
     */
    public void setInstrumentValid(final boolean valid) {
        if(valid) {
            instrument.getStyleClass().remove("validation-error");
        } else {
            instrument.getStyleClass().add("validation-error");
        }
    }

    /**
     * Restores the empty-order state: inputs and side buttons enabled, send and abort disabled,
     * and the clear button's state left as it is.
     */
    public void reset() {
        clearTimer();
        formValidator.clear();
        instrumentSuggestBox.clear();
        quantity.clear();
        // Price resets to the text "0" rather than empty, but it is set programmatically, so the
        // focus listener does not run and the presenter's price is not changed here.
        price.setText("0");
        // Deselecting both sides fires only false events, which the listeners ignore, so the side
        // styles are cleared explicitly on the next line.
        sideBuy.setSelected(false);
        sideSell.setSelected(false);
        SideHelper.clearSideStyles(orderPane);
        client.setText(null);
        info.setText(null);
        orderOrigin.setText(null);
        capacityOfParticipant.setValue(CapacityOfParticipantTypeProxy.AGENCY);
        enableInstrument( true );
        enableQuantity( true );
        enablePrice( true );
        enableFirstSide( true );
        enableSend( false );
        enableAbort( false );
    }

    /**
     * Handles the clear button.
     */
    public void onClear( final ActionEvent actionEvent ) {
        getPresenter().doClear();
    }

    /**
     * Handles the abort button.
     */
    public void onAbort( final ActionEvent actionEvent ) {
        getPresenter().doAbort();
    }

    /**
     * Handles the send button; sends only if the form validates.
     */
    public void onSend( final ActionEvent actionEvent ) {

        // Passes only if instrument, price, quantity and capacity are non-null, client is at most
        // 10 characters, info at most 15, and order origin from 1 to 20.
        if(formValidator.validate()) {
            getPresenter().doSend();
        }
    }

    public void enablePrice(final boolean enable) {
        price.setDisable(!enable);
    }

    public void enableQuantity(final boolean enable) {
        quantity.setDisable(!enable);
    }

    public void enableAbort(final boolean enable) {
        abortButton.setDisable(!enable);
    }

    public void enableSend(final boolean enable) {
        sendButton.setDisable(!enable);
    }

    public void enableClear(final boolean enable) {
        clearButton.setDisable(!enable);
    }

    public void enableInstrument(final boolean enable) {
        instrument.setDisable(!enable);
    }

    public void enableFirstSide(final boolean enable) {
        sideBuy.setDisable(!enable);
        sideSell.setDisable(!enable);
    }

    /**
     * Shows the count as plain digits, e.g. 30 becomes "30".
     */
    public void setTimer(final int seconds) {
        timer.setText(String.valueOf(seconds));
    }

    public void clearTimer() {
        timer.clear();
    }

    /**
     * Unlike price and quantity, client, info, order origin and capacity have no listener feeding
     * the presenter, so their current values are read through these getters.
     */
    public String getClient() {
        return client.textProperty().get();
    }

    public String getInfo() {
        return info.textProperty().get();
    }

    public String getOrderOrigin() {
        return orderOrigin.textProperty().get();
    }

    public CapacityOfParticipantTypeProxy getCapacityOfParticipant() {
        return capacityOfParticipant.getValue();
    }

    /**
     * Holds the values the validator checks, with the constraints on the getters; the bindings in
     * the constructor keep it in step with the controls.
     */
    private static class FormData
    {
        private final Property<InstrumentSearchResultProxy> instrument = new SimpleObjectProperty<InstrumentSearchResultProxy>(null, "instrument");
        private final Property<String> price = new SimpleStringProperty(null, "price");
        private final Property<String> quantity = new SimpleStringProperty(null, "quantity");
        private final Property<String> client = new SimpleStringProperty(null, "client");
        private final Property<String> info = new SimpleStringProperty(null, "info");
        private final Property<String> orderOrigin = new SimpleStringProperty(null, "orderOrigin");
        private final Property<CapacityOfParticipantTypeProxy> capacityOfParticipant = new SimpleObjectProperty<CapacityOfParticipantTypeProxy>(null, "buyCapacityOfParticipant");

        @NotNull
        public InstrumentSearchResultProxy getInstrument() {
            return instrument.getValue();
        }

        /**
         * Price is kept as text, so only presence is checked here; "abc" passes, even though the
         * focus listener hands the presenter null for it.
         */
        @NotNull
        public String getPrice() {
            return price.getValue();
        }

        @NotNull
        public String getQuantity() {
            return quantity.getValue();
        }

        /**
         * A minimum of 0 allows an empty client, while 11 characters such as "ABCDEFGHIJK" fail.
         */
        @Size(min = 0, max = 10)
        public String getClient() {
            return client.getValue();
        }

        @Size(min = 0, max = 15)
        public String getInfo() {
            return info.getValue();
        }

        /**
         * A minimum of 1 makes an empty string fail, so some order origin must be entered before
         * sending.
         */
        @Size(min = 1, max = 20)
        public String getOrderOrigin() {
            return orderOrigin.getValue();
        }

        @NotNull
        public CapacityOfParticipantTypeProxy getCapacityOfParticipant() {
            return capacityOfParticipant.getValue();
        }
    }
}
