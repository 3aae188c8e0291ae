/*
 * Base receiver for one request's callbacks: onFire when it is sent, then onSuccess or onFailure,
 * then onComplete. It can show and hide a WidgetProgress and, when manageButtonState is on,
 * disable the buttons under parent on fire and restore them afterwards. onFailure routes each
 * InvocationFailure by subtype to an overridable handler; five of the seven handlers log and show
 * a popup near parent. The static create methods build anonymous receivers whose onSuccess hands
 * the response to a Consumer.
 */
package au.com.bravitro.trademax.client.context;

import au.com.bravitro.trademax.client.widget.WidgetProgress;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;

import com.dionglobal.trademax.shared.BrokerUserCodeNotConfiguredFailure;
import com.dionglobal.trademax.shared.CombinationFailure;
import com.dionglobal.trademax.shared.InvalidTickFailure;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.dionglobal.trademax.shared.NotInvokedFailure;
import com.dionglobal.trademax.shared.OptimisticLockFailure;
import com.dionglobal.trademax.shared.OrderStatusFailure;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Node;

public abstract class AbstractReceiver<T> implements Receiver<T> {

	private final Logger log = Logger.getLogger(getClass().getName());
	
	/**
	 * Null means no progress indicator is shown or hidden.
	 */
	private WidgetProgress widgetProgress;
	
	private final Node parent;
	private final boolean manageButtonState;
	
	/**
	 * Assigned only in onFire, so with manageButtonState on, onFire must run before onComplete or
	 * onFailure, which call restore on it.
	 */
	private ButtonState buttonState;

	/**
	 * No progress and no parent; manageButtonState can only be turned on through the four-argument
	 * constructor.
	 */
	protected AbstractReceiver() {
		this(null, null);
	}
	
	protected AbstractReceiver(final Node parent) {
		this(null, parent);
	}
	
	protected AbstractReceiver(final WidgetProgress widgetProgress, final Node parent) {
		this(widgetProgress, parent, false);
	}
	
	protected AbstractReceiver(final WidgetProgress widgetProgress, final Node parent, final boolean manageButtonState) {
		this.widgetProgress = widgetProgress;
		this.parent = parent;
		this.manageButtonState = manageButtonState;
	}

	@Override
	public void onComplete() {
		if (manageButtonState)
			buttonState.restore();
		
		if (widgetProgress != null)
			widgetProgress.hideProgress();
	}

	@Override
	public void onFire() {
		if (manageButtonState) {
			// A fresh ButtonState is taken from parent on every fire, so each request restores the
			// buttons as they were when it was sent.
			buttonState = new ButtonState(parent);
			buttonState.disable();
		}

		if (widgetProgress != null)
			widgetProgress.showProgress();
	}

	@Override
	public void onFailure(final InvocationFailure failure) {
		// Subtypes are tested in order and the first match wins; any other failure type, including
		// a plain InvocationFailure, falls through to onServerFailure.
		if (manageButtonState)
			buttonState.restore();
		
		// FIXME refactor -- too many instanceof statements. break out into method on InvocationFailure subclass
		if (failure instanceof OptimisticLockFailure)
			onOptimisticLockFailure((OptimisticLockFailure) failure);
		else if (failure instanceof OrderStatusFailure)
			onOrderStatusFailure((OrderStatusFailure) failure);
		else if (failure instanceof NotInvokedFailure)
			onNotInvokedFailure((NotInvokedFailure) failure);
		else if (failure instanceof CombinationFailure)
			onCombinationFailure((CombinationFailure) failure);
		else if (failure instanceof InvalidTickFailure)
            onInvalidTickFailure((InvalidTickFailure) failure);
		else if (failure instanceof BrokerUserCodeNotConfiguredFailure)
            onBrokerUserCodeNotConfiguredFailure((BrokerUserCodeNotConfiguredFailure) failure);
		else
			onServerFailure(failure);
	}

	protected void onNotInvokedFailure(final NotInvokedFailure failure) {
		if (manageButtonState)
			buttonState.restore();		
	}
	
	/**
	 * Server failures are only logged at SEVERE, with no popup; the message is set off by a blank
	 * line and square brackets.
	 */
	protected void onServerFailure(final InvocationFailure failure) {
		logMessage("Server Failure", String.format("Server invocation failed:\n\n[%s]", failure.getMessage()));
	}

	protected void onOptimisticLockFailure(final OptimisticLockFailure failure) {
		logAndDisplayMessage("Order is out of date", "Order is out of date. Review changes before trying again.");
	}

	protected void onOrderStatusFailure(final OrderStatusFailure failure) {
		logAndDisplayMessage("Order is out of date", "Order is out of date. Review changes before trying again.");
	}
	
	protected void onCombinationFailure(final CombinationFailure failure) {
	    logAndDisplayMessage("Create TMC Failure", failure.getMessage());
	}

	protected void onInvalidTickFailure(final InvalidTickFailure failure) {
	    logAndDisplayMessage("Invalid Tick Failure", failure.getMessage());
	}

    protected void onBrokerUserCodeNotConfiguredFailure(final BrokerUserCodeNotConfiguredFailure failure) {
        logAndDisplayMessage("Broker User Code Not Configured", failure.getMessage());
    }
	
	/**
	 * Used by the order, tick, combination and broker code handlers; overriding displayMessage
	 * changes how all of them show the message.
	 */
	protected void logAndDisplayMessage(final String title, final String message) {
		logMessage(title, message);
		displayMessage(title, message);
	}
	
	protected void displayMessage(final String title, final String message) {
		// With a parent node the popup is shown against it; without one the popup's parentless
		// form is used.
		if (parent != null) {
			InvocationFailureErrorPopup.getInstance().showMessage(parent, title, message);
		}
		else {
			InvocationFailureErrorPopup.getInstance().showMessage(title, message);
		}		
	}
	
	protected void logMessage(final String title, final String message) {
		// The message travels in a new Exception, so the log record gets the title as its text
		// plus a stack trace of where the failure was handled.
		log.log(Level.SEVERE, title, new Exception(message));
	}
	
	protected Logger getLog() {
		return log;
	}

	/**
	 * The consumer must not be null, since onSuccess calls it unchecked; this receiver has no
	 * progress, parent or button handling.
	 */
	public static <T> AbstractReceiver<T> create(final Consumer<T> responseConsumer) {
		return new AbstractReceiver<T>() {

			@Override
			public void onSuccess(final T response) {
				responseConsumer.accept(response);
			}
		};
	}

	/**
	 * Unlike the one-argument form, a null consumer is allowed and the response is then dropped.
	 */
	public static <T> AbstractReceiver<T> create(final WidgetProgress widgetProgress, final Node parent, final Consumer<T> responseConsumer) {
		return new AbstractReceiver<T>(widgetProgress, parent) {
			@Override
			public void onSuccess(final T response) {
				if (responseConsumer != null)
					responseConsumer.accept(response);
			}
		};
	}
    
	/**
	 * Progress-only receiver: it shows and hides widgetProgress and ignores the response.
	 */
	public static <T> AbstractReceiver<T> create(final WidgetProgress widgetProgress, final Node parent) {
		return create(widgetProgress, parent, null);
	}

}
