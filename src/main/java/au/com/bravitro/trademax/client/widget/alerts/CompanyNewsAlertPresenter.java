/*
 * Drives the add/edit dialog for company news alerts. The caller chains edit when changing an
 * existing alert, then callback, before start. viewDidShow gives the view either that alert or a
 * new active one, and doSave sends the view's alert to the server, closing the dialog and then
 * notifying the callback on success.
 */
package au.com.bravitro.trademax.client.widget.alerts;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.service.AlertManagementContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class CompanyNewsAlertPresenter extends AbstractDialogFXPresenter<CompanyNewsAlertView> {

	public interface Callback {
		void done();
	}

	private final Provider<AlertManagementContext> contextProvider;
	private AlertProxy alert;
	private Callback callback;

	@Inject
	public CompanyNewsAlertPresenter(CompanyNewsAlertView view, SceneFactory sceneFactory, Provider<AlertManagementContext> contextProvider) {
		super(view, sceneFactory);
		this.contextProvider = contextProvider;
	}

	@Override
	public void onStop() {
		// The view's suggest box is destroyed before the base class stops, so the view must not be
		// used to save after this.
		getView().destroy();
		super.onStop();
	}

	public void doSave() {
		AlertProxy alert = getView().getAlert();
		// A null id marks an alert not yet stored, such as the one created in viewDidShow, so it
		// is added; any other id is updated.
		if (alert.idProperty().getValue() == null) {
			contextProvider.get().addAlert(alert).fire(new AbstractReceiver<Void>() {

				@Override
				public void onSuccess(Void response) {
					dismiss();
					if (callback != null) {
						callback.done();
					}
				}
			});

		} else {
			contextProvider.get().updateAlert(alert).fire(new AbstractReceiver<Void>() {

				@Override
				public void onSuccess(Void response) {
					dismiss();
					if (callback != null) {
						callback.done();
					}
				}
			});
		}

	}

	public void doCancel() {
		dismiss();
	}

	public CompanyNewsAlertPresenter edit(AlertProxy alert) {
		this.alert = alert;
		return this;
	}

	public CompanyNewsAlertPresenter callback(Callback callback) {
		this.callback = callback;
		return this;
	}

	@Override
	protected void viewDidShow() {
		if (alert == null) {
			AlertProxy alert = EntityProxy.createProxy(AlertProxy.class);
			alert.activeProperty().setValue(true);
			getView().setAlert(alert);

		} else {
			getView().setAlert(alert);
		}
	}
}
