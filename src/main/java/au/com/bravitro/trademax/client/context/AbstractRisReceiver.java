/*
 * Receiver variant that logs server failures only at WARNING with no stack trace, keeping the base
 * handling for other failure types.
 */
package au.com.bravitro.trademax.client.context;

import au.com.bravitro.trademax.client.widget.WidgetProgress;

import com.dionglobal.trademax.shared.InvocationFailure;

import java.util.logging.Level;

import javafx.scene.Node;

public abstract class AbstractRisReceiver<T> extends AbstractReceiver<T> {

	protected AbstractRisReceiver() {
		super();
	}
	
	protected AbstractRisReceiver(final WidgetProgress widgetProgress, final Node parent) {
		super(widgetProgress, parent);
	}

	@Override
	protected void onServerFailure(final InvocationFailure failure) {
		// The message is appended directly, so "timeout" logs as "Error retrieving RIS
		// datatimeout".
		getLog().log(Level.WARNING, new StringBuilder("Error retrieving RIS data").append(failure.getMessage()).toString());
	}	
	
}
