package au.com.bravitro.trademax.client.support.fxmvp;

/**
 * The view half of a presenter/view pair: a node, and the presenter that drives it.
 */
public interface FXView<P> extends IsNode {

    void setPresenter(P presenter);

    P getPresenter();
}
