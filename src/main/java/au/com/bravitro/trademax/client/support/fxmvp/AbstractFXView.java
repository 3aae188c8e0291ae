package au.com.bravitro.trademax.client.support.fxmvp;

import javafx.scene.Node;

/**
 * Base of the views: holds the presenter and the root node given to {@link #initWidget(Node)}.
 */
public abstract class AbstractFXView<P> implements FXView<P> {

    protected P presenter;
    private Node node;

    protected void initWidget(Node node) {
        this.node = node;
    }

    @Override
    public Node asNode() {
        return node;
    }

    @Override
    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    @Override
    public P getPresenter() {
        return presenter;
    }
}
