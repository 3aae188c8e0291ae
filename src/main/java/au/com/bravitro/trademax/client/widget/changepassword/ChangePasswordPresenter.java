/*
 * Runs the change-password dialog. The constructor hands the validator factory and the client
 * context provider to the view, and the view reports back through success or cancel. Each of those
 * records the outcome and then dismisses the dialog. onStop runs the callback that matches the
 * recorded outcome, so callers should register setOnSuccess and setOnCancel before the dialog
 * closes.
 */
package au.com.bravitro.trademax.client.widget.changepassword;

import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.stage.Stage;

import javax.validation.ValidatorFactory;

public class ChangePasswordPresenter extends AbstractDialogFXPresenter<ChangePasswordView> {

	/**
	 * Stays false unless success is called, so an onStop with no earlier success call runs the
	 * cancel callback.
	 */
	private boolean wasSuccess = false;
	private Runnable onSuccess;
	private Runnable onCancel;

	@Inject
	public ChangePasswordPresenter(ChangePasswordView view, SceneFactory sceneFactory,
			ValidatorFactory validatorFactory,
			Provider<ClientContext> clientContextProvider) {
		super(view, sceneFactory);
		view.init(validatorFactory, clientContextProvider);
	}

	public void start() {
		// Delegates to the inherited start with a null argument.
		start(null);
	}

	@Override
	protected void configureDialogStage(Stage stage) {
		stage.setResizable(false);
		stage.setTitle("Change Password");
	}

	public void setDisplayMessage(String message) {
		this.getView().setDisplayMessage(message);
	}

	public void setOnSuccess(Runnable runnable) {
		this.onSuccess = runnable;
	}

	public void setOnCancel(Runnable runnable) {
		this.onCancel = runnable;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (wasSuccess) {
			if (onSuccess != null) {
				onSuccess.run();
			}
		} else {
			if (onCancel != null) {
				onCancel.run();
			}
		}
	}

	public void success() {
		this.wasSuccess  = true;
		this.dismiss();
	}

	public void cancel() {
		this.wasSuccess  = false;
		this.dismiss();
	}

	public void disableCancelButton() {
		this.getView().getCancelButton().setDisable(true);
	}
}
