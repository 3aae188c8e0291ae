package au.com.bravitro.trademax.client.support.checklist;

import java.util.List;

/**
 * Told which selectors of a {@link CheckListPopup} changed, and whether a check box click changed
 * them (rather than a click on an item's name, which selects that item alone).
 */
public interface SelectionChangeHandler<T> {
    void handle(List<CheckListSelector<T>> changed, boolean checkBoxWasClicked);
}
