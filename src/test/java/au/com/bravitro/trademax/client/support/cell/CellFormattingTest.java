/*
 * Builds an MSCommoditiesTableView in a 1200 by 200 scene on the FX thread, adds one
 * MSCommoditiesRow over an MSCommodity filled from a pushed MDPMSCommodity, and reads the rendered
 * text of each visible cell in row 0, left to right. It checks price formatting, a blank for a
 * missing value and the close date, then pushes a new last price to the same commodity and checks
 * that the cell shows it. Every step runs inside one onFxThread call, since scene graph work
 * belongs on the FX thread.
 */
package au.com.bravitro.trademax.client.support.cell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.marketdata.data.MSCommodity;
import au.com.bravitro.trademax.client.widget.morningstar.commodities.MSCommoditiesRow;
import au.com.bravitro.trademax.client.widget.morningstar.commodities.MSCommoditiesTableView;

import com.dionglobal.trademax.mdp.protocol.MDPMSCommodity;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.TableCell;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A first-commit table shows a row through its value factories and cell factories.
 */
class CellFormattingTest {

    /**
     * Startup is needed once per JVM before Platform.runLater accepts any work.
     */
    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // another test started it
        }
    }

    /**
     * Runs task on the FX thread and returns its value; any throwable, including an AssertionError
     * from the asserts inside, fails the future, so get rethrows it wrapped in an
     * ExecutionException on the test thread instead of losing it on the FX thread.
     */
    private static <T> T onFxThread(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /** The texts of the first row's cells, left to right. */
    private static List<String> firstRowTexts(MSCommoditiesTableView table) {
        // applyCss and layout make the table build its cells now; a table that has never been
        // shown would otherwise have no cells for lookupAll to find.
        table.applyCss();
        table.layout();
        List<String> texts = new ArrayList<>();
        List<TableCell<?, ?>> cells = new ArrayList<>();
        // lookupAll returns cells of every row; index 0 keeps the first row, and isVisible drops
        // hidden cells.
        for (Node node : table.lookupAll(".table-cell")) {
            if (node instanceof TableCell && ((IndexedCell<?>) node).getIndex() == 0 && node.isVisible()) {
                cells.add((TableCell<?, ?>) node);
            }
        }
        // Lookup order is not column order, so cells are sorted by their x position in the scene.
        cells.sort((a, b) -> Double.compare(a.localToScene(0, 0).getX(), b.localToScene(0, 0).getX()));
        for (TableCell<?, ?> cell : cells) {
            texts.add(cell.getText());
        }
        return texts;
    }

    @Test
    void commodityRowIsFormattedAndFollowsItsData() throws Exception {
        onFxThread(() -> {
            MSCommoditiesTableView table = new MSCommoditiesTableView();
            // A Scene is needed for CSS and layout to apply; the reference is not kept, since the
            // table is what the test reads.
            new Scene(table, 1200, 200);
            MSCommodity gold = new MSCommodity("GC");
            // Only name, last, high and close date are set; low is never set, which is why cell 6
            // is expected blank.
            gold.updateFromPush(MDPMSCommodity.newBuilder()
                    .setName("Gold")
                    .setLast(DataTypeUtils.encodeBigDecimal(new BigDecimal("1234.5")))
                    .setHigh(DataTypeUtils.encodeBigDecimal(new BigDecimal("1240.125")))
                    .setCloseDate(DataTypeUtils.encodeDate(new SimpleDateFormat("dd/MM/yyyy").parse("03/02/2026")))
                    .build());
            table.getItems().add(new MSCommoditiesRow("GC", gold));

            // Name, id, Last, Chg, % Chg, High, Low, Close, Close Date: prices in the currency
            // format, the date day/month/year, missing values blank.
            List<String> texts = firstRowTexts(table);
            assertEquals("Gold", texts.get(0));
            assertEquals("GC", texts.get(1));
            // 1234.5 has scale 1 and is padded to 1,234.50; 1240.125 keeps its scale of 3 and
            // shows as 1,240.125.
            assertEquals("1,234.50", texts.get(2));
            assertEquals("1,240.125", texts.get(5));
            // A blank cell may hold null or empty text, so both are accepted.
            assertTrue(texts.get(6) == null || texts.get(6).isEmpty());
            assertEquals("03/02/2026", texts.get(8));

            // The cell follows a later push to the same row.
            gold.updateFromPush(MDPMSCommodity.newBuilder().setLast(DataTypeUtils.encodeBigDecimal(new BigDecimal("1250"))).build());
            // The push set only last; firstRowTexts runs CSS and layout again before reading, and
            // 1250 is padded to two decimals.
            assertEquals("1,250.00", firstRowTexts(table).get(2));
            return null;
        });
    }
}
