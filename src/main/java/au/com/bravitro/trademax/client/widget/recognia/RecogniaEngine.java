package au.com.bravitro.trademax.client.widget.recognia;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Single shared engine that logs the WebView into the site once, then loads the requested page.
 * Its login state is shared by every caller.
 */
public class RecogniaEngine {
	public static final String login = "https://example.recognia.com/ausnz/serve.shtml?page=login";



	/**
	 * Auto Login to Recognia site
	 */
	enum State {
		NOT_LOGGED_IN, LOGGING_IN, LOGGED_IN;
	}

	public interface OnLoadCallback {
		public void onLoaded();
	}

	public interface OnLoadingCallback {
		public void onLoading();
	}

	/**
	 * Moves forward, from NOT_LOGGED_IN to LOGGING_IN to LOGGED_IN. A login page or the page after
	 * it that fails or is cancelled sets it back to NOT_LOGGED_IN, so the next load logs in afresh.
	 */
	private State state = State.NOT_LOGGED_IN;
	/**
	 * The loads asked for while the login runs, each run once the login has loaded its page. Null
	 * when no login is running.
	 */
	private List<Runnable> waitingForLogin;
	private static RecogniaEngine instance;

	public static RecogniaEngine getInstance() {
		if (instance == null)
			instance = new RecogniaEngine();
		return instance;
	}

	private RecogniaEngine() {

	}

	/**
	 * onLoadingCallback is called only on the already-logged-in path. Either callback may be null.
	 */
	public void load(final WebView webView, final StackPane view,
			final String url, final OnLoadCallback onLoadCallback,
			final OnLoadingCallback onLoadingCallback) {

		if (state == State.NOT_LOGGED_IN) {
			// Show information box
			final StackPane infoWindow = new StackPane();
			infoWindow.getStyleClass().add("infoWindow");
			infoWindow.setPrefSize(250, 50);
			infoWindow.setMaxSize(250, 50);
			final Label label = new Label("Auto-Login In Progress...");
			label.setTextFill(Color.WHITE);
			infoWindow.getChildren().add(label);

			// Hidden so the login pages never show. It becomes visible once the target url succeeds,
			// or once the login fails.
			webView.setVisible(false);
			view.getChildren().add(infoWindow);

			// Need to login first
			state = State.LOGGING_IN;

			// A second load() during the login waits in this list, as loading its url now would
			// cancel the login pages.
			waitingForLogin = new ArrayList<>();
			webView.getEngine().getLoadWorker().stateProperty()
					.addListener(new ChangeListener<Worker.State>() {
						@Override
						public void changed(
								ObservableValue<? extends Worker.State> observableValue,
								Worker.State oldState, Worker.State newState) {
							final WebEngine engine = webView.getEngine();

							// Only SUCCEEDED advances the flow. A failed or cancelled load ends the
							// login.
							if (newState == Worker.State.SUCCEEDED) {
								// Login Callback
								switch (state) {
								case LOGGING_IN:
									engine.executeScript("document.logIn.uid.value='USERNAME'");
									engine.executeScript("document.logIn.pwd.value='PASSWORD'");
									engine.executeScript("document.logIn.lang.value='en'");
									engine.executeScript("document.logIn.submit()");

									// Set before the submitted form's response arrives, so the
									// next SUCCEEDED is that response page.
									state = State.LOGGED_IN;

									break;
								case LOGGED_IN:
									// Detach first so this listener does not react to the url load
									// started below.
									engine.getLoadWorker().stateProperty().removeListener(this);
									// After Login finish, load the given URL.
									engine.getLoadWorker().stateProperty()
											.addListener(new ChangeListener<Worker.State>() {
												@Override
												public void changed(
														ObservableValue<? extends Worker.State> observableValue,
														Worker.State oldState,
														Worker.State newState) {
													if (newState == Worker.State.SUCCEEDED) {
														view.getChildren()
																.remove(infoWindow);
														engine.getLoadWorker()
																.stateProperty()
																.removeListener(
																		this);
														webView.setVisible(true);
														if (onLoadCallback != null)
															onLoadCallback
																	.onLoaded();
														final List<Runnable> waiting = waitingForLogin;
														waitingForLogin = null;
														waiting.forEach(Runnable::run);
													} else if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
														engine.getLoadWorker().stateProperty().removeListener(this);
														loginFailed(webView, view, infoWindow);
													}
												}
											});

									// Started after the inner listener is attached, so its
									// SUCCEEDED is observed.
									engine.load(url);
									break;
								default:
									break;
								}

							} else if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
								engine.getLoadWorker().stateProperty().removeListener(this);
								loginFailed(webView, view, infoWindow);
							}
						}
					});

			// The listener above must be attached before this load begins.
			webView.getEngine().load(login);

		} else if (waitingForLogin != null) {
			waitingForLogin.add(() -> load(webView, view, url, onLoadCallback, onLoadingCallback));
		} else {
			// Already Login, load it.
			webView.getEngine().getLoadWorker().stateProperty()
					.addListener(new ChangeListener<Worker.State>() {
						@Override
						public void changed(
								ObservableValue<? extends Worker.State> observableValue,
								Worker.State oldState, Worker.State newState) {
							// The view is hidden on every load start until SUCCEEDED. The listener
							// detaches only on SUCCEEDED.
							switch (newState) {
							case RUNNING:
								webView.setVisible(false);

								if (onLoadingCallback != null)
									onLoadingCallback.onLoading();

								break;
							case SUCCEEDED:
								webView.getEngine().getLoadWorker().stateProperty()
										.removeListener(this);
								webView.setVisible(true);

								if (onLoadCallback != null)
									onLoadCallback.onLoaded();
								break;
							default:
								break;
							}
						}
					});

			webView.getEngine().load(url);
		}
	}

	/**
	 * Ends a login whose page failed or was cancelled: the info box goes and the view shows again.
	 * The loads that waited for it run, each from the start.
	 */
	private void loginFailed(final WebView webView, final StackPane view, final StackPane infoWindow) {
		view.getChildren().remove(infoWindow);
		webView.setVisible(true);
		state = State.NOT_LOGGED_IN;
		final List<Runnable> waiting = waitingForLogin;
		waitingForLogin = null;
		waiting.forEach(Runnable::run);
	}

}
