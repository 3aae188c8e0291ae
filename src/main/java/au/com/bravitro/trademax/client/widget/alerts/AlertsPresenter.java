/*
 * Runs the market alerts dialog around one observable list of alerts that the view's table
 * displays. The list is loaded from the server when the view shows, and requests go through an
 * AlertManagementContext taken from the provider. Create and edit open a child dialog whose
 * callback reloads the list, activate and deactivate reload on success, and delete drops the row
 * locally. Each server call is asynchronous, and the list changes only inside the AbstractReceiver
 * success handlers.
 */
package au.com.bravitro.trademax.client.widget.alerts;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertTypeProxy;
import au.com.bravitro.trademax.client.service.AlertManagementContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.alerts.price.EditPriceVolumeAlertPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.Stage;

public class AlertsPresenter extends AbstractDialogFXPresenter<AlertsView> {

	private final Provider<AlertManagementContext> contextProvider;
	/**
	 * Single backing list shared with the view's table; it is refilled in place rather than
	 * reassigned, so the table, given it once in viewDidShow, sees every update.
	 */
	private final ObservableList<AlertProxy> alerts = FXCollections.observableArrayList();
	private final Provider<EditPriceVolumeAlertPresenter> editPriceVolumeAlertPresenterProvider;
	private final Provider<CompanyNewsAlertPresenter> companyNewsAlertPresenterProvider;

	@Inject
	public AlertsPresenter(AlertsView view, SceneFactory sceneFactory, Provider<AlertManagementContext> contextProvider,
			Provider<EditPriceVolumeAlertPresenter> editPriceVolumeAlertPresenterProvider, Provider<CompanyNewsAlertPresenter> companyNewsAlertPresenterProvider) {
		super(view, sceneFactory);
		this.contextProvider = contextProvider;
		this.editPriceVolumeAlertPresenterProvider = editPriceVolumeAlertPresenterProvider;
		this.companyNewsAlertPresenterProvider = companyNewsAlertPresenterProvider;
	}

	@Override
	protected void configureDialogStage(Stage stage) {
		stage.setTitle("Market Alerts");
	}

	@Override
	protected void viewDidShow() {
		// The list is handed over before the request is fired, so the table shows it empty at
		// first and fills when the response arrives.
		getView().setAlerts(alerts);
		refreshFromServer();
	}

	private void refreshFromServer() {
		contextProvider.get().getAlerts().fire(new AbstractReceiver<List<AlertProxy>>() {

			@Override
			public void onSuccess(List<AlertProxy> response) {
				// The selected id is read before the list is replaced and restored afterwards by
				// matching id rather than by object. For example, if alert 7 was selected and the
				// response still contains id 7, that row is selected again; otherwise
				// selectAlertById selects nothing.
				Integer previousSelectionId = getView().getSelectedAlertId();
				alerts.clear();
				alerts.setAll(response);
				getView().selectAlertById(previousSelectionId);
			}
		});
	}

	public void newPriceVolumeAlert() {
		editPriceVolumeAlertPresenterProvider.get().callback(new EditPriceVolumeAlertPresenter.Callback() {

			@Override
			public void done() {
				refreshFromServer();
			}
		}).start(getView().asNode());
	}

	public void newCompanyNewsAlert() {
		companyNewsAlertPresenterProvider.get().callback(new CompanyNewsAlertPresenter.Callback() {

			@Override
			public void done() {
				refreshFromServer();
			}
		}).start(getView().asNode());
	}

	public void editAlert(AlertProxy selectedItem) {
		// Picks the child dialog by alert type; a type other than PRICE_VOLUME or COMPANY_NEWS
		// opens nothing.
		AlertTypeProxy alertType = selectedItem.alertTypeProperty().getValue();

		if (alertType == AlertTypeProxy.PRICE_VOLUME) {
			editPriceVolumeAlertPresenterProvider.get().edit(selectedItem).callback(new EditPriceVolumeAlertPresenter.Callback() {

				@Override
				public void done() {
					refreshFromServer();
				}
			}).start(getView().asNode());
		} else if (alertType == AlertTypeProxy.COMPANY_NEWS) {
			companyNewsAlertPresenterProvider.get().edit(selectedItem).callback(new CompanyNewsAlertPresenter.Callback() {

				@Override
				public void done() {
					refreshFromServer();
				}
			}).start(getView().asNode());
		}
	}

	public void deleteAlert(AlertProxy selectedItem) {
		contextProvider.get().removeAlert(selectedItem.idProperty().getValue()).fire(new AbstractReceiver<Void>() {

			@Override
			public void onSuccess(Void response) {
				// Only the local row is dropped, with no reload; remove matches selectedItem by
				// equals, so it changes nothing if no equal item is still in the list.
				alerts.remove(selectedItem);
			}
		});
	}

	public void activateAlert(AlertProxy selectedItem) {
		contextProvider.get().activateAlert(selectedItem.idProperty().getValue()).fire(new AbstractReceiver<Void>() {
			@Override
			public void onSuccess(Void response) {
				refreshFromServer();
			}
		});
	}

	public void deactivateAlert(AlertProxy selectedItem) {
		contextProvider.get().deactivateAlert(selectedItem.idProperty().getValue()).fire(new AbstractReceiver<Void>() {
			@Override
			public void onSuccess(Void response) {
				refreshFromServer();
			}
		});
	}

	public void done() {
		dismiss();
	}
}
