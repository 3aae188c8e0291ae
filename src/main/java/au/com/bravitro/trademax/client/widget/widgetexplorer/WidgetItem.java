/*
 * Holds the fixed description of one widget entry: its category, name, description, input action,
 * key shortcut, icon file name and rank score. The explorer presenter sorts items by rank score in
 * descending order and then by name, lists an item under its own category, and also lists it under
 * the top widgets category when its rank score is above zero.
 */
package au.com.bravitro.trademax.client.widget.widgetexplorer;

import javafx.event.EventHandler;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCombination;

public class WidgetItem {

    private final WidgetCategory widgetCategory;
    private final String  widgetName;
    private final String  widgetDescription;
    private final EventHandler<InputEvent> action;
    private final KeyCombination keyCodeCombination;
    private final String widgetIconFile;
    /**
     * Any value above zero places the item in the top widgets category; higher values sort
     * earlier.
     */
    private final int rankScore;

    public WidgetItem(WidgetCategory widgetCategory, String widgetName, String widgetDescription, EventHandler<InputEvent> action, KeyCombination keyCodeCombination, String widgetIconFile, int rankScore) {
        this.widgetCategory = widgetCategory;
        this.widgetName = widgetName;
        this.widgetDescription= widgetDescription;
        this.action = action;
        this.keyCodeCombination = keyCodeCombination;
        this.widgetIconFile = widgetIconFile;
        this.rankScore = rankScore;
    }

    public WidgetCategory getWidgetCategory() {
        return widgetCategory;
    }

    public String getWidgetName() {
        return widgetName;
    }

    public EventHandler<InputEvent> getAction() {
        return action;
    }

    public KeyCombination getKeyCodeCombination() {
        return keyCodeCombination;
    }

    public String getWidgetDescription() {
        return widgetDescription;
    }

    public String getWidgetIconFile() {
        return widgetIconFile;
    }

    public int getRankScore() {
        return rankScore;
    }
}
