/*
 * Table cell for depth lines: an own-order line shows its cross reference left-aligned with a
 * highlight style class, and any other line shows its order count right-aligned.
 */
package au.com.bravitro.trademax.client.widget.depthreplay;

import au.com.bravitro.trademax.client.marketdata.data.DepthLine;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import java.text.NumberFormat;

import javafx.geometry.Pos;

import javax.annotation.Nonnull;

public class CrossReferenceOrQuantityCell extends AbstractTableCell<DepthLine, DepthLine.CrossRefAndNumberOfOrders> {

    @Override
    protected void updateItemEmpty() {
        super.updateItemEmpty();
        StyleClassUtils.removeAllStyleClasses(this, "depthWidgetCrossReference", "depthWidgetPersonalOrderCrossReference");
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull DepthLine.CrossRefAndNumberOfOrders crossRefAndNumberOfOrders) {
        // Cells are reused across rows, so the classes are cleared first in both the empty and the
        // filled case.
        StyleClassUtils.removeAllStyleClasses(this, "depthWidgetCrossReference", "depthWidgetPersonalOrderCrossReference");
        if (crossRefAndNumberOfOrders.isOwnOrderDepthLine()) {
            this.setAlignment(Pos.CENTER_LEFT);
            this.setText(crossRefAndNumberOfOrders.getCrossReference());
            StyleClassUtils.addStyleClass(this, "depthWidgetCrossReference");
        } else {
            this.setAlignment(Pos.CENTER_RIGHT);
            // Integer format for the default locale with grouping, e.g. 1234 becomes "1,234" in
            // English locales.
            this.setText(NumberFormat.getIntegerInstance().format(crossRefAndNumberOfOrders.getOrders()));
        }
    }
}
