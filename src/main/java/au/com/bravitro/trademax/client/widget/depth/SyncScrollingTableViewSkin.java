/*
 * A TableView skin that reports a settable row count instead of the number of items.
 */
package au.com.bravitro.trademax.client.widget.depth;

import javafx.scene.control.skin.TableViewSkin;

import javafx.scene.control.TableView;

public class SyncScrollingTableViewSkin<T> extends TableViewSkin<T> {

    private int fakeItemCount;


    public SyncScrollingTableViewSkin(final TableView<T> control) {
        super(control);
    }

    public void setFakeItemCount(final int fakeItemCount) {
        // Counts below 1 are raised to 1, so 0 becomes 1; before the first call the count is 0.
        this.fakeItemCount = Math.max(fakeItemCount, 1);
        updateItemCount(); // ask TableViewSkin to update the row count
    }

    @Override

    public int getItemCount() {
        return fakeItemCount;
    }
}
