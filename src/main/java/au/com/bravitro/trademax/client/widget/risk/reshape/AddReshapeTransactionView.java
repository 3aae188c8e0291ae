/*
 * Form view for entering one reshape transaction, with buy and sell radio buttons, an instrument
 * field that offers search suggestions and accepts drops, a description field, a units field and a
 * submit button. An instrument picked from the suggestion popup or dropped on the field goes to
 * the presenter through onInstrumentChanged. The presenter sends results back through
 * configureInstrument and setInstrument. It also reads the controls through the getters, uses the
 * two error visualizers and enables or disables the submit button. Cancel and submit actions are
 * passed straight to it.
 */
package au.com.bravitro.trademax.client.widget.risk.reshape;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.drag.DragUtil;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;

import java.util.List;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

public class AddReshapeTransactionView extends AbstractFXView<AddReshapeTransactionPresenter> {

    private final Logger log = Logger.getLogger(getClass().getName());

    @FXML
    private RadioButton buyCheck;

    @FXML
    private RadioButton sellCheck;

    @FXML
    private TextField instrumentId;

    @FXML
    private TextField description;

    @FXML
    private TextField units;

    @FXML
    private Button submitButton;

    /**
     * Built in the constructor on top of the instrumentId text field. Instrument changes are
     * reported from its selected-object property, and the instrument error visualizer watches that
     * same property.
     */
    private SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;

    private final AdHocErrorVisualizer instrumentError;

    private final AdHocErrorVisualizer unitsError;

    public AddReshapeTransactionView() {

        // Must run before everything below, since each later step dereferences the @FXML fields
        // such as instrumentId and units and would throw NullPointerException if they were still
        // unset.
        initWidget(FXBinder.createAndBindUi(this));

        instrumentId.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {

                // Inside this handler the local variable hides the instrumentId field. A drag is
                // accepted only when an InstrumentId can be read from the drag event.
                InstrumentId instrumentId = DragUtil.getInstrumentId(dragEvent);

                if ((dragEvent.getGestureSource() != instrumentId)
                        && (instrumentId != null)) {

                    dragEvent.acceptTransferModes(TransferMode.COPY_OR_MOVE);

                }

                // The event is consumed whether or not the transfer was accepted, so drag-over
                // events aimed at this field stop here.
                dragEvent.consume();
            }
        });

        instrumentId.setOnDragDropped(new EventHandler<DragEvent>() {

            @Override
            public void handle(DragEvent dragEvent) {

                InstrumentId instrumentId = DragUtil.getInstrumentId(dragEvent);
                // A drop passes true as the second argument, whereas a selection from the
                // suggestion box passes false.
                if (instrumentId != null) {

                    // create/set instrument

                    getPresenter().onInstrumentChanged(instrumentId, true);

                }

                // The drop is reported as completed even when no InstrumentId could be read, so
                // the drag source sees success in both cases.
                dragEvent.setDropCompleted(true);
                dragEvent.consume();
            }

        });
        // Suggestions appear in a popup with at most 15 visible at once. The searches that produce
        // them are supplied later through setInstrumentSearches.
        instrumentSuggestBox =
                new SuggestBoxBuilder<InstrumentSearchResultProxy>(instrumentId).visibleSuggestions(15)
                        .popupSuggestionsDisplay().buildDisplay().build();
        instrumentSuggestBox.selectedObjectProperty().addListener(
                new ChangeListener<InstrumentSearchResultProxy>() {

                    @Override
                    public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue,
                            InstrumentSearchResultProxy oldValue, InstrumentSearchResultProxy newValue) {

                        // A cleared selection gives null, so the presenter hears about removals as
                        // well as new picks. Otherwise the proxy's Integer id is wrapped with
                        // InstrumentId.forId.
                        InstrumentId instrumentId = (newValue != null) ?
                                InstrumentId.forId(newValue.getInstrumentId()) : null;

                        getPresenter().onInstrumentChanged(instrumentId, false);
                    }
                });
        // Both visualizers draw on the right-hand side of their control. The instrument one
        // watches the selected suggestion rather than the typed text, while the units one watches
        // the typed text.
        instrumentError = new AdHocErrorVisualizer(
                instrumentId,
                instrumentSuggestBox.selectedObjectProperty(),
                Side.RIGHT);

        unitsError = new AdHocErrorVisualizer(units, units.textProperty(), Side.RIGHT);

    }

    /**
     * Hands the search categories to the suggestion box, which uses them to produce its
     * suggestions.
     */
    public void setInstrumentSearches(List<SuggestBoxSearchCategory<InstrumentSearchResultProxy>> searches) {

        instrumentSuggestBox.setSearches(searches);
    }

    public void configureInstrument(Instrument instrument) {

        // A null instrument clears the description.
        description.setText((instrument != null) ? instrument.getDescription() : null);
    }

    public void setInstrument(Instrument instrument) {

        // Wraps the instrument as a search-result suggestion so the box shows it as selected.
        // Passing null clears the selection instead.
        instrumentSuggestBox.setSelectedSuggestion((instrument != null) ?
                new InstrumentSearch.InstrumentSearchResultSuggestion(
                        InstrumentSearch.searchResultFromInstrument(instrument), true) : null);

    }

    public void onCancel(ActionEvent event) {

        getPresenter().cancel();
    }

    public void onSubmit(ActionEvent event) {

        getPresenter().onSubmit();
    }

    public RadioButton getBuyCheck() {

        return buyCheck;
    }

    public TextField getInstrumentId() {

        return instrumentId;
    }

    public RadioButton getSellCheck() {

        return sellCheck;
    }

    public TextField getUnits() {

        return units;
    }

    public void initFocus() {

        instrumentId.requestFocus();
    }

    /**
     * Unlike the other setInstrument, this writes the selected-object property directly, so the
     * listener added in the constructor is notified and calls onInstrumentChanged with false. The
     * anonymous proxy does not copy values: each getter calls through to searchResult every time.
     */
    public void setInstrument(final InstrumentSearchResultProxy searchResult) {
        instrumentSuggestBox.selectedObjectProperty().setValue(new InstrumentSearchResultProxy(){

            @Override
            public Integer getInstrumentId() {
                return searchResult.getInstrumentId();
            }

            @Override
            public String getInstrumentDescription() {
                return searchResult.getInstrumentDescription();
            }

            @Override
            public String getSecurityCode() {
                return searchResult.getSecurityCode();
            }

            @Override
            public Exchange getListingExchange() {
                return searchResult.getListingExchange();
            }
        });
        // searchResult must not be null here, because getSecurityCode is called on it directly.
        // The field shows the security code with the fixed suffix ".AX" appended, so code "ABC"
        // displays as "ABC.AX".
        instrumentSuggestBox.setText(searchResult.getSecurityCode() + ".AX");
    }


    public AdHocErrorVisualizer getInstrumentError() {
        return instrumentError;
    }

    public AdHocErrorVisualizer getUnitsError() {
        return unitsError;
    }

    public void setSubmitButtonDisabled(boolean disabled) {
        submitButton.setDisable(disabled);
    }
}
