/*
 * Runs the two-factor setup dialog around MFASetupView and hands the view the client context
 * provider and event bus at construction. startMfa shows the dialog from a parent node and has the
 * view query the current MFA type. startEnrol opens the dialog without a parent and starts
 * enrolment with the given dates. The view reports its outcome through success and cancel, and
 * onStop then runs the matching callback.
 */
package au.com.bravitro.trademax.client.widget.mfa;

import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Date;

import javafx.scene.Node;
import javafx.stage.Stage;

public class MFASetupPresenter extends AbstractDialogFXPresenter<MFASetupView>
{
	@Inject
	public MFASetupPresenter(final MFASetupView view, 
			final SceneFactory sceneFactory, 
			final Provider<ClientContext> clientContextProvider, 
			final EventBus eventBus)
	{
		super(view, sceneFactory);
		
		view.init(clientContextProvider, eventBus);
	}
	
	@Override
	protected void configureDialogStage(Stage dialogStage)
	{
		dialogStage.setResizable(false);
		dialogStage.setTitle("Configure Two-Factor Authentication");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Whichever of success or cancel was called last decides which callback runs. If neither
		// was called, the cancel callback runs, and a callback left unset is skipped.
		if (wasSuccess) {
			if (successCallback != null) {
				successCallback.run();
			}
		} else {
			if (cancelCallback != null) {
				cancelCallback.run();
			}
		}
	}

	public void setOnSuccess(final Runnable successCallback) {
		this.successCallback = successCallback;
	}
	
	public void setOnCancel(final Runnable cancelCallback) {
		this.cancelCallback = cancelCallback;
	}
	
	public void startMfa(final Node parent)
	{
		super.start(parent);
		getView().start();
	}

	public void startEnrol(final Date serverTime, final Date mfaEnrollExpiry) {
		start((Node) null);
		getView().startEnroll(serverTime, mfaEnrollExpiry);
	}
	
	protected void success() {
		wasSuccess = true;
	}
	
	protected void cancel() {
		wasSuccess = false;
	}

	protected void close() {
		dismiss();
	}
	
	private Runnable successCallback;
	private Runnable cancelCallback;
	private boolean wasSuccess = false;
}
