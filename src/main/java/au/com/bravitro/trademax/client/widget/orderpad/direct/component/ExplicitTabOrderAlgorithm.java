package au.com.bravitro.trademax.client.widget.orderpad.direct.component;

import com.sun.javafx.scene.NodeHelper;
import com.sun.javafx.scene.traversal.Algorithm;
import com.sun.javafx.scene.traversal.Direction;
import com.sun.javafx.scene.traversal.TraversalContext;

import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;

/**
 * Traversal algorithm that follows the order of a list.
 */
public class ExplicitTabOrderAlgorithm implements Algorithm {

  /**
   * Fixed-size list over the constructor array; indexOf returns -1 for a node not in it.
   */
  private final List<Node> traversalOrder;

  /**
   * Creates the order of the nodes supplied in the constructor parameter. The Nodes do not have to
   * be children of some parent, the tab order will be the order of nodes.
   * 
   * @param nodes The order of nodes to traverse
   */
  public ExplicitTabOrderAlgorithm(Node... nodes) {
    traversalOrder = Arrays.asList(nodes);
  }

  @Override
  public Node select(final Node owner, final Direction dir,
      final TraversalContext context) {
    // An owner missing from the list gives -1, so previous starts at the last node and next at the
    // first.
    switch (dir) {
    case UP:
    case LEFT:
    case PREVIOUS:
      return selectPrevious(traversalOrder.indexOf(owner));
    case DOWN:
    case RIGHT:
    case NEXT:
    case NEXT_IN_LINE:
      return selectNext(traversalOrder.indexOf(owner));
    default:
      return selectFirst(context);
    }
  }

  @Override
  public Node selectFirst(final TraversalContext context) {
    // Passing the last index makes selectNext wrap to index 0.
    return selectNext(traversalOrder.size() - 1);
  }

  @Override
  public Node selectLast(final TraversalContext context) {
    // Passing 0 makes selectPrevious wrap to the last index.
    return selectPrevious(0);
  }

  /**
   * Walks backwards with wrap-around and tries the current node last. For example, size 5 and
   * current 2 check 1, 0, 4, 3, 2. Returns null when no node can take focus.
   */
  private Node selectPrevious(final int current) {
    // Select previous position [current-1, 0)
    int next = (current > 0 && current < traversalOrder.size()) ? current - 1 : traversalOrder
        .size() - 1;
    for (int i = next; i >= 0; i--) {
      Node node = traversalOrder.get(i);
      if (canAcceptFocus(node)) {
        return node;
      }
    }
    // Select last position (size-1, current)
    for (int i = traversalOrder.size() - 1; i > next; i--) {
      Node node = traversalOrder.get(i);
      if (canAcceptFocus(node)) {
        return node;
      }
    }
    return null;
  }

  /**
   * Walks forwards with wrap-around and tries the current node last. For example, size 5 and
   * current 2 check 3, 4, 0, 1, 2. An empty list returns null.
   */
  private Node selectNext(final int current) {
    // Select next position [current+1, last]
    int next = (current >= 0 && current < traversalOrder.size() - 1) ? current + 1 : 0;
    for (int i = next; i < traversalOrder.size(); i++) {
      Node node = traversalOrder.get(i);
      if (canAcceptFocus(node)) {
        return node;
      }
    }
    // Wrap around to [0, current]
    for (int i = 0; i < next; i++) {
      Node node = traversalOrder.get(i);
      if (canAcceptFocus(node)) {
        return node;
      }
    }
    return null;
  }

  /*
   * A node can take focus when it is traversable, visible, enabled and attached to a parent.
   */
  private static final boolean canAcceptFocus(final Node node) {
    return (node != null && node.isFocusTraversable()
        && NodeHelper.isTreeVisible(node) && !node.isDisabled() && node.getParent() != null);
  }

}
