/*
 * Holds one or two desktop nodes in a StackPane and, when it has two, shows them side by side or
 * stacked in a JavaFX SplitPane, forming a tree of nested splitters whose leaves are widget nodes.
 * Structural changes such as adding, splitting, removing and detaching edit the children list and
 * then rebuild the pane. The rebuild happens at once when the pane is in a scene, and otherwise on
 * the next getNode call. The divider position lives in a property bound to the live divider, so a
 * dragged position carries over into the next rebuild. Visitors, widget lookups and show/hide
 * notifications go down to every child, while removal of an emptied splitter travels up the parent
 * chain.
 */
package au.com.bravitro.trademax.client.desktop;

import au.com.bravitro.trademax.client.config.ConfigVisitor;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.StackPane;

/**
 * Manages two sub panes of a Desktop. Each pane may consist of further splitter
 * nodes or individual widget nodes.
 *
 * DesktopNodes may be arbitrarily nested.
 *
 */
public class DesktopSplitterNode extends DesktopNode {

    /**
     * Stays the same object for the node's lifetime, so a parent that already holds it sees each
     * rebuild, because doLayout only swaps its contents.
     */
    private final StackPane node = new StackPane();
    private final List<DesktopNode> children = new ArrayList<>();
    private DesktopNode.SplitDirection splitDirection;
    private final DoubleProperty dividerPosition = new SimpleDoubleProperty();

    /**
     * Starts true so the first getNode call builds the pane.
     */
    private boolean layoutRequired = true;

    public DesktopSplitterNode(DesktopNode.SplitDirection splitDirection) {
        setSplitDirection(splitDirection);
        setDividerPosition(0.5d);
    }

    public void addDesktopNode(DesktopNode desktopNode) {
        addDesktopNode(children.size(), desktopNode);
    }

    public void addDesktopNode(int location, DesktopNode desktopNode) {
        children.add(location, desktopNode);
        desktopNode.setParentNode(this);
    }

    /**
     * Only one or two children are laid out; with any other count the stack pane is left empty.
     */
    private void doLayout() {
        node.getChildren().clear();
        if (children.size() == 2) {
            SplitPane splitPane = new SplitPane();
            splitPane.getStyleClass().add("desktop-splitter");
            final Insets insets = new Insets(0, 0, 0, 0);
            splitPane.setPadding(insets);
            for (DesktopNode child : children) {
                splitPane.getItems().add(child.getNode());
            }
            // A HORIZONTAL split means a horizontal dividing line, so the SplitPane uses VERTICAL
            // orientation and stacks the two panes one above the other.
            splitPane.setOrientation(getSplitDirection() == DesktopNode.SplitDirection.HORIZONTAL ? Orientation.VERTICAL : Orientation.HORIZONTAL);

            // The stored position is pushed into the new SplitPane before binding, because binding
            // makes the property follow the divider and would otherwise drop the saved value.
            splitPane.setDividerPosition(0, getDividerPosition());
            dividerPosition.bind(splitPane.getDividers().get(0).positionProperty());
            node.getChildren().add(splitPane);
            for (DesktopNode child : children) {
                if (child instanceof DesktopWidgetNode) {
                    ((DesktopWidgetNode) child).setMaximiseVisible(true);
                }
            }
        } else if (children.size() == 1) {
            // With a single child there is no divider, so the property is released and keeps its
            // last value for a later split.
            dividerPosition.unbind();
            DesktopNode child = children.get(0);
            node.getChildren().add(child.getNode());
            if (child instanceof DesktopWidgetNode) {
                ((DesktopWidgetNode) child).setMaximiseVisible(hasMultipleWidgets());
            }
        }
    }

    @Override
    public Node getNode() {
        // Builds the layout lazily so a node built off-screen is laid out only when first
        // displayed.
        if (layoutRequired) {
            doLayout();
            layoutRequired = false;
        }
        return node;
    }

    public void splitChildNode(final DesktopWidgetNode desktopNode, final SplitDirection splitDirection) {
        // Configure the children based on the split; only one or two children are handled.
        if (children.size() == 1) {
            // With one child, the split adds a second widget beside it and reuses this splitter
            // with the new direction.
            addDesktopNodeCopy(desktopNode);
            setSplitDirection(splitDirection);
            setDividerPosition(0.5);
            setLayoutRequired();
        } else if (children.size() == 2) {
            // With two children, the target is replaced at the same index by a new nested splitter
            // holding it and a copy; for example [A, B] split on B becomes [A, S(B, B')]. indexOf
            // gives -1 for a non-child, so remove throws.
            int pos = children.indexOf(desktopNode);
            children.remove(pos);
            DesktopSplitterNode splitter = new DesktopSplitterNode(splitDirection);
            addDesktopNode(pos, splitter);
            splitter.addDesktopNode(desktopNode);
            splitter.addDesktopNodeCopy(desktopNode);
            splitter.setLayoutRequired();
            setLayoutRequired();
        }
    }

    private void addDesktopNodeCopy(DesktopWidgetNode desktopNode) {
        // The new pane gets a copy of the source widget's context but always shows the welcome
        // widget, and it is made the active node.
        WidgetContext context = desktopNode.getContext().copy();
        DesktopWidgetNode widgetNode = new DesktopWidgetNode(context);
        addDesktopNode(widgetNode);
        Widget widget = getWidgetTypeMapper().getWidget(WidgetType.WIDGET_WELCOME);
        widgetNode.setWidget(widget, true);
        getDesktop().requestActive(widgetNode);
    }

    public void removeDesktopNode(final DesktopNode desktopNode) {
        children.remove(desktopNode);
        // An emptied splitter removes itself from its parent, which may cascade upward; the root
        // instead gets a fresh welcome widget, so the desktop is never left blank.
        if (children.size() == 0) {
            if (getParentNode() != null) {
                getParentNode().removeDesktopNode(this);
            } else {
                DesktopWidgetNode myNode = new DesktopWidgetNode(getDesktop().createNewContext());
                addDesktopNode(myNode);
                Widget widget = getWidgetTypeMapper().getWidget(WidgetType.WIDGET_WELCOME);
                myNode.setWidget(widget, true);
                setLayoutRequired();
                getDesktop().requestActive(myNode);
            }
        } else {
            setLayoutRequired();
        }
    }

    public void setDividerPosition(final double position) {
        // A bound JavaFX property cannot be set, so the binding to the divider is dropped first.
        if (dividerPosition.isBound()) {
            dividerPosition.unbind();
        }
        dividerPosition.set(position);
    }

    public double getDividerPosition() {
        return dividerPosition.get();
    }

    public DesktopNode.SplitDirection getSplitDirection() {
        return splitDirection;
    }

    public void setSplitDirection(DesktopNode.SplitDirection splitDirection) {
        this.splitDirection = splitDirection;
    }

    @Override
    public void accept(final ConfigVisitor visitor) {
        // Children are visited before this splitter, giving a post-order walk of the tree.
        for (DesktopNode child : children) {
            child.accept(visitor);
        }
        visitor.visit(this);
    }

    private void setLayoutRequired() {
        layoutRequired = true;
        // Off-scene changes are left for getNode to apply.
        if (node.getScene() != null) {
            doLayout();
        }
    }

    @Override
    public boolean containsWidget(Widget widget) {
        // Searches depth-first and stops at the first subtree that reports the widget.
        for (DesktopNode desktopNode : children) {
            if (desktopNode.containsWidget(widget)) {
                return true;
            }
        }
        return false;
    }

    public ReAttachHandle detach(DesktopWidgetNode desktopNode) {
        // Bounds are measured before the swap, while the widget is still laid out in the pane.
        Bounds boundsInDesktop = getBoundsWithinNode(getDesktop(), desktopNode.getNode());

        int previousIndex = children.indexOf(desktopNode);
        if (previousIndex == -1) {
            throw new IllegalArgumentException("DesktopNode is not a child of this DesktopSplitterNode");
        }
        // A placeholder keeps the slot, so the split shape and the other child stay in place while
        // the widget is away.
        children.set(previousIndex, new DesktopWidgetPlaceholderNode(desktopNode));
        doLayout();

        return new ReAttachHandle(previousIndex, desktopNode, boundsInDesktop);
    }

    public void reAttach(ReAttachHandle handle) {
        // The handle's index must still address the placeholder's slot in this splitter.
        children.set(handle.previousIndex, handle.desktopNode);
        doLayout();
    }

    public Bounds getLayoutBoundsForRestore(ReAttachHandle handle) {
        // Measures whatever now fills the slot, which is the placeholder while the widget is
        // detached.
        DesktopNode currentNode = children.get(handle.previousIndex);
        return getBoundsWithinNode(getDesktop(), currentNode.getNode());
    }

    @Override
    public void viewWillShow() {
        for (DesktopNode child : children) {
            child.viewWillShow();
        }
    }

    @Override
    public void viewDidShow() {
        for (DesktopNode child : children) {
            child.viewDidShow();
        }
    }

    @Override
    public void viewWillHide() {
        for (DesktopNode child : children) {
            child.viewWillHide();
        }
    }

    @Override
    public void viewDidHide() {
        for (DesktopNode child : children) {
            child.viewDidHide();
        }
    }

    /**
     * Inner class whose fields are read directly by the enclosing splitter when reattaching.
     */
    public class ReAttachHandle {

        private final int previousIndex;
        private final DesktopNode desktopNode;
        private final Bounds boundsInDesktop;

        private ReAttachHandle(int previousIndex, DesktopNode desktopNode, Bounds boundsInDesktop) {

            this.previousIndex = previousIndex;
            this.desktopNode = desktopNode;
            this.boundsInDesktop = boundsInDesktop;
        }

        public Bounds getBoundsInDesktop() {
            return boundsInDesktop;
        }

    }

    private Bounds getBoundsWithinNode(Node parent, Node child) {
        Bounds childViewBounds = child.getLayoutBounds();

        // Maps the child's top-left corner through scene coordinates into the parent's space; for
        // example, a child at scene (300,120) inside a desktop at scene (100,20) yields (200,100),
        // with width and height copied unchanged.
        Point2D childInScene = child.localToScene(childViewBounds.getMinX(), childViewBounds.getMinY());
        Point2D childInDesktop = parent.sceneToLocal(childInScene);

        return new BoundingBox(childInDesktop.getX(), childInDesktop.getY(), childViewBounds.getWidth(), childViewBounds.getHeight());
    }

    /**
     * Used to handle whether a 'Maximise' button should display in the top right of this node of the Desktop.
     *
     * We need to display maximise in:
     * 1. If the desktop is a tab containing multiple widgets
     * 2. If the desktop is contained in a splitter node which contains multiple widgets
     */
    public boolean hasMultipleWidgets() {

        // Counts children, not widgets, and climbs the parent chain; a single-child splitter under
        // a two-child splitter returns true.
        if (children.size() > 1 || (getParentNode() != null && getParentNode().hasMultipleWidgets()) ) {
            return true;
        }

        return false;
    }
}
