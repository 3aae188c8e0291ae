/*
 * JavaFX view for entering a crossing: one instrument, a price and quantity, and client, info,
 * order origin and capacity details for a buy side and a sell side. The constructor builds the
 * controls with FXBinder, attaches an instrument suggest box, and sends instrument, price and
 * quantity changes to the presenter as they happen. FormData mirrors every field through
 * bidirectional bindings so that FormValidator can check its annotated getters before Send reaches
 * the presenter. The presenter then drives the form through the enable, message, timer and reset
 * methods and reads the side details back through the getters.
 */
package au.com.bravitro.trademax.client.widget.crossings;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.CapacityOfParticipantTypeProxy;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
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
import au.com.bravitro.trademax.client.support.validation.FormValidator;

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
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import javax.validation.ValidatorFactory;
import javax.validation.constraints.Size;

public class CrossingsView extends AbstractFXView<CrossingsPresenter> {
    private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
    /**
     * These public controls are not assigned anywhere in this class, so createAndBindUi must fill
     * them; the constructor dereferences them immediately after that call.
     */
    public TextField instrument;
    public TextField price;
    public TextField quantity;
    public Button clearButton;
    public Button abortButton;
    public Button sendButton;
    public TextField message;
    public TextField timer;
    public TextField buyClient;
    public TextField buyInfo;
    public TextField buyOrderOrigin;
    public ComboBox<CapacityOfParticipantTypeProxy> buyCapacityOfParticipant;
    public TextField sellClient;
    public TextField sellInfo;
    public TextField sellOrderOrigin;
    public ComboBox<CapacityOfParticipantTypeProxy> sellCapacityOfParticipant;

    /**
     * Created once in the constructor and cleared in reset; onSend relies on it to block an
     * invalid form.
     */
    private final FormValidator<FormData> formValidator;

    @Inject
    public CrossingsView(Provider<ClientContext> clientContextProvider, ValidatorFactory validatorFactory) {
        // This must run first: each later statement in the constructor uses one of the bound
        // controls and would fail on a null field without it.
        initWidget(FXBinder.createAndBindUi((this)));

        buyCapacityOfParticipant.setConverter(new EnumStringConverter());
        buyCapacityOfParticipant.getItems().addAll(CapacityOfParticipantTypeProxy.values());
        // AGENCY is the starting capacity for both sides; reset sets it again, so the combos never
        // go back to an empty value from reset.
        buyCapacityOfParticipant.setValue(CapacityOfParticipantTypeProxy.AGENCY);
        sellCapacityOfParticipant.setConverter(new EnumStringConverter());
        sellCapacityOfParticipant.getItems().addAll(CapacityOfParticipantTypeProxy.values());
        sellCapacityOfParticipant.setValue(CapacityOfParticipantTypeProxy.AGENCY);

        // The suggest box wraps the existing instrument text field and shows up to 15 suggestions
        // in a popup; forceSelection(true) is passed so typed text is tied to a chosen search
        // result.
        instrumentSuggestBox = new SuggestBoxBuilder<InstrumentSearchResultProxy>(instrument)
                .visibleSuggestions(15)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .forceSelection(true)
                .build();
        // There is one search category, and its InstrumentSearch is limited to option instruments
        // listed on the ASX.
        instrumentSuggestBox.setSearches(Arrays.asList(new SuggestBoxSearchCategory("Instruments", new InstrumentSearch(clientContextProvider).setInstrumentType(InstrumentType.OPTION).setListingExchange(Exchange.ASX), 25)));
        instrumentSuggestBox.selectedObjectProperty().addListener(new ChangeListener<InstrumentSearchResultProxy>() {
            @Override
            public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue, InstrumentSearchResultProxy oldValue, InstrumentSearchResultProxy newValue) {
                // A cleared selection arrives as null and is passed on as a null instrument rather
                // than dereferenced, so the presenter sees the instrument drop away.
                if (newValue != null) {
                    getPresenter().setInstrument(InstrumentId.forId(newValue.getInstrumentId()));
                } else {
                    getPresenter().setInstrument(null);
                }
            }
        });

        // Price and quantity are pushed to the presenter when the field loses focus
        price.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean focussed) {
                // Only the transition to unfocused acts; gaining focus does nothing, so typing
                // alone never updates the presenter.
                if (!focussed) {
                    try {
                        // Text "12.50" becomes BigDecimal 12.50, while "abc" or an empty field
                        // throws NumberFormatException and the presenter receives a null price.
                        getPresenter().setPrice(new BigDecimal(price.getText()));
                    } catch (NumberFormatException e) {
                        getPresenter().setPrice(null);
                    }
                }
            }
        });

        quantity.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean focussed) {
                if (!focussed) {
                    try {
                        // The quantity field feeds the presenter's volume the same way: "500"
                        // gives 500, while "1,000" is rejected by the BigDecimal parser and sends
                        // null.
                        getPresenter().setVolume(new BigDecimal(quantity.getText()));
                    } catch (NumberFormatException e) {
                        getPresenter().setVolume(null);
                    }
                }
            }
        });

        // This FormData object is reachable only through the validator and the visualizer below,
        // which both hold it for the life of the view.
        FormData formData = new FormData();
        // Because each binding runs both ways, clearing or setting a control updates FormData and
        // the reverse, so validation always sees what the user sees.
        formValidator = new FormValidator<FormData>(validatorFactory, formData)
                .bindBidirectional(formData.instrument, instrumentSuggestBox.selectedObjectProperty())
                .bindBidirectional(formData.price, price.textProperty())
                .bindBidirectional(formData.quantity, quantity.textProperty())
                .bindBidirectional(formData.buyClient, buyClient.textProperty())
                .bindBidirectional(formData.buyInfo, buyInfo.textProperty())
                .bindBidirectional(formData.buyOrderOrigin, buyOrderOrigin.textProperty())
                .bindBidirectional(formData.buyCapacityOfParticipant, buyCapacityOfParticipant.valueProperty())
                .bindBidirectional(formData.sellClient, sellClient.textProperty())
                .bindBidirectional(formData.sellInfo, sellInfo.textProperty())
                .bindBidirectional(formData.sellOrderOrigin, sellOrderOrigin.textProperty())
                .bindBidirectional(formData.sellCapacityOfParticipant, sellCapacityOfParticipant.valueProperty());

        // The visualizer is not kept in a field; attachTo ties it to the validator. Each mapping
        // names the control on which errors for that FormData property are drawn, styled through
        // CSS and shown in a popup to the right.
        new CompositeErrorVisualizer(
                new CssErrorVisualizer(),
                new ErrorInfoPopupVisualizer(Side.RIGHT))
                .addMapping(formData.instrument, instrument)
                .addMapping(formData.price, price)
                .addMapping(formData.quantity, quantity)
                .addMapping(formData.buyClient, buyClient)
                .addMapping(formData.buyInfo, buyInfo)
                .addMapping(formData.buyOrderOrigin, buyOrderOrigin)
                .addMapping(formData.buyCapacityOfParticipant, buyCapacityOfParticipant)
                .addMapping(formData.sellClient, sellClient)
                .addMapping(formData.sellInfo, sellInfo)
                .addMapping(formData.sellOrderOrigin, sellOrderOrigin)
                .addMapping(formData.sellCapacityOfParticipant, sellCapacityOfParticipant)
                .attachTo(formValidator);
    }

    public void clearMessage() {
        message.clear();
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }

    /**
     * This adds or removes the "validation-error" style class directly on the instrument field and
     * does not go through formValidator.
     */
    public void setInstrumentValid(boolean valid) {
        if (valid) {
            instrument.getStyleClass().remove("validation-error");
        } else {
            instrument.getStyleClass().add("validation-error");
        }
    }

    /**
     * Restores the form to its starting state. Send and abort start disabled while the instrument,
     * quantity and price fields are editable. The clear button's state is left untouched.
     */
    public void reset() {
        clearTimer();
        formValidator.clear();
        instrumentSuggestBox.clear();
        quantity.clear();
        buyClient.clear();
        sellClient.clear();
        buyInfo.clear();
        sellInfo.clear();
        // Price goes back to "0" rather than empty text. setText does not move focus, so the
        // presenter's price is not updated by this line.
        price.setText("0");
        buyOrderOrigin.clear();
        sellOrderOrigin.clear();
        buyCapacityOfParticipant.setValue(CapacityOfParticipantTypeProxy.AGENCY);
        sellCapacityOfParticipant.setValue(CapacityOfParticipantTypeProxy.AGENCY);
        enableInstrument(true);
        enableQuantity(true);
        enablePrice(true);
        enableSend(false);
        enableAbort(false);
    }

    public void onClear(ActionEvent actionEvent) {
        getPresenter().doClear();
    }

    public void onAbort(ActionEvent actionEvent) {
        getPresenter().doAbort();
    }

    public void onSend(ActionEvent actionEvent) {
        // validate returns false when any FormData constraint fails; in that case nothing reaches
        // the presenter, and the errors are left to the attached visualizer.
        if (formValidator.validate()) {
            getPresenter().doSend();
        }
    }

    /**
     * Each enable method inverts its flag into setDisable, so enablePrice(false) disables the
     * price field.
     */
    public void enablePrice(boolean val) {
        this.price.setDisable(!val);
    }

    public void enableQuantity(boolean val) {
        this.quantity.setDisable(!val);
    }

    public void enableAbort(boolean val) {
        this.abortButton.setDisable(!val);
    }

    public void enableSend(boolean val) {
        this.sendButton.setDisable(!val);
    }

    public void enableClear(boolean val) {
        this.clearButton.setDisable(!val);
    }

    public void enableInstrument(boolean val) {
        this.instrument.setDisable(!val);
    }

    /**
     * Shows the number as plain digits; for example, 30 is displayed as "30".
     */
    public void setTimer(int secs) {
        timer.setText(String.valueOf(secs));
    }

    public void clearTimer() {
        timer.clear();
    }

    /**
     * The getters read the controls' current values directly, not the copies in FormData, and they
     * do not call the validator.
     */
    public String getBuyClient() {
        return buyClient.textProperty().get();
    }

    public String getSellClient() {
        return sellClient.textProperty().get();
    }

    public String getBuyInfo() {
        return buyInfo.textProperty().get();
    }

    public String getBuyOrderOrigin() {
        return buyOrderOrigin.textProperty().get();
    }

    public CapacityOfParticipantTypeProxy getBuyCapacityOfParticipant() {
        return buyCapacityOfParticipant.getValue();
    }

    public String getSellInfo() {
        return sellInfo.textProperty().get();
    }

    public String getSellOrderOrigin() {
        return sellOrderOrigin.textProperty().get();
    }

    public CapacityOfParticipantTypeProxy getSellCapacityOfParticipant() {
        return sellCapacityOfParticipant.getValue();
    }


    private static class FormData {
        /**
         * Each property is created with a null bean and a name equal to its getter's property
         * name, which lets a property be matched to the getter that validates it.
         */
        private final Property<InstrumentSearchResultProxy> instrument = new SimpleObjectProperty<InstrumentSearchResultProxy>(null, "instrument");
        private final Property<String> price = new SimpleStringProperty(null, "price");
        private final Property<String> quantity = new SimpleStringProperty(null, "quantity");
        private final Property<String> buyClient = new SimpleStringProperty(null, "buyClient");
        private final Property<String> buyInfo = new SimpleStringProperty(null, "buyInfo");
        private final Property<String> buyOrderOrigin = new SimpleStringProperty(null, "buyOrderOrigin");
        private final Property<CapacityOfParticipantTypeProxy> buyCapacityOfParticipant = new SimpleObjectProperty<CapacityOfParticipantTypeProxy>(null, "buyCapacityOfParticipant");
        private final Property<String> sellClient = new SimpleStringProperty(null, "sellClient");
        private final Property<String> sellInfo = new SimpleStringProperty(null, "sellInfo");
        private final Property<String> sellOrderOrigin = new SimpleStringProperty(null, "sellOrderOrigin");
        private final Property<CapacityOfParticipantTypeProxy> sellCapacityOfParticipant = new SimpleObjectProperty<CapacityOfParticipantTypeProxy>(null, "sellCapacityOfParticipant");

        @javax.validation.constraints.NotNull
        public InstrumentSearchResultProxy getInstrument() {
            return instrument.getValue();
        }

        @javax.validation.constraints.NotNull
        public String getPrice() {
            return price.getValue();
        }

        @javax.validation.constraints.NotNull
        public String getQuantity() {
            return quantity.getValue();
        }

        /**
         * The client may be empty but no longer than 10 characters; for example, an 11-character
         * code fails.
         */
        @Size(min = 0, max = 10)
        public String getBuyClient() {
            return buyClient.getValue();
        }

        /**
         * Info text is limited to 15 characters, and empty is allowed.
         */
        @Size(min = 0, max = 15)
        public String getBuyInfo() {
            return buyInfo.getValue();
        }

        /**
         * The order origin needs 1 to 20 characters: "" fails the minimum and a 21-character value
         * fails the maximum.
         */
        @Size(min = 1, max = 20)
        public String getBuyOrderOrigin() {
            return buyOrderOrigin.getValue();
        }

        /**
         * Always satisfied after construction or reset, which set AGENCY, unless the combo value
         * is later set to null.
         */
        @javax.validation.constraints.NotNull
        public CapacityOfParticipantTypeProxy getBuyCapacityOfParticipant() {
            return buyCapacityOfParticipant.getValue();
        }

        @Size(min = 0, max = 10)
        public String getSellClient() {
            return sellClient.getValue();
        }

        @Size(min = 0, max = 15)
        public String getSellInfo() {
            return sellInfo.getValue();
        }

        /**
         * Same 1 to 20 character rule as the buy side, so Send is blocked if either side's order
         * origin is empty text.
         */
        @Size(min = 1, max = 20)
        public String getSellOrderOrigin() {
            return sellOrderOrigin.getValue();
        }

        @javax.validation.constraints.NotNull
        public CapacityOfParticipantTypeProxy getSellCapacityOfParticipant() {
            return sellCapacityOfParticipant.getValue();
        }
    }
}
