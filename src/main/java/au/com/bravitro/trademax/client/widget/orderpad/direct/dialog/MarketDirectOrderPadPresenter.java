/*
 * Runs a non-modal dialog around a direct order pad component. startWithValues starts the dialog,
 * then fills the component with an instrument, an optional price and an optional side. viewDidShow
 * routes both the cancel action and a submitted order to dismiss, so either one closes the dialog.
 * onStop destroys the component before the superclass stop runs.
 */
package au.com.bravitro.trademax.client.widget.orderpad.direct.dialog;

import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.orderpad.direct.component.MarketDirectOrderPadComponent;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;

import com.google.inject.Inject;

import java.math.BigDecimal;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MarketDirectOrderPadPresenter extends AbstractDialogFXPresenter<MarketDirectOrderPadView> {

	@Inject
	public MarketDirectOrderPadPresenter(MarketDirectOrderPadView view, SceneFactory sceneFactory) {
		super(view, sceneFactory);
	}
	
	@Override
	protected void configureDialogStage(Stage stage) {
		stage.setTitle(WidgetType.WIDGET_ORDER_PAD_WHOLESALE.getWidgetTitle());
	}

	/**
	 * Modality.NONE means the dialog does not block input to other windows while it is open.
	 */
	protected Modality getDialogStageModality() {
		return Modality.NONE;
	}
	
	@Override
	protected void viewDidShow() {

		// The same dismiss call serves as the cancel-button handler and as the callback run after
		// an order is submitted.
		getView().initFocus(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				MarketDirectOrderPadPresenter.this.dismiss();
			}
		}, new Runnable() {
			@Override
			public void run() {
				MarketDirectOrderPadPresenter.this.dismiss();
			}
		});
	}

	@Override
	public void onStop() {
		getView().getComponent().destroy();
		super.onStop();
	}
	
	@Override
	@Span
	public void start(Node parent) {
		super.start(parent);
	}
	
	@Span
	public void startWithValues(Node node, InstrumentId instrument, BigDecimal price, SideTypeProxy sideType) {
		// The dialog is started first, and only afterwards are values written into the component's
		// fields.
		start(node);
		
		MarketDirectOrderPadComponent component = getView().getComponent();
		
		component.setInstrumentId(instrument);
		
		// A null price leaves the price field text as it is.
		if (price != null){
			component.getPrice().setText(FormatHelper.bigDecimalToString(price));
		}

		if (sideType != null) {
			// The type stays null for any side other than BUY or SELL, and that null is then set
			// as the side selection.
			Order.SideType type = null;
			
			switch (sideType) {
			case BUY:
				type = Order.SideType.BUY;
				break;
			case SELL:
				type = Order.SideType.SELL;
				break;
			}

			component.getSideSuggestBox().selectedObjectProperty().set(type);
		}
	}
}
