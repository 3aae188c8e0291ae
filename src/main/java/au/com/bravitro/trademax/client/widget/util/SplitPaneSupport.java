package au.com.bravitro.trademax.client.widget.util;

import au.com.bravitro.trademax.client.widget.WidgetContext;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.SplitPane;

public class SplitPaneSupport {
	/**
	 * Sets one split pane per run and queues itself again with runLater while panes remain. Each
	 * pane is handled in a later task than the one before it. The iterator is consumed, so each
	 * chain walks the list once.
	 */
	private static class SplitPaneResizer implements Runnable {
		private final Iterator<SplitPane> iterator;
		private final SplitPanePositionsSupplier positionsSupplier;

		private SplitPaneResizer (Iterator<SplitPane> iterator, SplitPanePositionsSupplier positionsSupplier) {
			this.iterator = iterator;
			this.positionsSupplier = positionsSupplier;
		}

		@Override
		public void run () {
			if (iterator.hasNext()) {
				SplitPane splitter = iterator.next();
				double[] dividerPositions = positionsSupplier.getDividerPositions(splitter);
				// A null result leaves this pane's dividers as they are, but the chain still moves
				// on to the next pane.
				if (dividerPositions != null) {
					splitter.setDividerPositions(dividerPositions);
				}
				if (iterator.hasNext()) {
					Platform.runLater(new SplitPaneResizer(iterator, positionsSupplier));
				}
			}
		}
	}

	public static interface SplitPanePositionsSupplier {
		double[] getDividerPositions (SplitPane splitPane);
	}

	/**
	 * If our container is already visible then we set the initial 
	 * position otherwise we wait until it becomes visible
	 * 
	 */
	public static void manageSplitterSizesOnInit (BooleanProperty visible, final List<SplitPane> splitters, final SplitPanePositionsSupplier positionSupplier) {
		// An empty splitter list queues a task that does nothing.
		if (visible.get()) {
			Platform.runLater(new SplitPaneResizer (splitters.iterator(), positionSupplier));
		} else {
			visible.addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed (ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean visible) {
					if (visible) {
						// The listener removes itself on the first change to visible, so positions
						// are applied once and not on every later show.
						observableValue.removeListener(this);
						Platform.runLater(new SplitPaneResizer(splitters.iterator(), positionSupplier));
					}
				}
			});
		}
	}

	/**
	 * Load splitter positions from the context object if they are available
	 * <p>
	 * return null if none available
	 * 
	 * @param widgetContext
	 *          the context for this widget
	 * @param key
	 *          the key to access the positions
	 * @param splitter
	 *          the splitter
	 * @return the divider positions from the context if they match the splitter's
	 *          divider count, otherwise null
	 */
	public static double[] loadSplitterStateFromContext (WidgetContext widgetContext, String key, SplitPane splitter) {
		if (widgetContext.getUserData(key) != null) {
			// restore the layout
			double[] dividerPositions = new Gson().fromJson(widgetContext.getUserData(key), double[].class);
			// Saved positions are used only if their count matches the current dividers. For
			// example, two saved values against a pane with one divider return null.
			if (dividerPositions.length == splitter.getDividers().size()) {
				return dividerPositions;
			}
		}
		return null;
	}

	public static void saveSplitterStateToContext (WidgetContext widgetContext, String key, SplitPane splitter) {
		// Stored as a JSON array of doubles, the form loadSplitterStateFromContext parses back.
		widgetContext.setUserData(key, new Gson().toJson(splitter.getDividerPositions()));
	}
}
