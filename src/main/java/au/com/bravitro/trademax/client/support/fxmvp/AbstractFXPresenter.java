package au.com.bravitro.trademax.client.support.fxmvp;

/**
 * Base of the presenters that get their view once, at construction, and show it on each start.
 */
public abstract class AbstractFXPresenter<V extends FXView> implements FXPresenter {

    protected final V view;

    @SuppressWarnings("unchecked")
    protected AbstractFXPresenter(V view) {
        this.view = view;
        view.setPresenter(this);
    }

    public V getView() {
        return view;
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        viewDisplay.display(view);
    }

    @Override
    public void onStop() {
    }
}
