/*
 * Runs the option valuation tool as a non-modal, fixed-size dialog titled "Option Valuation" and
 * marked pseudo-singleton. Each start overload runs the base dialog start, then initialises the
 * view's valuation component, and shows an option when one is given. onStop destroys the
 * component, so every start has to initialise it first. The view's Close button calls
 * onCloseClicked, which dismisses the dialog.
 */
package au.com.bravitro.trademax.client.widget.optionvaluation.dialog;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationParameterSet;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;

import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class OptionValuationToolPresenter extends AbstractDialogFXPresenter<OptionValuationToolView>{

  @Inject
  public OptionValuationToolPresenter(OptionValuationToolView view, SceneFactory sceneFactory) {
    super(view, sceneFactory);    
  }
  
  public void start(Node parent, InstrumentCode optionInstrumentCode, OptionValuationParameterSet optionValuationParameterSet, InstrumentCode underlyingInstrumentCode, Object eventSource) {
    super.start(parent);
    // The event source is passed as the component's first init argument and the second is left
    // null.
    getView().getOptionValuationComponent().init(eventSource, null);
    // This overload shows the option together with its parameter set and underlying instrument.
    getView().getOptionValuationComponent().showOption(optionInstrumentCode, optionValuationParameterSet, underlyingInstrumentCode);
    
  }
  
  /**
   * Opened from the menu with no option: the component is initialised as in the other starts, so
   * closing the dialog can destroy it.
   */
  @Override
  public void start(Node parent) {
    super.start(parent);
    getView().getOptionValuationComponent().init(null, null);
  }

  public void start(Node parent, InstrumentCode optionInstrumentCode) {
    super.start(parent);
    getView().getOptionValuationComponent().init(null, null);
    getView().getOptionValuationComponent().showOption(optionInstrumentCode);
  }

  @Override
  protected void configureDialogStage(Stage stage) {
    stage.setTitle("Option Valuation");
    stage.setResizable(false);
  }

  protected Modality getDialogStageModality() {
    return Modality.NONE;
  }

  protected boolean isPseudoSingleton() {
    return true;
  }

  @Override
  protected void viewDidShow() {
    // Focus is handed to the valuation component once the dialog has been shown.
    getView().initFocus();
  }
  
  @Override
  public void onStop() {
    super.onStop();
    
    // The component is destroyed after the base stop; whichever start opened the dialog
    // initialised it.
    getView().getOptionValuationComponent().destroy();
  }
  
  public void onCloseClicked() {
    dismiss();
  }

}
