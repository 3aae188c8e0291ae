/*
 * Renders an announcement status as a centred news indicator. NONE shows no text; OTHER and
 * ASX_TODAY show "N" and ASX_YESTERDAY shows "n", each with its own style class. One click handler
 * is built per cell and forwards the current row item and mouse event to the supplied callback. It
 * is attached as an event filter only while the status is OTHER, ASX_YESTERDAY or ASX_TODAY, so
 * NONE and empty cells ignore clicks.
 */
package au.com.bravitro.trademax.client.widget.watchlist;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentAnnouncementStatus;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;

import javax.annotation.Nonnull;

public class AnnouncementReceivedTableCell<T> extends AbstractTableCell<T, InstrumentAnnouncementStatus> {

    /**
     * Kept as a field so the very same instance can be removed later, because removeEventFilter
     * matches handlers by identity.
     */
    private final EventHandler<MouseEvent> mouseClickHandler;

    public AnnouncementReceivedTableCell(final NewsIndicatorClickedCallback<T> newsIndicatorClickedCallback) {

        setAlignment(Pos.CENTER);
        getStyleClass().add("news-indicator");

        this.mouseClickHandler = new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                // getRowItem is read when the click happens, not at construction, so a reused cell
                // reports the row it shows at that moment.
                newsIndicatorClickedCallback.onNewsClicked(getRowItem(), mouseEvent);
            }
        };
    }

    @Override
    protected void updateItemEmpty() {
        super.updateItemEmpty();
        // Empty cells drop the filter, so a click on a blank row never reaches the callback.
        removeEventFilter(MouseEvent.MOUSE_CLICKED, mouseClickHandler);
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull InstrumentAnnouncementStatus newValue) {
        // Each update starts with no filter, and a case below adds it back once at most, whatever
        // status the cell showed before.
        removeEventFilter(MouseEvent.MOUSE_CLICKED, mouseClickHandler);
        switch (newValue) {
            case NONE:
                // NONE clears both indicator classes and adds no filter, so the cell neither shows
                // nor reacts to anything.
                setText(null);
                getStyleClass().remove("asx-announcement");
                getStyleClass().remove("other-announcement");
                break;
            case OTHER:
                setText("N");
                getStyleClass().remove("asx-announcement");
                // The contains checks stop a class being added twice when the same status arrives
                // again.
                if (!getStyleClass().contains("other-announcement")) {
                    getStyleClass().add("other-announcement");
                }
                addEventFilter(MouseEvent.MOUSE_CLICKED, mouseClickHandler);
                break;
            case ASX_YESTERDAY:
                setText("n");
                if (!getStyleClass().contains("asx-announcement")) {
                    getStyleClass().add("asx-announcement");
                }
                getStyleClass().remove("other-announcement");
                addEventFilter(MouseEvent.MOUSE_CLICKED, mouseClickHandler);
                break;
            case ASX_TODAY:
                setText("N");
                if (!getStyleClass().contains("asx-announcement")) {
                    getStyleClass().add("asx-announcement");
                }
                getStyleClass().remove("other-announcement");
                addEventFilter(MouseEvent.MOUSE_CLICKED, mouseClickHandler);
                break;
        }
    }

    /**
     * Implemented by the code that builds the table; onNewsClicked gets the row item the clicked
     * cell shows and the triggering mouse event.
     */
    public interface NewsIndicatorClickedCallback<T> {
        public void onNewsClicked(T rowItem, MouseEvent mouseEvent);
    }

}
