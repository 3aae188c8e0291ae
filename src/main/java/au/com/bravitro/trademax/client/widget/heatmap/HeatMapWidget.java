/*
 * Shows companies as a tree map grouped by sector and industry group. It fetches baseline data
 * once, then polls price updates every two minutes while the widget is visible. The widget life
 * cycle drives the flow: viewWillShow builds a fresh HeatMapView and either requests the baseline
 * or restores the saved tree; viewDidShow marks the widget showing and refreshes stale data;
 * viewWillHide saves the tree's root and zoomed root; viewDidHide destroys the view. Price updates
 * reach leaves through companyNodesByInstrumentId, which is filled while the tree is built. The
 * isShowing flag gates the timed refresh, the applying of updates and zooming, so none of them
 * touch a destroyed view.
 */
package au.com.bravitro.trademax.client.widget.heatmap;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.HeatMapBaselineData;
import au.com.bravitro.trademax.client.marketdata.data.HeatMapResponse;
import au.com.bravitro.trademax.client.marketdata.data.HeatMapUpdateData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.bind.DateFormatBinding;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.TreeMapBranchNode;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.TreeMapLeafNode;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.TreeMapNodeEventHandler;

import com.dionglobal.trademax.common.threads.CustomThreadFactory;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

public class HeatMapWidget extends AbstractWidget {
    /**
     * Static, so every HeatMapWidget instance shares it and all widgets' refresh tasks run one
     * after another on one thread.
     */
    private static final ScheduledExecutorService executorService = newSingleThreadScheduledExecutor();

    private static ScheduledThreadPoolExecutor newSingleThreadScheduledExecutor() {
        final ScheduledThreadPoolExecutor executor =
                new ScheduledThreadPoolExecutor(
                        1 /* corePoolSize */,
                        new CustomThreadFactory("HeatMapRefreshTimer", true));
        // Cancelled refresh tasks leave the queue at once instead of waiting out their delay, so
        // destroyed widgets do not linger in the shared executor.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private final MarketData marketData;
    /**
     * Maps each instrument to its leaf data node; filled in buildTreeMapDataNodes and read by
     * updatePriceData. If an instrument id repeats, only the last node is kept here, though every
     * such leaf is still added to the tree.
     */
    private final Map<InstrumentId, CompanyTreeMapDataNode> companyNodesByInstrumentId = Maps.newHashMap();
    /**
     * Server timestamp of the last applied data; drives the subtitle and the staleness check in
     * forceRefreshAfterHidden, and stays null until the first baseline arrives.
     */
    private final ObjectProperty<Date> asAtDate = new SimpleObjectProperty<>();
    private ScheduledFuture<?> refreshThreadFuture;
    private boolean isShowing = false;
    private HeatMapView view;
    /**
     * Handed to each new HeatMapView; the leaf hover handlers set it to the hovered leaf and back
     * to null.
     */
    private final SimpleObjectProperty<TreeMapLeafNode> highlightedLeaf = new SimpleObjectProperty<>(this, "highlightedLeaf");

    /**
     * The saved tree and the branch currently zoomed into, kept across hide and show so a re-shown
     * widget restores the same zoom without refetching.
     */
    private TreeMapBranchNode rootNode;
    private TreeMapBranchNode displayedRoot;

    @Inject
    public HeatMapWidget(final MarketData marketData) {
        super(WidgetType.WIDGET_HEATMAP);
        this.marketData = marketData;
        getSubTitleProperty().bind(Bindings.concat(
                "As at ",
                new DateFormatBinding(asAtDate, "h:mm:ss a")));
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    @Override
    public Node getNode() {
        return view;
    }

    @Override
    public void destroy() {
        super.destroy();
        companyNodesByInstrumentId.clear();
        // Cancelling with interrupt stops a pending or running timed refresh, and the
        // remove-on-cancel policy also drops the task from the shared queue.
        if (refreshThreadFuture != null) {
            refreshThreadFuture.cancel(true);
            refreshThreadFuture = null;
        }
    }

    @Override
    public void viewWillShow() {
        super.viewWillShow();
        // A new view is built on every show because viewDidHide destroys the previous one.
        view = new HeatMapView(highlightedLeaf);
        if (rootNode == null) {
            // First show only: the tree is built from the baseline response, and only then are the
            // timestamp set and the refresh scheduled, so scheduling happens once per successful
            // baseline load.
            marketData.getHeatMapBaseData(
                    new AbstractReceiver<HeatMapResponse<HeatMapBaselineData>>() {
                        @Override
                        public void onSuccess(final HeatMapResponse<HeatMapBaselineData> response) {
                            buildTreeMapDataNodes(response.getData());
                            if (view != null) {
                                view.getTreeMap().requestLayout();
                            }
                            asAtDate.setValue(response.getAsAtTimestamp());
                            scheduleRefresh();
                        }
                    });
        } else {
            // Restores the saved tree and zoom level; the -5 to 5 range matches the one
            // buildTreeMapDataNodes uses.
            view.setData(rootNode, displayedRoot, -5D, 5D);
        }
    }

    @Override
    public void viewDidShow() {
        super.viewDidShow();
        isShowing = true;
        // Data older than two minutes is refreshed at once, because the timer skips its ticks
        // while hidden and may not fire again for up to two minutes.
        if (forceRefreshAfterHidden()) {
            refreshPriceData();
        } else {
            view.getTreeMap().requestLayout();
        }
    }

    @Override
    public void viewWillHide() {
        super.viewWillHide();
        // assign our refs to the roots so that we can restore them if the widget is shown again
        rootNode = view.getTreeMap().getRootNode();
        displayedRoot = view.getTreeMap().getDisplayedRoot();
    }

    @Override
    public void viewDidHide() {
        super.viewDidHide();
        isShowing = false;
        if (view != null) {
            view.destroy();
            // a new view is created in viewWillShow
            view = null;
            if (rootNode != null) {
                // The saved tree's dimensions belonged to the destroyed view's layout, so they are
                // cleared before the next view lays it out.
                rootNode.clearDimensions();
            }
        }

    }

    /**
     * True only when a timestamp exists and is more than two minutes behind the local clock, e.g.
     * as-at 10:00:00 and now 10:02:30 gives 150000 ms > 120000 ms; with no timestamp yet it
     * returns false.
     */
    private boolean forceRefreshAfterHidden() {
        if (asAtDate.get() != null) {
            // advised by TimeProviderAspect to use server time
            final long currentMillis = System.currentTimeMillis();
            final long asAtMillis = asAtDate.get().getTime();
            if (currentMillis - asAtMillis > TimeUnit.MINUTES.toMillis(2)) {
                return true;
            }
        }
        return false;
    }

    private void scheduleRefresh() {
        // First run after two minutes, then two minutes after each run ends; runs while hidden do
        // nothing, and a run returns as soon as the asynchronous request is sent.
        refreshThreadFuture = executorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (isShowing) {
                    refreshPriceData();
                }
            }
        }, 2, 2, TimeUnit.MINUTES);
    }

    /**
     * Builds a three-level tree: root, one branch per sector id, one branch per industry group id,
     * and one leaf per company. Branch names come from the first record seen for each id. An empty
     * collection yields a root with no children.
     */
    private void buildTreeMapDataNodes(Collection<HeatMapBaselineData> companyInfoProxies) {
        final Map<Object, TreeMapBranchNode> sectorNodes = Maps.newHashMap();
        final Map<Object, TreeMapBranchNode> industryGroupNodes = Maps.newHashMap();
        final double maxChange = 5D;
        final double minChange = -5D;
        final TreeMapBranchNode rootNode = new TreeMapBranchNode(new TreeMapNodeEventHandler() {
            @Override
            public void onBranchNodeTitleClicked(TreeMapBranchNode clickedBranchNode) {
                // Zooms only while showing, because view is null after viewDidHide.
                if (isShowing) {
                    view.getTreeMap().zoomInOrOut(clickedBranchNode);
                }
            }

            @Override
            public void onMouseEnteredLeafNode(TreeMapLeafNode leafNode) {
                highlightedLeaf.setValue(leafNode);
            }

            @Override
            public void onMouseExitLeafNode(TreeMapLeafNode leafNode) {
                highlightedLeaf.setValue(null);
            }
        });
        for (HeatMapBaselineData companyInfo : companyInfoProxies) {
            TreeMapBranchNode sectorBranchNode = sectorNodes.get(companyInfo.getSectorId());
            if (sectorBranchNode == null) {
                sectorBranchNode = rootNode.addBranchNode(companyInfo.getSectorName(), false);
                sectorNodes.put(companyInfo.getSectorId(), sectorBranchNode);
            }
            // Industry groups are looked up across all sectors, not per sector, so a group id seen
            // again under another sector reuses the branch made under the first one.
            TreeMapBranchNode industryGroupBranchNode = industryGroupNodes.get(companyInfo.getIndustryGroupId());
            if (industryGroupBranchNode == null) {
                industryGroupBranchNode = sectorBranchNode.addBranchNode(companyInfo.getIndustryGroupName(), true);
                industryGroupNodes.put(companyInfo.getIndustryGroupId(), industryGroupBranchNode);
            }
            final CompanyTreeMapDataNode treeMapDataNode = new CompanyTreeMapDataNode(companyInfo);
            industryGroupBranchNode.addLeafNode(treeMapDataNode);
            companyNodesByInstrumentId.put(companyInfo.getInstrumentId(), treeMapDataNode);
        }
        // The new tree is kept so that viewWillShow can restore it. While hidden, it is not
        // handed to any view.
        this.rootNode = rootNode;
        // Zoom starts at the full tree.
        this.displayedRoot = rootNode;
        if (view != null) {
            view.setData(rootNode, rootNode, minChange, maxChange);
        }
    }

    private void refreshPriceData() {
        marketData.getHeatMapUpdateData(
                new AbstractReceiver<HeatMapResponse<HeatMapUpdateData>>() {
                    @Override
                    public void onSuccess(final HeatMapResponse<HeatMapUpdateData> response) {
                        // The update is moved onto the JavaFX thread for the node, layout and
                        // asAtDate changes. isShowing is checked there because the widget may have
                        // been hidden, and its view destroyed, after the request was sent.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                if (isShowing) {
                                    updatePriceData(response.getData());
                                    view.getTreeMap().requestLayout();
                                    asAtDate.setValue(response.getAsAtTimestamp());
                                }
                            }
                        });
                    }
                });
    }

    private void updatePriceData(Collection<HeatMapUpdateData> updateDataList) {
        for (HeatMapUpdateData updateData : updateDataList) {
            // Updates for instruments absent from the baseline tree are ignored.
            final CompanyTreeMapDataNode treeMapDataNode = companyNodesByInstrumentId.get(updateData.getInstrumentId());
            if (treeMapDataNode != null) {
                treeMapDataNode.updatePriceData(
                        updateData.getLastPrice(),
                        updateData.getClosingPrice(),
                        updateData.getEquilibriumPrice(),
                        updateData.hasNews());
            }
        }
    }

}
