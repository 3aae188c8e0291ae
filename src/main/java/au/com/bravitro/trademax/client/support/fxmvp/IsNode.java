package au.com.bravitro.trademax.client.support.fxmvp;

import javafx.scene.Node;

/**
 * Anything that can be placed in a scene graph as one node.
 */
public interface IsNode {

    Node asNode();
}
