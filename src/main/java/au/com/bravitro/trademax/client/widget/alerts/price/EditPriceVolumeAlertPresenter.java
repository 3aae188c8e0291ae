/*
 * Drives a dialog that creates or edits a price/volume alert. The chained setup calls edit() and
 * callback() store state that viewDidShow and doSave read later, so they must run before the
 * dialog is shown. When the dialog is shown, the view receives either the stored alert or a new
 * active one. doSave then reads the alert back from the view and sends it to a fresh
 * AlertManagementContext as an update or an add. When that succeeds, the dialog closes and the
 * optional callback runs.
 */
package au.com.bravitro.trademax.client.widget.alerts.price;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.service.AlertManagementContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class EditPriceVolumeAlertPresenter extends AbstractDialogFXPresenter<EditPriceVolumeAlertView> {
    private final Provider<AlertManagementContext> contextProvider;
    private AlertProxy alert;
    private Callback callback;

    public interface Callback {
        void done();
    }

    @Inject
    public EditPriceVolumeAlertPresenter(EditPriceVolumeAlertView view, SceneFactory sceneFactory, Provider<AlertManagementContext> contextProvider) {
        super(view, sceneFactory);
        this.contextProvider = contextProvider;
    }

    public void doSave() {
        AlertProxy alert = getView().getAlert();
        // The id decides the request. A non-null id sends updateAlert, and a null id, as on an
        // alert made in viewDidShow, sends addAlert.
        if (alert.idProperty().getValue() != null) {
            contextProvider.get().updateAlert(alert).fire(new AbstractReceiver<Void>() {
                @Override
                public void onSuccess(Void response) {
                    // Only onSuccess is overridden here. The dialog closes and the callback runs
                    // only once the request reports success.
                    dismiss();
                    if (callback != null) {
                        callback.done();
                    }
                }
            });
        }
        else {
            contextProvider.get().addAlert(alert).fire(new AbstractReceiver<Void>() {
                @Override
                public void onSuccess(Void response) {
                    dismiss();
                    if(callback != null) {
                        callback.done();
                    }
                }
            });
        }
    }

    public void doCancel() {
        dismiss();
    }

    public EditPriceVolumeAlertPresenter edit(AlertProxy alert) {
        // Passing null, or never calling this, makes viewDidShow build a new alert instead.
        this.alert = alert;
        return this;
    }

    public EditPriceVolumeAlertPresenter callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    protected void viewDidShow() {
        if (alert != null) {
            getView().setAlert(alert);
        } else {
            // New alerts start with active set to true because the form has no control for it.
            AlertProxy newAlert = EntityProxy.createProxy(AlertProxy.class);
            newAlert.activeProperty().setValue(true);
            getView().setAlert(newAlert);
        }
    }
}
