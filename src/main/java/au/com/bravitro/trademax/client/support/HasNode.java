package au.com.bravitro.trademax.client.support;

import javafx.scene.Node;

/**
 * Something shown through one node.
 */
public interface HasNode {

    Node getNode();
}
