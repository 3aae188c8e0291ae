/*
 * Shows the quote request view as a titled, non-modal dialog that can preselect an instrument and
 * focuses the instrument field once shown; onCancel dismisses it.
 */
package au.com.bravitro.trademax.client.widget.quote;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;

import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class QuoteRequestPresenter extends AbstractDialogFXPresenter<QuoteRequestView> {

	@Inject
	public QuoteRequestPresenter(QuoteRequestView view, SceneFactory sceneFactory) {
		super(view, sceneFactory);
	}

	/**
	 * The base start runs first and the instrument is applied after it; passing null leaves no
	 * instrument selected.
	 */
	public void start(Node parent, Instrument instrument) {
		start(parent);
		getView().setInstrument(instrument);
	}
	
	protected Modality getDialogStageModality() {
		// NONE leaves other windows usable while the dialog is open.
		return Modality.NONE;
	}
	
	@Override
	protected void viewDidShow() {
		super.viewDidShow();
		getView().setInitialFocus();
	}

	public void onCancel() {
		dismiss();		
	}
	
	@Override
	protected void configureDialogStage(Stage stage) {
		stage.setTitle("Price Quotation");
	}
}
