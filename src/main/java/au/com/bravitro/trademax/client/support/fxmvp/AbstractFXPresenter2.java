package au.com.bravitro.trademax.client.support.fxmvp;

/**
 * Base of the presenters that take a new view on each start ({@link #setView(FXView)}).
 */
public abstract class AbstractFXPresenter2<V extends FXView> implements FXPresenter {

    protected V view;

    @SuppressWarnings("unchecked")
    protected void setView(V view) {
        this.view = view;
        if (view != null) {
            view.setPresenter(this);
        }
    }

    public V getView() {
        return view;
    }

    @Override
    public void onStop() {
    }
}
