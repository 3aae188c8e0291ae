package au.com.bravitro.trademax.client.support.fxmvp;

/**
 * Where a started presenter puts its view.
 */
public interface ViewDisplay {

    void display(FXView<?> view);
}
