/*
 * Check-box list hosted in a CustomMenuItem. setItems rebuilds the content and creates one
 * CheckListSelector per item, each bound both ways to its check box. Every selection change goes
 * through fire, which refreshes the "All" box and reports only the selectors that really changed.
 * Names are rendered once in setItems, so the string converter must be set before it to take
 * effect. The selectors list is what getSelectedItems and areAllSelected read.
 */
package au.com.bravitro.trademax.client.support.checklist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * A list of items with check boxes, shown inside a menu. Clicking a check box toggles its item;
 * clicking an item's name selects that item alone. An optional "All" box ticks or clears every
 * item. Each change is reported to the selection change handler.
 */
public class CheckListPopup<T> {

    /**
     * createMenuItem wraps this node and setItems refills it in place, so a menu item made earlier
     * shows the items set later.
     */
    private final VBox content = new VBox(2);
    private final List<CheckListSelector<T>> selectors = new ArrayList<>();
    private StringConverter<T> stringConverter;
    private SelectionChangeHandler<T> selectionChangedHandler;
    private CheckBox allCheckBox;

    public CheckListPopup() {
        content.setPadding(new Insets(2));
        content.getStyleClass().add("check-list-popup");
    }

    public void setStringConverter(StringConverter<T> stringConverter) {
        this.stringConverter = stringConverter;
    }

    public void setSelectionChangedHandler(SelectionChangeHandler<T> selectionChangedHandler) {
        this.selectionChangedHandler = selectionChangedHandler;
    }

    /**
     * Replaces the items, ticking those in the selection, with an "All" box above them when
     * asked.
     */
    public void setItems(Collection<T> items, Collection<T> selection, boolean showSelectAll) {
        // The selection is copied into a list whose contains uses equals; a selected item that is
        // not among the items is ignored.
        List<T> selected = new ArrayList<>(selection);
        selectors.clear();
        content.getChildren().clear();
        // Reset so that a call without showSelectAll leaves no stale All box for updateAllCheckBox
        // to change.
        allCheckBox = null;
        if (showSelectAll) {
            allCheckBox = new CheckBox("All");
            // Ticking All sets every unticked selector, and clearing it clears every ticked one;
            // only selectors that actually flipped are reported, with checkBoxWasClicked true. For
            // example, with two of three ticked, ticking All sets and reports just the third.
            allCheckBox.setOnAction(event -> {
                List<CheckListSelector<T>> changed = new ArrayList<>();
                for (CheckListSelector<T> selector : selectors) {
                    if (selector.isSelected() != allCheckBox.isSelected()) {
                        selector.selectedProperty().set(allCheckBox.isSelected());
                        changed.add(selector);
                    }
                }
                fire(changed, true);
            });
            content.getChildren().add(allCheckBox);
        }
        for (T item : items) {
            CheckListSelector<T> selector = new CheckListSelector<>(item, selected.contains(item));
            selectors.add(selector);
            CheckBox checkBox = new CheckBox();
            // Because the binding works both ways, setting a selector's property, as the All box
            // and selectOnly do, also updates the visible box, and a click on the box updates the
            // selector.
            checkBox.selectedProperty().bindBidirectional(selector.selectedProperty());
            // onAction fires only on user action, not when the binding sets the box, so changes
            // made by code are not reported a second time.
            checkBox.setOnAction(event -> fire(Collections.singletonList(selector), true));
            // The converter is read now; setting one later does not rename existing labels.
            Label name = new Label(stringConverter == null ? String.valueOf(item) : stringConverter.toString(item));
            // Clicking the name selects only this item and is reported with checkBoxWasClicked
            // false, so the handler can tell this from a box click.
            name.setOnMouseClicked(event -> selectOnly(selector));
            content.getChildren().add(new HBox(4, checkBox, name));
        }
        // Gives the All box its initial state from the new selection.
        updateAllCheckBox();
    }

    public List<T> getSelectedItems() {
        List<T> selected = new ArrayList<>();
        for (CheckListSelector<T> selector : selectors) {
            if (selector.isSelected()) {
                selected.add(selector.getUnderlyingItem());
            }
        }
        return selected;
    }

    /**
     * With no items this returns true, so an empty list shows the All box ticked.
     */
    public boolean areAllSelected() {
        for (CheckListSelector<T> selector : selectors) {
            if (!selector.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A menu item showing the list; clicks in it leave the menu open.
     */
    public MenuItem createMenuItem() {
        CustomMenuItem menuItem = new CustomMenuItem(content);
        // Keeps the menu open so several boxes can be changed in one visit.
        menuItem.setHideOnClick(false);
        return menuItem;
    }

    /**
     * For example, with A and C ticked, clicking B's name unticks A and C and ticks B, reporting
     * all three. Clicking the name of the only ticked item changes nothing and reports nothing.
     */
    private void selectOnly(CheckListSelector<T> chosen) {
        List<CheckListSelector<T>> changed = new ArrayList<>();
        for (CheckListSelector<T> selector : selectors) {
            boolean select = selector == chosen;
            if (selector.isSelected() != select) {
                selector.selectedProperty().set(select);
                changed.add(selector);
            }
        }
        fire(changed, false);
    }

    /**
     * The All box is refreshed before the handler runs, so the handler sees it in step. A missing
     * handler or an empty change list means no call.
     */
    private void fire(List<CheckListSelector<T>> changed, boolean checkBoxWasClicked) {
        updateAllCheckBox();
        if (selectionChangedHandler != null && !changed.isEmpty()) {
            selectionChangedHandler.handle(changed, checkBoxWasClicked);
        }
    }

    private void updateAllCheckBox() {
        if (allCheckBox != null) {
            // Setting selected here does not fire the All box's onAction, so this refresh cannot
            // loop back into the toggling code.
            allCheckBox.setSelected(areAllSelected());
        }
    }
}
