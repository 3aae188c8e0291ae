/*
 * Creates string table cells that show either a Hyperlink graphic or plain text, deciding per row
 * with isLink on every non-empty update. Each cell owns one Hyperlink whose action reads the
 * cell's current row at click time, so a reused cell acts on the row it shows.
 */
package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * Text that is a link for the rows the link test accepts: clicking it hands the row to the action.
 * Other rows show plain text.
 */
public class HyperlinkCellFactory<S> implements Callback<TableColumn<S, String>, TableCell<S, String>> {

    private final Callback<S, Void> action;
    private final Callback<S, Boolean> isLink;

    public HyperlinkCellFactory(Callback<S, Void> action, Callback<S, Boolean> isLink) {
        this.action = action;
        this.isLink = isLink;
    }

    @Override
    public TableCell<S, String> call(TableColumn<S, String> column) {
        return new AbstractTableCell<S, String>() {
            private final Hyperlink hyperlink = new Hyperlink();

            {
                // The row is looked up when the link is clicked rather than captured earlier; when
                // getRowItem gives null, the click does nothing.
                hyperlink.setOnAction(event -> {
                    S row = getRowItem();
                    if (row != null) {
                        action.call(row);
                    }
                });
            }

            @Override
            protected void updateItemNotEmpty(@Nonnull String item) {
                S row = getRowItem();
                // Only Boolean.TRUE makes a link, so a null answer from isLink shows plain text.
                if (row != null && Boolean.TRUE.equals(isLink.call(row))) {
                    hyperlink.setText(item);
                    // The Hyperlink is reused across rows, so its visited look is reset; otherwise
                    // a link clicked for one row would look visited on the next.
                    hyperlink.setVisited(false);
                    setText(null);
                    setGraphic(hyperlink);
                } else {
                    // The graphic is cleared so a link left from an earlier row does not stay
                    // beside the plain text.
                    setGraphic(null);
                    setText(item);
                }
            }
        };
    }
}
