package au.com.bravitro.trademax.client.support.fxmvp;

/**
 * A presenter that is started into a display and stopped when its display goes away.
 */
public interface FXPresenter {

    void start(ViewDisplay viewDisplay);

    void onStop();
}
