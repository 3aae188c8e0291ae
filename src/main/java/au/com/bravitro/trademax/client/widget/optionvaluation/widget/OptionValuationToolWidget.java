/*
 * Hosts the option valuation component as a widget inside a scroll pane that fits its width and
 * never scrolls horizontally. Each change of the widget context's instrument code replaces the
 * previous instrument subscription. When an active instrument arrives, it is stored in the
 * context, its description drives the subtitle, and the component shows the option. A Linked radio
 * item in the context menu drives the component's linked property and is saved and restored as a
 * context flag. Instrument search is limited to options, and destroy releases the component,
 * listener, subscription and subtitle binding.
 */
package au.com.bravitro.trademax.client.widget.optionvaluation.widget;

import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentCodeSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.optionvaluation.component.OptionValuationToolComponent;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.EnumSet;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;

public class OptionValuationToolWidget extends AbstractWidgetWithInstrumentCodeSearch{

  /**
   * Flag name kept in the widget context to remember whether Linked is selected.
   */
  private final static String LINKED_TO_OPTION_SELECTION = "OPTION_VALUATION_TOOL_LINKED";
  
  private final OptionValuationToolComponent optionValuationToolComponent; 
  private final RadioMenuItem linked = new RadioMenuItem("Linked");
  private final InstrumentSubscriptionManager instrumentSubscriptionManager;
  /**
   * Handle of the current instrument subscription, or null when there is none; at most one is held
   * at a time.
   */
  private SubscriptionHandle instrumentSubscriptionHandle;

  @Inject
  public OptionValuationToolWidget(Provider<ClientContext> clientContextProvider, OptionValuationToolComponent optionValuationToolComponent, InstrumentSubscriptionManager instrumentSubscriptionManager) {
    super(WidgetType.WIDGET_OPTION_VALUATION_TOOL, clientContextProvider);
    
    this.optionValuationToolComponent = optionValuationToolComponent;
    this.instrumentSubscriptionManager = instrumentSubscriptionManager;
    
    // Binding makes the component's linked state follow the menu item; while bound, the
    // component's property cannot be set on its own.
    this.optionValuationToolComponent.linkedProperty().bind(linked.selectedProperty());
    
    ScrollPane scrollPane = new ScrollPane();
    scrollPane.setFitToWidth(true);
    scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    scrollPane.setContent(optionValuationToolComponent);
    
    initWidget(scrollPane);
      
    // The widget passes itself as both init arguments, whereas the dialog passes an event source
    // and null.
    optionValuationToolComponent.init(this,this);
  }

  /**
   * Each change of the context's instrument code resubscribes for the new code; the old value is
   * not used.
   */
  private final ChangeListener<InstrumentCode> listener = (observableValue, oldValue, newValue) -> {
    showOption(newValue);
  };
  
  @Override
  protected void onInit(WidgetContext context) {
    super.onInit(context);
    
    context.instrumentCodeProperty().addListener(listener);
    // Restores the Linked choice from the flags that widgetContextWillSave wrote.
    linked.setSelected(context.getFlags().contains(LINKED_TO_OPTION_SELECTION));
    
  }
 
  @Override
  public void viewDidShow() {
    super.viewDidShow();
    optionValuationToolComponent.initFocus();
  }

  @Override
  public void destroy() {
    super.destroy();
    optionValuationToolComponent.destroy();
    // The same listener instance added in onInit must be removed, which is why it is held in a
    // field.
    getContext().instrumentCodeProperty().removeListener(listener);
    // Dropping the subscription stops its callback from updating the context or the component
    // after destroy.
    unsubscribeInstrument();
    getSubTitleProperty().unbind();
  }
  
  @Override
  protected Set<InstrumentType> getSearchedInstrumentTypes() {
    return EnumSet.of(InstrumentType.OPTION);
  }

  @Override
  public boolean configureContextMenu(ContextMenu menu) {
    menu.getItems().add(linked); 
    return true;
  }
  
  @Override
  public void widgetContextWillSave() {
    // Keeps the flag in step with the menu item so that onInit can restore it the next time.
    if (linked.selectedProperty().get()) {
      getContext().setFlag(LINKED_TO_OPTION_SELECTION);
    }else {
      getContext().removeFlag(LINKED_TO_OPTION_SELECTION);
    }
  }
  
  private void unsubscribeInstrument() {
    if (instrumentSubscriptionHandle != null) {
      instrumentSubscriptionHandle.unsubscribe();
      // Resetting to null means a later call, as from showOption followed by destroy, unsubscribes
      // only once.
      instrumentSubscriptionHandle = null;
    }
  }
  
  private void showOption(InstrumentCode optionInstrumentCode) {
    
    // The previous subscription is dropped first, so callbacks for an earlier option cannot
    // overwrite the new one.
    unsubscribeInstrument();
    instrumentSubscriptionHandle = instrumentSubscriptionManager.subscribe(optionInstrumentCode.getInstrumentId(),(InstrumentId instrumentId, Instrument instrument) -> {
      
      // Inactive instruments are ignored, and the context, subtitle and component keep their
      // previous option.
      if (!instrument.isActive()) {
        return;
      }
      
      getContext().setInstrument(instrument);
      // Binding again replaces any earlier subtitle binding, since a JavaFX property holds only
      // one binding.
      getSubTitleProperty().bind(instrument.descriptionProperty());
      optionValuationToolComponent.showOption(optionInstrumentCode);
    });
    
    
  }

}
