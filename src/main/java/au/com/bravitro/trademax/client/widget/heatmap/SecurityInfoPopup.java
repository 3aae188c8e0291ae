/*
 * Floating detail card for a tree map company node, drawn as a white bubble with an orange outline
 * and a small arrow pointing at the node. showRelativeTo places it beside the node on the side
 * facing the tree map's centre, keeps it above the tree map's bottom edge, reshapes the arrow to
 * match and binds the labels to the node's live properties. hide unbinds those labels so the card
 * stops tracking that node.
 */
package au.com.bravitro.trademax.client.widget.heatmap;

import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.bind.AbbreviatedNumberBinding;
import au.com.bravitro.trademax.client.support.bind.NumberFormatBinding;
import au.com.bravitro.trademax.client.support.bind.PriceFormatBinding;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.heatmap.treemap.FXTreeMap;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Skin;
import javafx.scene.control.Skinnable;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

public class SecurityInfoPopup extends PopupControl {

    private static final double WIDTH = 200D;
    private static final double HEIGHT = 125D;
    /**
     * The quoted % is a literal suffix, so the value is not multiplied by 100: a change of 1.256
     * shows as 1.26% and 3 shows as 3%.
     */
    private static final DecimalFormat PERCENTAGE_FORMAT = new DecimalFormat("#0.##'%'");

    private final FXTreeMap treeMap;
    private final Polygon borderPolygon;

    @FXML
    private GridPane gridPane;
    @FXML
    private Label changeLabel;
    @FXML
    private Label seriesDescription;
    @FXML
    private Label marketCapLabel;
    @FXML
    private Label instrumentIdLabel;
    @FXML
    private Label priceLabel;
    @FXML
    private Label priceLabelText;

    private SubscriptionHandle instrumentSubscriptionHandle;

    public SecurityInfoPopup(final FXTreeMap treeMap) {
        this.treeMap = treeMap;
        // Position is computed in showRelativeTo, so JavaFX neither moves the popup to fit the
        // screen nor hides it on its own.
        this.setAutoFix(false);
        this.setAutoHide(false);

        final Pane rootNode = (Pane) this.getScene().getRoot();
        final Node content = FXBinder.createAndBindUi(this);

        borderPolygon = new Polygon();
        borderPolygon.setFill(Color.WHITE);
        borderPolygon.setStroke(Color.ORANGE);
        borderPolygon.getStyleClass().add("securityInfoPopup-shape");
        borderPolygon.setCacheHint(CacheHint.SPEED);
        // The polygon sits behind the content so the bubble outline frames the grid; both use the
        // fixed 200 by 125 size that the placement maths assumes.
        final StackPane hbox = new StackPane(borderPolygon, content);
        hbox.setPrefWidth(WIDTH);
        hbox.setPrefHeight(HEIGHT);

        // Content goes straight into the popup scene's root, which is why the skin below supplies
        // no node.
        rootNode.getChildren().add(hbox);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new Skin<Skinnable>() {
            @Override
            public Skinnable getSkinnable() {
                return SecurityInfoPopup.this;
            }

            @Override
            public Node getNode() {
                return null;
            }

            @Override
            public void dispose() {
            }
        };
    }

    public void showRelativeTo(final Node owner, final CompanyTreeMapDataNode treeMapValue) {
        final double treeMapMiddle = treeMap.getLayoutBounds().getWidth() / 2.0D;
        final double x;
        double y;
        final double nodeX = owner.getBoundsInParent().getMinX();
        // If the node starts in the left half, the popup opens to its right with the wider inset
        // on the left for the arrow. Otherwise it opens to the node's left, 200 px before it, with
        // the wider inset on the right.
        if (nodeX < treeMapMiddle) {
            x = owner.getBoundsInParent().getMaxX();
            AnchorPane.setLeftAnchor(gridPane, 15D);
            AnchorPane.setRightAnchor(gridPane, 5D);
        } else {
            AnchorPane.setLeftAnchor(gridPane, 5D);
            AnchorPane.setRightAnchor(gridPane, 15D);
            x = owner.getBoundsInParent().getMinX() - WIDTH;
        }
        // Top-aligned with the node unless that would cross the tree map's bottom. In that case it
        // is raised to end at that edge and dy records the negative shift, e.g. bottom 600 and
        // node top 550 give y 475 and dy -75.
        y = owner.getBoundsInParent().getMinY();
        double dy = 0D;
        if (y + HEIGHT > treeMap.getLayoutBounds().getMaxY()) {
            y = treeMap.getLayoutBounds().getMaxY() - HEIGHT;
            dy = treeMap.getLayoutBounds().getMaxY() - HEIGHT - owner.getBoundsInParent().getMinY();
        }
        // Converts tree-map coordinates to screen coordinates by adding the scene's offset in its
        // window and the window's position, as show expects.
        final Point2D p = treeMap.localToScene(x, y);
        show(owner, owner.getScene().getX() + owner.getScene().getWindow().getX() + p.getX(), owner.getScene().getY() + owner.getScene().getWindow().getY() + p.getY());

        // Passes true when the popup sits left of the node, so the arrow goes on its right edge.
        updateBorderPolygon(owner.getLayoutBounds().getHeight(), dy, nodeX >= treeMapMiddle);

        instrumentIdLabel.setText(treeMapValue.getLabel());
        seriesDescription.setText(treeMapValue.getInstrumentDescription());
        marketCapLabel.textProperty().bind(Bindings.concat("$", new AbbreviatedNumberBinding(treeMapValue.marketCapProperty())));
        changeLabel.textProperty().bind(new NumberFormatBinding(treeMapValue.changeProperty(), PERCENTAGE_FORMAT));

        // Price source is chosen once, at show time: equilibrium when present, otherwise last.
        if (treeMapValue.equilibriumPriceProperty().getValue() == null) {
            priceLabelText.setText("Last");
            priceLabel.textProperty().bind(new PriceFormatBinding(treeMapValue.lastPriceProperty()));
        } else {
            priceLabelText.setText("Equilibrium");
            priceLabel.textProperty().bind(new PriceFormatBinding(treeMapValue.equilibriumPriceProperty()));
        }

        // Colour classes reflect the change at show time and, unlike the bound texts, do not
        // update while the popup stays open.
        styleNodeWidthChangeColor(priceLabel, treeMapValue.changeProperty().getValue());
        styleNodeWidthChangeColor(changeLabel, treeMapValue.changeProperty().getValue());
    }

    /**
     * All three classes are removed first so repeated shows do not stack them; null and zero both
     * count as neutral.
     */
    private void styleNodeWidthChangeColor(final Node node, final BigDecimal change) {
        StyleClassUtils.removeAllStyleClasses(node, "securityInfoPopup-positiveNumber", "securityInfoPopup-negativeNumber", "securityInfoPopup-neutralNumber");
        if (change != null && change.signum() > 0) {
            StyleClassUtils.addStyleClass(node, "securityInfoPopup-positiveNumber");
        } else if (change != null && change.signum() < 0) {
            StyleClassUtils.addStyleClass(node, "securityInfoPopup-negativeNumber");
        } else {
            StyleClassUtils.addStyleClass(node, "securityInfoPopup-neutralNumber");
        }
    }

    @Override
    public void hide() {
        super.hide();
        priceLabel.textProperty().unbind();
        marketCapLabel.textProperty().unbind();
        changeLabel.textProperty().unbind();

        if (instrumentSubscriptionHandle != null) {
            instrumentSubscriptionHandle.unsubscribe();
            instrumentSubscriptionHandle = null;
        }
    }

    /**
     * The arrow is 10 px deep (WIDTH / 20) and at most 20 px tall or half the node height. It
     * starts at -dy so it stays level with the node top after the popup is raised. Example: node
     * height 60 and dy 0 give height 20, tip at 10 and base from 0 to 20; dy -75 moves these to
     * 85, 75 and 95. With the tip under 10 px from the top, the base starts at triangleY.
     */
    private void updateBorderPolygon(final double nodeHeight, final double dy, final boolean left) {
        final double triangleHeight = Math.min(WIDTH / 10D, nodeHeight / 2D);
        final double triangleY = -dy;
        final double triangleMiddleY = triangleY + triangleHeight / 2D;
        final double triangleTopY = (triangleMiddleY >= WIDTH / 20D) ? (triangleMiddleY - WIDTH / 20D) : triangleY;
        final double triangleBottomY = (HEIGHT - triangleMiddleY >= WIDTH / 20D) ? (triangleMiddleY + WIDTH / 20D) : (triangleY + triangleHeight);
        if (left) {
            // Box spans x 0 to 190 with the tip at x 200.
            borderPolygon.getPoints().setAll(new Double[]{0D, 0D, WIDTH - WIDTH / 20D, 0D, WIDTH - WIDTH / 20D, triangleTopY, WIDTH, triangleMiddleY, WIDTH - WIDTH / 20D, triangleBottomY, WIDTH - WIDTH / 20D, HEIGHT, 0D,
                HEIGHT});
        } else {
            // Mirror image: box from x 10 to 200 with the tip at x 0.
            borderPolygon.getPoints().setAll(new Double[]{WIDTH / 20D, 0D, WIDTH, 0D, WIDTH, HEIGHT, WIDTH / 20D, HEIGHT, WIDTH / 20D, triangleBottomY, 0D, triangleMiddleY, WIDTH / 20D, triangleTopY});
        }
    }

}
