/*
 * Lays out a tree map above a colour legend that shows the minimum and maximum change, with both
 * sharing one green-to-red HSB colour provider. setData updates the provider's bounds, the legend
 * labels and the tree-map roots, then redraws the legend. A listener on the supplied
 * highlighted-leaf property shows a security info popup beside the highlighted leaf and hides it
 * when the property becomes null. destroy removes that listener.
 */
package au.com.bravitro.trademax.client.widget.heatmap;

import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.FXTreeMap;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.TreeMapBranchNode;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.TreeMapLeafNode;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders.ColorDistributionTypes;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders.ColorProvider;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders.HSBColorProvider;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders.LegendCanvas;

import java.text.DecimalFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class HeatMapView extends VBox {
    /**
     * The quoted percent sign is literal, so values are printed as given, not multiplied by 100:
     * 1.234 → "1.23%", 0.5 → "0.5%", 5 → "5%".
     */
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("#0.##'%'");
    private final FXTreeMap treeMap;
    private final LegendCanvas colorLegend;
    /**
     * Both the tree map and the legend use this one instance, so the bounds set in setData change
     * the colours of both.
     */
    private final ColorProvider colorProvider = new HSBColorProvider(ColorDistributionTypes.Linear, Color.GREEN, Color.RED);
    private final Label minLabel;
    private final Label maxLabel;
    private final RemoveHandler highlightedLeafRemoveHandle;
    private SecurityInfoPopup securityInfoPopup;

    public HeatMapView(ObservableValue<TreeMapLeafNode> highlightedLeafProperty) {
        this.treeMap = new FXTreeMap(colorProvider);
        // The popup is anchored to the tree map and reused for every highlighted leaf.
        this.securityInfoPopup = new SecurityInfoPopup(treeMap);

        colorLegend = new LegendCanvas(colorProvider);
        minLabel = new Label();
        maxLabel = new Label();
        HBox legend = new HBox(
                new Label("Change:"),
                minLabel, colorLegend, maxLabel
        );
        legend.setAlignment(Pos.CENTER);
        legend.setSpacing(5.0);
        legend.setPadding(new Insets(3.0, 0, 3.0, 0));

        getChildren().setAll(treeMap, legend);
        // The tree map takes all spare vertical space; the legend row keeps its preferred height.
        VBox.setVgrow(treeMap, Priority.ALWAYS);
        VBox.setVgrow(colorLegend, Priority.NEVER);

        highlightedLeafRemoveHandle = ListenerUtils.addListener(highlightedLeafProperty, new ChangeListener<TreeMapLeafNode>() {
            @Override
            public void changed(ObservableValue<? extends TreeMapLeafNode> observableValue, TreeMapLeafNode oldValue, TreeMapLeafNode newValue) {
                if (newValue != null) {
                    // Requires every highlighted leaf's model to be a CompanyTreeMapDataNode; any
                    // other model type fails with a ClassCastException.
                    securityInfoPopup.showRelativeTo(newValue.getFxNode(), (CompanyTreeMapDataNode) newValue.getModel());
                } else {
                    securityInfoPopup.hide();
                }
            }
        });
    }

    public void destroy() {
        // Until this runs, the highlighted-leaf property keeps a listener that refers to this view
        // and its popup.
        highlightedLeafRemoveHandle.remove();
    }

    public FXTreeMap getTreeMap() {
        return treeMap;
    }

    public void setData(final TreeMapBranchNode rootNode, final TreeMapBranchNode displayedRootNode, double minChange, double maxChange) {
        // The bounds are set before setRoots, so any colours the tree map works out while taking
        // the new roots already use the new range. The legend is redrawn last for the same reason.
        colorProvider.setBounds(minChange, maxChange);
        minLabel.setText(PERCENT_FORMAT.format(minChange));
        maxLabel.setText(PERCENT_FORMAT.format(maxChange));

        treeMap.setRoots(rootNode, displayedRootNode);
        colorLegend.redraw();
    }
}
