/*
 * Builds a small tree map and checks the layout FXTreeMap computes for it. A branch holds leaves
 * weighted 5, 1 and 2, and the root also holds leaves weighted 6, 4, 3, 2 and 1, for a total of
 * 24, all laid out in a 120 × 80 area. The test checks that each root leaf gets an area in
 * proportion to its weight. Branch leaves split the branch's inner area within its 1px border.
 * Every top-level cell stays inside the bounds, has an aspect ratio below 4 and overlaps no other
 * cell.
 */
package au.com.bravitro.trademax.client.widget.heatmap.treemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders.ColorDistributionTypes;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.colorproviders.HSBColorProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FXTreeMapLayoutTest {

    @BeforeAll
    static void startFx() throws InterruptedException {
        // The latch holds the test until the toolkit is running. If the toolkit is already up,
        // startup throws and the latch is released at once.
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException alreadyStarted) {
            started.countDown();
        }
        started.await();
    }

    @Test
    void leavesTileTheMapInProportionToTheirWeights() {
        TreeMapBranchNode root = new TreeMapBranchNode(null);
        List<TreeMapLeafNode> leaves = new ArrayList<>();
        TreeMapBranchNode sector = root.addBranchNode("Sector", false);
        for (double weight : new double[] { 5, 1, 2 }) {
            leaves.add(sector.addLeafNode(value(weight)));
        }
        for (double weight : new double[] { 6, 4, 3, 2, 1 }) {
            leaves.add(root.addLeafNode(value(weight)));
        }

        FXTreeMap treeMap = new FXTreeMap(new HSBColorProvider(ColorDistributionTypes.Linear, Color.GREEN, Color.RED));
        treeMap.setRoot(root);
        root.setOuterDimensions(new Area(0, 0, 120, 80));
        treeMap.calculatePositions();

        // The branch is laid out in its inner area (inside its 1px border), so its leaves share
        // less than the branch's weighted share; every other leaf gets exactly its share.
        double pixelsPerWeight = 120 * 80 / 24.0;
        // Here pixelsPerWeight is 9600 / 24 = 400, so the weight-6 leaf must cover 2400 px² and
        // the weight-1 leaf 400 px².
        for (TreeMapLeafNode leaf : leaves.subList(3, leaves.size())) {
            assertEquals(leaf.getWeight() * pixelsPerWeight, leaf.getWidth() * leaf.getHeight(), 1e-6);
        }
        // The inner area drops one pixel on each side from both width and height. The branch
        // itself covers 8 × 400 = 3200 px².
        double sectorInner = (sector.getWidth() - 2) * (sector.getHeight() - 2);
        assertEquals(8 * pixelsPerWeight, sector.getWidth() * sector.getHeight(), 1e-6);
        for (TreeMapLeafNode leaf : leaves.subList(0, 3)) {
            // Each branch leaf gets its share of the branch's 8; for example, the weight-5 leaf
            // gets 5/8 of sectorInner.
            assertEquals(leaf.getWeight() / 8 * sectorInner, leaf.getWidth() * leaf.getHeight(), 1e-6);
            // The leaf must lie at least one pixel inside each edge of the branch, allowing 1e-9
            // for rounding.
            assertTrue(leaf.getX() >= sector.getX() + 1 - 1e-9 && leaf.getX() + leaf.getWidth() <= sector.getX() + sector.getWidth() - 1 + 1e-9);
            assertTrue(leaf.getY() >= sector.getY() + 1 - 1e-9 && leaf.getY() + leaf.getHeight() <= sector.getY() + sector.getHeight() - 1 + 1e-9);
        }

        List<TreeMapNode> topLevel = root.getChildren();
        for (TreeMapNode node : topLevel) {
            // The 1e-9 slack lets cells touch the outer edges despite floating-point rounding.
            assertTrue(node.getX() >= -1e-9 && node.getX() + node.getWidth() <= 120 + 1e-9);
            assertTrue(node.getY() >= -1e-9 && node.getY() + node.getHeight() <= 80 + 1e-9);
            // Squarified: no cell is a sliver.
            assertTrue(Math.max(node.getWidth() / node.getHeight(), node.getHeight() / node.getWidth()) < 4);
            for (TreeMapNode other : topLevel) {
                if (other != node) {
                    assertFalse(overlap(node, other), "cells overlap");
                }
            }
        }
    }

    private static boolean overlap(TreeMapNode a, TreeMapNode b) {
        double eps = 1e-9;
        // Overlap is strict and allows eps, so cells that only share an edge don't count as
        // overlapping.
        return a.getX() + a.getWidth() > b.getX() + eps && b.getX() + b.getWidth() > a.getX() + eps
                && a.getY() + a.getHeight() > b.getY() + eps && b.getY() + b.getHeight() > a.getY() + eps;
    }

    private static TreeMapValue value(double weight) {
        // Only the weight affects the layout; value, label and news are fixed.
        return new TreeMapValue() {
            public double getWeight() {
                return weight;
            }

            public double getValue() {
                return 0;
            }

            public String getLabel() {
                return "";
            }

            public boolean hasNews() {
                return false;
            }
        };
    }
}
