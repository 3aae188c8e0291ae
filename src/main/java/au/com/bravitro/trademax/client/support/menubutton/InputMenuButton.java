package au.com.bravitro.trademax.client.support.menubutton;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.MenuButton;
import javafx.util.StringConverter;

import au.com.bravitro.trademax.client.support.checklist.CheckListPopup;

/**
 * A menu button for picking several items from a check list; its text names what is picked ("All"
 * when everything is).
 */
public class InputMenuButton<T> extends MenuButton {

    private final CheckListPopup<T> checkListPopup = new CheckListPopup<>();
    private List<T> items = new ArrayList<>();
    private List<T> initialSelection = new ArrayList<>();
    private boolean showSelectAll;
    private StringConverter<T> stringConverter;

    public InputMenuButton() {
        getStyleClass().add("input-menu-button");
        getItems().add(checkListPopup.createMenuItem());
        checkListPopup.setSelectionChangedHandler((changed, checkBoxWasClicked) -> {
            updateText();
            if (!checkBoxWasClicked) {
                hide();
            }
        });
    }

    /**
     * Offers the items, with the selected ones ticked (and kept for {@link #reset}), named through
     * the converter, with an "All" box when asked.
     */
    public void setItems(List<T> items, List<T> selectedItems, boolean showSelectAll, StringConverter<T> stringConverter) {
        this.items = new ArrayList<>(items);
        this.initialSelection = new ArrayList<>(selectedItems);
        this.showSelectAll = showSelectAll;
        this.stringConverter = stringConverter;
        checkListPopup.setStringConverter(stringConverter);
        reset();
    }

    /** Ticks the items selected when they were set, and only those. */
    public void reset() {
        checkListPopup.setItems(items, initialSelection, showSelectAll);
        updateText();
    }

    public List<T> getSelectedItems() {
        return checkListPopup.getSelectedItems();
    }

    private void updateText() {
        List<T> selected = getSelectedItems();
        if (!items.isEmpty() && checkListPopup.areAllSelected()) {
            setText("All");
        } else {
            setText(selected.stream().map(item -> stringConverter == null ? String.valueOf(item) : stringConverter.toString(item))
                    .collect(Collectors.joining(", ")));
        }
    }
}
