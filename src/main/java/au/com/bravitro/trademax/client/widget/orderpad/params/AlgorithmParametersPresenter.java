/*
 * Runs the algorithm parameters dialog: it picks the strategies offered for the order destination
 * and hands them, with the starting strategy and values, to the view. A save is forwarded to the
 * caller's callback before the dialog closes. The view calls back into onSave, onClose and
 * setHeight, and setHeight resizes the stage that was captured when the dialog was configured.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params;

import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.telemetry.Span;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;

public class AlgorithmParametersPresenter extends AbstractDialogFXPresenter<AlgorithmParametersView> {

	/**
	 * Receives the chosen strategy and the validated attribute values when the user saves; it runs
	 * before the dialog is dismissed.
	 */
	public interface OnSaveCallback {
		void onSave(StrategyTypeProxy strategyType, List<AttributeValueBeanProxy> valueBeans);
	}
	private final OrderDestinationTypeProxy destinationType;
	private final Boolean canEditStrategy;
	private StrategyTypeProxy initialStrategyType;
	private final List<AttributeValueBeanProxy> initialValues;
	private final OnSaveCallback onSaveCallback;
	private Stage stage;
	
	@Inject
	public AlgorithmParametersPresenter(AlgorithmParametersView view, SceneFactory sceneFactory, @Assisted OrderDestinationTypeProxy destinationType,
			@Assisted Boolean canEditStrategy, @Assisted @Nullable StrategyTypeProxy initialStrategyType, 
			@Assisted List<AttributeValueBeanProxy> initialValues, @Assisted OnSaveCallback onSaveCallback) {
		super(view, sceneFactory);
		this.destinationType = destinationType;
		this.canEditStrategy = canEditStrategy;
		this.initialStrategyType = initialStrategyType;
		this.initialValues = initialValues;
		this.onSaveCallback = onSaveCallback; 
	}

	@Span
	@Override
	public void start(Node parent) {
		List<StrategyTypeProxy> strategies = new ArrayList<>();
		// Only the INSTINET destination adds a strategy here, and this list is what the strategy
		// combo box offers.
		switch (destinationType) {
		case INSTINET:
			strategies.add(StrategyTypeProxy.INSTINET_VWAP);
			break;
		}
		// With no starting strategy given, the first strategy offered is used, so the view opens
		// with a selection.
		if (initialStrategyType == null) {
			initialStrategyType = strategies.get(0);
		}
		getView().initialize(strategies, canEditStrategy, initialStrategyType, initialValues);
		super.start(parent);
	}
	@Override
	protected void configureDialogStage(Stage stage) {
		// Kept so setHeight can resize the dialog as the view's content height changes.
		this.stage = stage;
		stage.setTitle("Parameters");
		stage.setResizable(false);
	}

	public void onClose() {
		dismiss();
	}
	
	public void onSave(StrategyTypeProxy strategyType, List<AttributeValueBeanProxy> valueBeans) {
		onSaveCallback.onSave(strategyType, valueBeans);
		dismiss();
	}

	public void setHeight(double height) {
		stage.setHeight(height);
	}
}
