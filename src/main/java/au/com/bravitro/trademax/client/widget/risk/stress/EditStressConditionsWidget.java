/*
 * A JavaFX panel for building the list of stress-test conditions in a reshape scenario: a table of
 * conditions, and a form that edits one condition at a time at market, industry group or stock
 * level. Selecting a row, or starting a new condition, loads that condition into the form through
 * editCondition, and the Add/Update action validates the form, writes it back into the same proxy
 * and appends it to the table only if it is new. The stock level keeps a single live instrument
 * subscription, whose callback sets selectedInstrument for validation. init must run before the
 * form is used, because it supplies the industry groups and the subscription wrapper.
 */
package au.com.bravitro.trademax.client.widget.risk.stress;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.ReshapeScenarioProxy;
import au.com.bravitro.trademax.client.domain.risk.StressConditionLevel;
import au.com.bravitro.trademax.client.domain.risk.StressTestConditionBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestIndustryGroupProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionWrapper;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;
import au.com.bravitro.trademax.client.widget.risk.shared.StressConditionsTable;

import com.google.common.base.Strings;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class EditStressConditionsWidget extends VBox {

  @FXML
  private Button addComponentButton;
  @FXML
  private Label valueLabel;
  @FXML
  private ChoiceBox<StressConditionLevel> conditionLevel;
  @FXML
  private TextField priceChange;
  @FXML
  private TextField volatilityChange;
  @FXML
  private StackPane rangeValuePane;
  @FXML
  private Button newConditionButton;
  @FXML
  private Button deleteConditionButton;
  @FXML
  private StressConditionsTable stressConditionsTable;
  private final ChoiceBox<StressTestIndustryGroupProxy> industryGroupsChoiceBox;
  private final TextField instrumentId;
  private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;
  private final AdHocErrorVisualizer priceError;
  private final AdHocErrorVisualizer volatilityError;
  private final AdHocErrorVisualizer instrumentError;

  /**
   * True while the form holds a condition that is not yet in the table, so saving must append it
   * rather than only update it in place.
   */
  private boolean isNewComponent = true;
  /**
   * The proxy the form is bound to; saving writes the form into this object, and the duplicate
   * checks skip it by identity so an existing condition never clashes with itself.
   */
  private StressTestConditionBeanProxy editedComponent;
  /**
   * Created in init; each instrument change unsubscribes it before subscribing again, so at most
   * one instrument is followed at a time.
   */
  private SubscriptionWrapper<InstrumentId, Instrument> instrumentSubscription;
  /**
   * Set only by the subscription callback, or cleared when no instrument is chosen; stock-level
   * validation depends on it rather than on the suggest box text.
   */
  private Instrument selectedInstrument;
  /**
   * Once set by destroy, later instrument changes no longer subscribe.
   */
  private boolean destroyed = false;
  /**
   * Supplied by init; read whenever the industry-group level is shown and when an edited condition
   * is matched to its group.
   */
  private List<StressTestIndustryGroupProxy> industryGroups;

  public EditStressConditionsWidget() {
    // The code below uses the @FXML controls, such as conditionLevel and rangeValuePane, straight
    // away, so they must be set by this call first.
    FXBinder.bindRootUi(this);

    // Create custom controls shown in the range value pane
    instrumentId = new TextField();
    instrumentSuggestBox = new SuggestBoxBuilder(instrumentId).popupSuggestionsDisplay().buildDisplay()
      .build();
    instrumentSuggestBox.selectedObjectProperty().addListener(new ChangeListener<InstrumentSearchResultProxy>() {

      @Override
      public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue, InstrumentSearchResultProxy oldValue,
                          InstrumentSearchResultProxy newValue) {
        // A cleared suggestion maps to a null id, which drops the subscription and clears
        // selectedInstrument; false stops the result being pushed back into the suggest box that
        // just produced it.
        final InstrumentId instrumentId = newValue != null ? InstrumentId.forId(newValue.getInstrumentId()) : null;
        onInstrumentChanged(instrumentId, false);
      }
    });
    instrumentSuggestBox.setStringConverter(new ComboBoxStringConverter<InstrumentSearchResultProxy>() {

      @Override
      public String toString(InstrumentSearchResultProxy instrumentSearchResultProxy) {
        return (instrumentSearchResultProxy != null ? instrumentSearchResultProxy.getSecurityCode() : "");
      }
    });
    industryGroupsChoiceBox = new ChoiceBox<StressTestIndustryGroupProxy>();
    industryGroupsChoiceBox.setConverter(new ComboBoxStringConverter<StressTestIndustryGroupProxy>() {

      @Override
      public String toString(StressTestIndustryGroupProxy proxy) {
        return (proxy != null ? proxy.nameProperty().getValue() : "");
      }
    });
    industryGroupsChoiceBox.setMinWidth(120);
    industryGroupsChoiceBox.setMaxWidth(120);
    industryGroupsChoiceBox.setPrefWidth(120);

    conditionLevel.setConverter(new EnumStringConverter());
    conditionLevel.setItems(FXCollections.observableArrayList(StressConditionLevel.values()));
    conditionLevel.valueProperty().addListener(new ChangeListener<StressConditionLevel>() {

      @Override
      public void changed(ObservableValue<? extends StressConditionLevel> observableValue, StressConditionLevel stressConditionType,
                          StressConditionLevel newValue) {
        // Only the control for the current level is shown, so the old one is removed before the
        // new one is added; the market level adds nothing.
        rangeValuePane.getChildren().clear();
        if (newValue == StressConditionLevel.INDUSTRY_GROUP) {
          rangeValuePane.getChildren().add(industryGroupsChoiceBox);

          // Refresh the available groups and default to the first one
          industryGroupsChoiceBox.getItems().setAll(industryGroups);
          if (industryGroupsChoiceBox.getValue() == null) {
            // Assumes at least one industry group, since the first is taken as the default when
            // nothing is chosen yet.
            industryGroupsChoiceBox.setValue(industryGroupsChoiceBox.getItems().get(0));
          }
          valueLabel.setVisible(true);
        } else if (newValue == StressConditionLevel.STOCK) {
          // Switching to stock level removes any earlier "Select an instrument" error.
          instrumentError.clear();
          rangeValuePane.getChildren().add(instrumentId);
          valueLabel.setVisible(true);
        } else {
          valueLabel.setVisible(false);
        }
      }
    });
    // Hidden at first because the level starts empty and the market level has no value control.
    valueLabel.setVisible(false);

    // Listen to table selection
    stressConditionsTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<StressTestConditionBeanProxy>() {

      @Override
      public void changed(ObservableValue<? extends StressTestConditionBeanProxy> observableValue, StressTestConditionBeanProxy componentProxy,
                          StressTestConditionBeanProxy newValue) {
        // A null selection is ignored, so clearing the selection after a save or delete leaves the
        // fresh form in place.
        if (newValue != null) {
          editCondition(newValue, false);
        }
      }
    });
    // Delete is enabled only while a row is selected; setReadOnly removes and restores this same
    // binding.
    deleteConditionButton.disableProperty()
      .bind(Bindings.isNull(stressConditionsTable.getSelectionModel().selectedItemProperty()));

    // Validation tooltips
    priceError = new AdHocErrorVisualizer(priceChange, priceChange.textProperty(), Side.BOTTOM);
    volatilityError = new AdHocErrorVisualizer(volatilityChange, volatilityChange.textProperty(), Side.BOTTOM);
    // Each visualizer is tied to its field and to a property it watches; areEditFieldsValid clears
    // and sets them on every save attempt.
    instrumentError = new AdHocErrorVisualizer(instrumentId, instrumentSuggestBox.selectedObjectProperty(), Side.BOTTOM);
  }

  public void init(final Provider<ClientContext> clientContextProvider,
                   InstrumentSubscriptionManager instrumentSubscriptionManager, List<StressTestIndustryGroupProxy> industryGroups,
                   ReshapeScenarioProxy reshapeScenario) {
    this.industryGroups = industryGroups;

    // Must exist before any instrument is chosen, since onInstrumentChanged unsubscribes it
    // unconditionally.
    instrumentSubscription = new SubscriptionWrapper<InstrumentId, Instrument>(instrumentSubscriptionManager);
    instrumentSuggestBox.addSearch("Instruments", getInstrumentSearch(clientContextProvider), 25);
    if (reshapeScenario != null) {
      // The table items become the list that getConditions returns and that the duplicate checks
      // scan.
      stressConditionsTable.getItems().addAll(reshapeScenario.stressConditionsProperty());
    }
  }

  private InstrumentSearch getInstrumentSearch(Provider<ClientContext> clientContextProvider) {
    // Search is limited to equity and ETF listings on ASX with no combinations, which matches the
    // ASX exchange used when a stock condition is loaded in editCondition.
    InstrumentSearch instrumentSearch = new InstrumentSearch(clientContextProvider);
    instrumentSearch.setIncludeCombinations(false);
    instrumentSearch.setInstrumentTypes(EnumSet.of(InstrumentType.EQUITY, InstrumentType.ETF));
    instrumentSearch.setListingExchanges(Collections.singleton(Exchange.ASX));
    return instrumentSearch;
  }

  public void destroy() {
    // Unsubscribing before setting the flag releases the current subscription, and the flag then
    // blocks any late callback path from subscribing again.
    unsubscribe();
    destroyed = true;
  }

  private void unsubscribe() {
    instrumentSubscription.unsubscribe();
  }

  private void doSafeSubscribe(InstrumentId instrumentId, Subscriber<InstrumentId, Instrument> subscriber) {
    if (!destroyed) {
      instrumentSubscription.subscribe(instrumentId, subscriber);
    }
  }

  /**
   * Handle an instrument change.
   *
   * @param instrumentId The selected instrument id.
   */
  public void onInstrumentChanged(final InstrumentId instrumentId, final boolean updateSuggestBox) {
    // The previous instrument is always released first, even when the new id is null.
    unsubscribe();
    if (instrumentId != null) {
      doSafeSubscribe(instrumentId, new Subscriber<InstrumentId, Instrument>() {

        @Override
        public void subscribed(InstrumentId instrumentId, Instrument instrument) {
          // Store the new instrument
          selectedInstrument = instrument;
          // Only callers that set the instrument from outside the suggest box ask for it to be
          // refreshed, showing the instrument's search result as the selection.
          if (updateSuggestBox) {
            instrumentSuggestBox.setSelectedSuggestion(instrument != null
              ? new InstrumentSearch.InstrumentSearchResultSuggestion(InstrumentSearch.searchResultFromInstrument(instrument), true)
              : null);
          }
        }
      });
    } else {
      selectedInstrument = null;
    }
  }

  private void editCondition(StressTestConditionBeanProxy componentProxy, boolean isNew) {
    editedComponent = componentProxy;

    // Setting the level fires the level listener, which swaps in the matching value control before
    // the group or instrument is filled in below.
    conditionLevel.setValue(componentProxy.levelProperty().getValue());
    if (conditionLevel.getValue() == StressConditionLevel.INDUSTRY_GROUP) {
      for (StressTestIndustryGroupProxy industryGroup : industryGroups) {
        // Groups are matched by id; if none match, the box keeps whatever value it already holds,
        // and the first group is used only when it holds none.
        if (industryGroup.idProperty().getValue().equals(componentProxy.industryGroupIdProperty().getValue())) {
          industryGroupsChoiceBox.setValue(industryGroup);
        }
      }
      if (industryGroupsChoiceBox.getValue() == null) {
        industryGroupsChoiceBox.setValue(industryGroups.get(0));
      }
    } else if (conditionLevel.getValue() == StressConditionLevel.STOCK) {
      // Only the security code is kept on a stock condition, so a search result is rebuilt from
      // it, and the selection listener then resolves the instrument.
      instrumentSuggestBox.selectedObjectProperty().setValue(
        InstrumentSearch.searchResultFromData(null, componentProxy.securityCodeProperty().getValue(), Exchange.ASX, ""));
    }
    // Values show with two decimal places, for example 5 becomes "5.00", and a null value empties
    // the field.
    priceChange.setText(componentProxy.priceChangeProperty().getValue() != null
      ? Formats.VALUE_FORMAT_2DP.format(componentProxy.priceChangeProperty().getValue())
      : null);
    volatilityChange.setText(componentProxy.volatilityChangeProperty().getValue() != null
      ? Formats.VALUE_FORMAT_2DP.format(componentProxy.volatilityChangeProperty().getValue())
      : null);
    addComponentButton.setText(isNew ? "Add" : "Update");
    isNewComponent = isNew;
  }

  /**
   * Every check runs even after one fails, so all errors show at once. For example, price "abc"
   * and volatility "" fail the number check on price only; price "" and volatility "" both pass
   * it, then fail the rule that at least one is given.
   */
  private boolean areEditFieldsValid() {
    boolean valid = true;

    // Clear previous visualisers
    instrumentError.clear();
    priceError.clear();

    // Validate fields
    if (!isValidBigDecimal(priceChange)) {
      priceError.showError("Enter a valid number");
      valid = false;
    }

    volatilityError.clear();
    if (!isValidBigDecimal(volatilityChange)) {
      volatilityError.showError("Enter a valid number");
      valid = false;
    }
    if (Strings.isNullOrEmpty(priceChange.getText()) && Strings.isNullOrEmpty(volatilityChange.getText())) {
      priceError.showError("Enter a price change and/or volatility");
      volatilityError.showError("Enter a price change and/or volatility");
      valid = false;
    }
    if (conditionLevel.getValue() == StressConditionLevel.STOCK && selectedInstrument == null) {
      instrumentError.showError("Select an instrument");
      valid = false;
    }
    // At most one market condition, one per industry group and one per security code is allowed;
    // the condition being edited is excluded from each search.
    switch (conditionLevel.getValue()) {
      case MARKET:
        if (containsMarketLevelCondition(editedComponent)) {
          priceError.showError("A market level condition already exists");
          valid = false;
        }
        break;
      case INDUSTRY_GROUP:
        if (containsSectorLevelCondition(editedComponent, industryGroupsChoiceBox.getValue())) {
          priceError.showError("A industry group level condition for " + industryGroupsChoiceBox.getValue().nameProperty().get()
            + " already exists");
          valid = false;
        }
        break;
      case STOCK:
        // Checked only once an instrument is resolved, since a missing one is already reported
        // above.
        if (selectedInstrument != null && containsStockLevelCondition(editedComponent, selectedInstrument)) {
          priceError.showError("A stock level condition for " + selectedInstrument.getSecurityCode() + " already exists");
          valid = false;
        }
        break;
    }

    return valid;
  }

  private boolean containsMarketLevelCondition(StressTestConditionBeanProxy toTest) {
    for (StressTestConditionBeanProxy condition : getConditions()) {
      // Compared by reference, so another proxy with the same values still counts as a different
      // condition.
      if (condition != toTest && condition.levelProperty().getValue() == StressConditionLevel.MARKET) {
        return true;
      }
    }
    return false;
  }

  private boolean containsSectorLevelCondition(StressTestConditionBeanProxy toTest, StressTestIndustryGroupProxy industryGroup) {
    for (StressTestConditionBeanProxy condition : getConditions()) {
      if (condition != toTest && condition.levelProperty().getValue() == StressConditionLevel.INDUSTRY_GROUP
        && condition.industryGroupIdProperty().getValue().equals(industryGroup.idProperty().getValue())) {
        return true;
      }
    }
    return false;
  }

  private boolean containsStockLevelCondition(StressTestConditionBeanProxy toTest, Instrument instrument) {
    for (StressTestConditionBeanProxy condition : getConditions()) {
      if (condition != toTest && condition.levelProperty().getValue() == StressConditionLevel.STOCK
        && condition.securityCodeProperty().getValue().equals(instrument.getSecurityCode())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the form into editedComponent itself, so an existing row is changed in place. The
   * fields of the other levels are set to null so no stale group or code remains, and it assumes
   * areEditFieldsValid has passed, which guarantees a group or instrument is selected for those
   * levels.
   */
  private StressTestConditionBeanProxy getEditedComponent() {
    final StressConditionLevel level = conditionLevel.getValue();
    editedComponent.levelProperty().setValue(level);

    switch (level) {
      case MARKET:
        editedComponent.securityCodeProperty().setValue(null);
        editedComponent.industryGroupIdProperty().setValue(null);
        editedComponent.industryGroupNameProperty().setValue(null);
        break;
      case INDUSTRY_GROUP:
        editedComponent.securityCodeProperty().setValue(null);
        editedComponent.industryGroupIdProperty().setValue(industryGroupsChoiceBox.getValue().idProperty().getValue());
        editedComponent.industryGroupNameProperty().setValue(industryGroupsChoiceBox.getValue().nameProperty().getValue());
        break;
      case STOCK:
        editedComponent.industryGroupIdProperty().setValue(null);
        editedComponent.industryGroupNameProperty().setValue(null);
        // The security code comes from the suggest box selection, while validation checked
        // selectedInstrument.
        editedComponent.securityCodeProperty().setValue(instrumentSuggestBox.getSelectedObject().getSecurityCode());
        break;
    }

    editedComponent.priceChangeProperty().setValue(FormatHelper.toBigDecimal(priceChange.getText(),
                                                                             false));
    editedComponent.volatilityChangeProperty().setValue(FormatHelper.toBigDecimal(volatilityChange.getText(),
                                                                                  false));
    return editedComponent;
  }

  @FXML
  public void onAddEditCondition(ActionEvent actionEvent) {
    if (!areEditFieldsValid()) {
      return;
    }
    StressTestConditionBeanProxy component = getEditedComponent();
    // An existing condition is already in the table and was updated in place, so only a new one is
    // appended.
    if (isNewComponent) {
      stressConditionsTable.getItems().add(component);
    }
    // After a successful save the form always resets to a blank market-level condition.
    editNewCondition();
  }

  public void editNewCondition() {
    // Each new condition starts at market level, which needs no group or instrument.
    StressTestConditionBeanProxy component = EntityProxy.createProxy(StressTestConditionBeanProxy.class);
    component.levelProperty().setValue(StressConditionLevel.MARKET);
    editCondition(component, true);
    // Runs after editCondition so the form keeps the new condition; the selection listener ignores
    // the null selection this produces.
    stressConditionsTable.getSelectionModel().clearSelection();
  }

  public TableView<StressTestConditionBeanProxy> getStressConditionsTable() {
    return stressConditionsTable;
  }

  public ObservableList<StressTestConditionBeanProxy> getConditions() {
    return stressConditionsTable.getItems();
  }

  public void setReadOnly(boolean readOnly) {
    addComponentButton.setDisable(readOnly);
    // A bound property cannot be set directly, so the binding is removed before forcing the button
    // off, and restored when editing is allowed again.
    deleteConditionButton.disableProperty().unbind();
    if (readOnly) {
      deleteConditionButton.setDisable(true);
    } else {
      deleteConditionButton.disableProperty()
        .bind(Bindings.isNull(stressConditionsTable.getSelectionModel().selectedItemProperty()));
    }
    conditionLevel.setDisable(readOnly);
    priceChange.setDisable(readOnly);
    volatilityChange.setDisable(readOnly);
  }

  @FXML
  public void onNewCondition(ActionEvent actionEvent) {
    editNewCondition();
  }

  @FXML
  public void onRemoveCondition(ActionEvent actionEvent) {
    StressTestConditionBeanProxy selectedItem = stressConditionsTable.getSelectionModel().getSelectedItem();
    // Removing the row may remove the condition being edited, so the form is reset to a new one
    // afterwards.
    if (selectedItem != null) {
      stressConditionsTable.getItems().remove(selectedItem);
      editNewCondition();
    }
  }

  private boolean isValidBigDecimal(TextField field) {
    // An empty or null field counts as valid here, since the empty case is handled by the
    // price-and/or-volatility rule. "1.5" parses, while "1,5" throws and fails.
    if (!Strings.isNullOrEmpty(field.getText())) {
      try {
        new BigDecimal(field.getText());
      } catch (NumberFormatException e) {
        return false;
      }
    }
    return true;
  }
}
