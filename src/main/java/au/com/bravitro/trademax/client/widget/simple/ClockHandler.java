/*
 * Sets a widget's label to its message plus a Date obtained through the TimeProviderAspect advice
 * instead of a plain constructor call. Each time the handler fires, it wraps itself and a fresh
 * join point in a ClockHandlerClosure and passes that closure to the advice.
 */
package au.com.bravitro.trademax.client.widget.simple;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;

import java.util.Date;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class ClockHandler implements EventHandler<ActionEvent> {
	@Override
	public void handle(final ActionEvent actionEvent) {
		// the Date construction goes through the time provider aspect, which yields the server time
		final JoinPoint point = Factory.makeJP(dateConstructorCall, this, null);
		// The cast depends on the advice returning a Date; if the closure is run, it returns the
		// local time from initAroundBody.
		final Date now = (Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
				new ClockHandlerClosure(new Object[]{this, point}).linkClosureAndJoinPoint(4096));
		widget.label.setText(String.format("%s (%s)", message, now));
	}

	final SimpleWidget widget;

	private final String message;

	private static JoinPoint.StaticPart dateConstructorCall;

	static {
		// This must run before any handle call, because handle reads dateConstructorCall.
		preClinit();
	}

	ClockHandler(final SimpleWidget widget, final String message) {
		this.widget = widget;
		this.message = message;
	}

	/**
	 * This is the closure's body: a plain local-clock Date. Both arguments are ignored.
	 */
	static final Date initAroundBody(final ClockHandler handler, final JoinPoint point) {
		return new Date();
	}

	private static void preClinit() {
		final Factory factory = new Factory("SimpleWidget.java", ClockHandler.class);
		dateConstructorCall = factory.makeSJP("constructor-call",
				factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 39);
	}
}
