/*
 * Drives the desktop client from launch to exit: go prepares the stage and starts a login chain of
 * optional password change, optional MFA enrolment and terms acceptance, after which startRecovery
 * shows a progress box and starts the data services. Event bus callbacks track market recovery,
 * wait for both watch list kinds to load, open windows from the saved user configuration and
 * handle window new, close, save, revert and exit requests, with at most two windows opened on
 * request. One single-thread scheduler runs keep-alive pings, memory logging, MFA-cancel logout
 * and a nightly auto-shutdown check, and every exit path ends in shutdown, which stops the JVM.
 */
package au.com.bravitro.trademax.client;

import au.com.bravitro.trademax.client.aop.time.TimeProvider;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.conditional.ConditionalOrdersData;
import au.com.bravitro.trademax.client.config.ConfigElement;
import au.com.bravitro.trademax.client.config.ConfigManager;
import au.com.bravitro.trademax.client.config.ConfigVisitor;
import au.com.bravitro.trademax.client.config.data.AppConfig;
import au.com.bravitro.trademax.client.config.data.WindowConfig;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.ConnectManager;
import au.com.bravitro.trademax.client.events.MarketRecoveryEvent;
import au.com.bravitro.trademax.client.events.SystemReadyEvent;
import au.com.bravitro.trademax.client.events.WatchListsLoadedEvent;
import au.com.bravitro.trademax.client.events.WindowCloseRequestEvent;
import au.com.bravitro.trademax.client.events.WindowExitRequestEvent;
import au.com.bravitro.trademax.client.events.WindowNewRequestEvent;
import au.com.bravitro.trademax.client.events.WindowRevertToSavedRequestEvent;
import au.com.bravitro.trademax.client.events.WindowSaveRequestEvent;
import au.com.bravitro.trademax.client.inject.factories.WindowFactory;
import au.com.bravitro.trademax.client.marketdata.ASXOrdersData;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.PlatformSupport;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.changepassword.ChangePasswordPresenter;
import au.com.bravitro.trademax.client.widget.charts.layouts.ChartLayoutManager;
import au.com.bravitro.trademax.client.widget.dde.ExcelServer;
import au.com.bravitro.trademax.client.widget.login.LoginPresenter;
import au.com.bravitro.trademax.client.widget.messages.UserMessages;
import au.com.bravitro.trademax.client.widget.mfa.MFASetupPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadCache;
import au.com.bravitro.trademax.client.widget.termsAndConditions.TermsAndConditionsPresenter;
import au.com.bravitro.trademax.client.widget.tr.watchlist.TRWatchListManager;
import au.com.bravitro.trademax.client.widget.tr.watchlist.TRWatchListsLoadedEvent;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListManager;

import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.common.threads.CustomThreadFactory;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.sun.javafx.PlatformUtil;
import com.sun.management.OperatingSystemMXBean;
import com.teamdev.jxbrowser.engine.Engine;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.concurrent.SubjectAwareExecutor;
import org.apache.shiro.subject.Subject;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

@Singleton
public class TradeMaxClient implements ConfigElement {

	/**
	 * Checked by onWindowNewRequestEvent before creating a window; after each change to windows,
	 * newWindowsAvailable is set to whether the count is below it, e.g. one open window gives true
	 * and two give false.
	 */
	private static final int MAX_WINDOWS = 2;
	
	private final AppContext appContext;
	
	private final ConnectManager connectManager;
	private final MarketData marketData;
	private final ASXOrdersData asxOrdersData;
	private final OrdersData ordersData;
	
	private final ConditionalOrdersData conditionalOrdersData;

	private final UserMessages userMessages;
	private final WatchListManager watchListManager;
	private final TRWatchListManager trWatchListManager;
	private final Logger logger;
	private final EventBus eventBus;
	/**
	 * Injected worker pool; it hosts the blocking lowMemReporter loop and is shut down in
	 * shutdown.
	 */
	private final ExecutorService sharedExecutorService;
	private final Provider<LoginPresenter> loginPresenterProvider;
	private final Provider<ChangePasswordPresenter> changePasswordPresenterProvider;
	private final Provider<MFASetupPresenter> mfaSetupPresenterProvider;
	private final Provider<ExcelServer> excelServerProvider;
	private final Provider<TermsAndConditionsPresenter> termsAndConditionsPresenterProvider;
	private final ClientSettings clientSettings;
	private final SceneFactory sceneFactory;
	private final WindowFactory windowFactory;
	/**
	 * Open windows in creation order; initFromConfig and newWindow add to it, and close and revert
	 * requests remove from it.
	 */
	private final List<TradeMaxWindow> windows = new ArrayList<>();
	private final ConfigManager configManager;
	private final OrderPadCache orderPadCache;
	/**
	 * Exposed through newWindowsAvailableProperty so listeners can follow whether another window
	 * may be opened.
	 */
	private final SimpleBooleanProperty newWindowsAvailable = new SimpleBooleanProperty(true);
	/**
	 * Private scheduler with one thread from CustomThreadFactory; keep-alive, memory logging, the
	 * auto-shutdown check and the MFA-cancel logout all run on it one task at a time, so a slow
	 * task delays the rest.
	 */
	private final ScheduledExecutorService executorService = 
					Executors.newSingleThreadScheduledExecutor(
					new CustomThreadFactory("AutoShutdownThread", true));
	private final ClientHandler clientHandler;
	private final ChartLayoutManager chartLayoutManager;
	private final Engine engine;
	private final PlatformSupport platformSupport;

	/**
	 * Null until startRecovery creates it, so onMarketRecoveryEvent needs startRecovery to have
	 * run first.
	 */
	private ProgressBar progressBar;
	/**
	 * Stage handed to go; it first shows the loading box and is then passed to every
	 * TradeMaxWindow init, staying hidden rather than closed.
	 */
	private Stage stage;
	/**
	 * Guards startAutoShutdownMonitor so a repeated RECOVERY_COMPLETE schedules only one check.
	 */
	private boolean autoShutdownRunning = false;
	/**
	 * Set by the two watch list loaded events and never reset; notifySystemReady waits for both.
	 */
	private boolean watchListsLoaded = false;
	private boolean trWatchListsLoaded = false;

	/**
	 * Only stores the injected collaborators; nothing starts until go is called.
	 */
	@Inject
	public TradeMaxClient(final OrdersData ordersData,
						  final UserMessages userMessages,
						  final Logger logger,
						  final WatchListManager watchListManager,
						  final AppContext appContext,
						  final ConnectManager connectManager,
						  final MarketData marketData,
						  final ASXOrdersData asxOrdersData,
						  final ConditionalOrdersData conditionalOrdersData,
						  final EventBus eventBus,
						  final ExecutorService executorService,
						  final Provider<LoginPresenter> loginPresenterProvider,
						  final Provider<ChangePasswordPresenter> changePasswordPresenterProvider,
						  final Provider<MFASetupPresenter> mfaSetupPresenterProvider,
						  final Provider<ExcelServer> excelServerProvider,
						  final ClientSettings clientSettings,
						  final SceneFactory sceneFactory,
						  final WindowFactory windowFactory,
						  final ConfigManager configManager,
						  final OrderPadCache orderPadCache,
						  final ClientHandler clientHandler,
						  final ChartLayoutManager chartLayoutManager,
						  final TRWatchListManager trWatchListManager,
						  final Provider<TermsAndConditionsPresenter> termsAndConditionsPresenterProvider,
						  final Engine engine,
						  final PlatformSupport platformSupport) {
		this.ordersData = ordersData;
		this.userMessages = userMessages;
		this.watchListManager = watchListManager;
		this.appContext = appContext;
		this.connectManager = connectManager;
		this.marketData = marketData;
		this.asxOrdersData = asxOrdersData;
		this.conditionalOrdersData = conditionalOrdersData;
		this.eventBus = eventBus;
		this.logger = logger;
		this.sharedExecutorService = executorService;
		this.loginPresenterProvider = loginPresenterProvider;
		this.changePasswordPresenterProvider = changePasswordPresenterProvider;
		this.mfaSetupPresenterProvider = mfaSetupPresenterProvider;
		this.excelServerProvider = excelServerProvider;
		this.clientSettings = clientSettings;
		this.sceneFactory = sceneFactory;
		this.windowFactory = windowFactory;
		this.configManager=configManager;
		this.orderPadCache = orderPadCache;
		this.clientHandler = clientHandler;
		this.chartLayoutManager = chartLayoutManager;
		this.trWatchListManager = trWatchListManager;
		this.termsAndConditionsPresenterProvider = termsAndConditionsPresenterProvider;
		this.engine = engine;
		this.platformSupport=platformSupport;
	}

	/**
	 * Must run on the JavaFX thread with a stage not yet shown, because initStyle is only allowed
	 * before a stage is first shown. Fonts load before any scene so styles can use them by family
	 * name, and event bus registration precedes startLogin so any event posted from the login
	 * chain onward reaches this object's handlers.
	 */
	public void go(final Stage stage) {
		this.stage = stage;
		this.stage.initStyle(StageStyle.TRANSPARENT);
		
		//load fontawesome
		Font.loadFont(getClass().getResourceAsStream("/fonts/fontawesome-webfont.ttf"), 12);

		//load icons
		stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/16px.png")));
		stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/32px.png")));
		stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/48px.png")));
		stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/64px.png")));
		stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/128px.png")));
		stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/512px.png")));

		// Load the font family
		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/Amazon-Ember-Medium.ttf"), 12);
		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/Amazon-Ember-MediumItalic.ttf"), 12);

		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/AmazonEmber_Bd.ttf"), 12);
		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/AmazonEmber_BdIt.ttf"), 12);

		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/AmazonEmber_He.ttf"), 12);
		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/AmazonEmber_HeIt.ttf"), 12);

		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/AmazonEmber_Lt.ttf"), 12);
		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/AmazonEmber_LtIt.ttf"), 12);

		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/AmazonEmber_Rg.ttf"), 12);
		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/AmazonEmber_RgIt.ttf"), 12);

		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/AmazonEmber_Th.ttf"), 12);
		Font.loadFont(getClass().getResourceAsStream("/fonts/Ember/AmazonEmber_ThIt.ttf"), 12);

		installUncaughtExceptionHandler();
		
		eventBus.register(this);
		
		startLogin();
		
		// lowMemReporter blocks in a loop for the life of the process, so it holds one thread of
		// the shared pool indefinitely.
		sharedExecutorService.submit(lowMemReporter);

		startMemoryUsageLogging();
	}
	
	/* 
	 * Load the application using the following process
	 * 
	 * 1. Show login dialog window
	 * 
	 * 2. If OK was pressed
	 *       If password change required
	 *           show password change dialog window
	 *       start MFA enrolment if required, otherwise show the terms and conditions
	 *    If Cancel was pressed
	 *       Exit application
	 */
	final void startLogin() {
		// Fetched on each call; startLogin runs again after an MFA cancel, so this can happen more
		// than once.
		final LoginPresenter loginPresenter = loginPresenterProvider.get();

		// show the login panel
		loginPresenter.start((success) -> {
			if (success) {
				// Installed only after a successful login and kept for the rest of the session:
				// each open window gets its own session-expired message, and before any window
				// exists the message is shown with no parent. Any Exit click ends the whole
				// process.
				clientHandler.setDisconnectHandler(() -> {
					if (windows.size() > 0) {
						windows.forEach(window -> {
							showDisconnectedAndShutdown(window);
						});
					} else {
						showDisconnectedAndShutdown(null);
					}
				});

				// need to do a password change before we open the app
				if (appContext.isPasswordChangeRequired()) {
					final ChangePasswordPresenter changePasswordPresenter = changePasswordPresenterProvider.get();

					changePasswordPresenter.setDisplayMessage("You are required to change your password.");
					// With cancel disabled, success is the normal way out of a forced change; the
					// cancel handler below still maps a cancel to shutdown.
					changePasswordPresenter.disableCancelButton();

					// change password was successful, see if we need todo mfa
					changePasswordPresenter.setOnSuccess(() -> {
						// The MFA check is made again after the password change, so enrolment
						// still comes before the terms.
						if (appContext.isMfaEnrolmentRequired()) {
							startMFASetup();
						} else {
							showTerms();
						}
					});

					changePasswordPresenter.setOnCancel(() -> {
						shutdown();
					});

					// show the dialog 
					changePasswordPresenter.start();
				} else if (appContext.isMfaEnrolmentRequired()) {
					startMFASetup();
				} else {
					showTerms();					
				}
			} else {
				shutdown();
			}
			
			return null;
		});
	}
	
	/**
	 * Builds a fresh node per call, since a JavaFX node can only have one parent and
	 * showDisconnectedAndShutdown calls this once per window. The email link is split across three
	 * controls in an HBox so the address sits inline in the sentence, and clicking it opens a
	 * mailto URL through platformSupport.
	 */
	private Node buildSessionDisconnectedNode() {
		// Explanation with a link to the support desk
		final Label startLabel= new Label("If you encounter any issues, please email our support desk (");
		startLabel.setPadding(Insets.EMPTY);

		final Hyperlink emailLink = new Hyperlink("support@brokerage.example");
		emailLink.setOnAction(e -> {
			String mailto = "mailto:support@brokerage.example";

			platformSupport.openUrl(mailto);
				});
		emailLink.setPadding(Insets.EMPTY);
				
		final Label closingLabel= new Label(").");
		closingLabel.setPadding(Insets.EMPTY);
		
		final HBox messageBox = new HBox();
		messageBox.getChildren().addAll(startLabel, emailLink, closingLabel);
		messageBox.setAlignment(Pos.CENTER_LEFT);

		final VBox node = new VBox();
		node.getChildren().add(new Label("Your existing session has been disconnected or the session has expired,"
				 						+ " please try to login again."));
		node.getChildren().add(messageBox);
		node.setAlignment(Pos.CENTER_LEFT);
		// Insets are top, right, bottom, left.
		node.setPadding(new Insets(25, 20, 15, 20));
		
		return node;
	}

	/**
	 * Memory usage is logged first so the state at disconnect is recorded before the dialog leads
	 * to exit; the only button is Exit, which calls shutdown, so the session cannot go on from
	 * here.
	 */
	private void showDisconnectedAndShutdown(final Node parent) {
		logMemoryUsage();
		final MessageBox messageBox = new MessageBox();
		
		messageBox.showMessage(parent, 
								"Session Expired", 
								null, 
								buildSessionDisconnectedNode(), 
								false, 
								new MessageBox.ButtonDescriptor[] { 
									MessageBox.ButtonDescriptor.newBuilder("Exit")
									.defaultButton()
									.eventHandler((event) -> shutdown())
									.build()});
	}

	/**
	 * Success continues to the terms dialog. Cancel signs the Shiro subject out on the private
	 * scheduler and then returns to the JavaFX thread to restart login, because startLogin builds
	 * UI.
	 */
	private void startMFASetup() {
		MFASetupPresenter presenter = mfaSetupPresenterProvider.get();
		presenter.setOnSuccess(() -> showTerms());
		
		presenter.setOnCancel(() -> {
			//user has canceled the mfa, log them out and show login screen
			final SubjectAwareExecutor executor = new SubjectAwareExecutor(executorService);
			executor.execute(() -> {
				Subject currentUser=SecurityUtils.getSubject();
				currentUser.logout();

				//run on JFX thread
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						startLogin();						
					}
				});
			});
		});
		presenter.startEnrol(TimeProvider.now(), appContext.getMfaEnrolmentExpiry());
	}

	/**
	 * Last gate of the login chain: accepting starts data recovery and declining ends the process.
	 */
	public void showTerms() {
		final TermsAndConditionsPresenter termsAndConditionsPresenter = 
				termsAndConditionsPresenterProvider.get();

		// show the dialog 
		termsAndConditionsPresenter.start((accepted) -> {
			if (accepted) {
				startRecovery();
			} else {
				shutdown();
			}
			
			return null;
		});
	}

	/**
	 * Replaces the stage's scene with a progress box and starts the data services; completion is
	 * not returned but reported later through MarketRecoveryEvent and the watch list events. The
	 * bar starts at zero and only onMarketRecoveryEvent advances it.
	 */
	public void startRecovery() {
		progressBar = new ProgressBar(0);
		progressBar.setPrefHeight(20);
		progressBar.setPrefWidth(150);
		
		final StackPane progressContainer = new StackPane();
		progressContainer.setPadding(new Insets(30, 50, 20, 50 ));
		progressContainer.getChildren().add(progressBar);
		
		final StackPane labelContainer = new StackPane();
		labelContainer.setPadding(new Insets(0, 0, 20, 0 ));
		Label label = new Label("Initializing...");
		
		labelContainer.getChildren().add(label);
		
		BorderPane mainPane = new BorderPane(progressContainer);
		mainPane.setBottom(labelContainer);
		mainPane.setPrefWidth(300);
		
		mainPane.getStyleClass().add("mainLoading");

		// wrap the main pane in a padded, transparent stack pane
		StackPane stackPane = new StackPane();
		// Padding leaves a transparent margin around the styled loading box.
		stackPane.setPadding(new Insets(30, 30, 30, 30));
		stackPane.getChildren().add(mainPane);
		stackPane.getStyleClass().add("transparent-background");
		
		//show the loading box
		Scene scene = sceneFactory.getScene(stackPane);
		
		scene.getStylesheets().add("Start.css");
		// A null fill keeps the scene background transparent, which only shows through because go
		// set StageStyle.TRANSPARENT.
		scene.setFill(null);
		
		stage.setScene(scene);
		stage.show();
		
		// The stage is already showing when these start; market data recovery then drives the rest
		// of startup through onMarketRecoveryEvent.
		marketData.init();
		asxOrdersData.init();
		ordersData.init();
		conditionalOrdersData.init();
		userMessages.init();
		startDDEServer();
		startKeepAlive();
	}
	
	private void startKeepAlive() {
		// Runs every 10 seconds starting 10 seconds in, with the delay counted from the end of
		// each run; the task only hands the send to the JavaFX thread, so the scheduler is not
		// held by it.
		executorService.scheduleWithFixedDelay(() -> {
			Platform.runLater(this::sendKeepAliveRequest);
		}, 10, 10, TimeUnit.SECONDS);
	}
	
	/**
	 * Does nothing while disconnected, so missed pings are not queued. The reply callback only
	 * logs a PING_RESPONSE; other reply types are ignored and no timeout is tracked here.
	 */
	public void sendKeepAliveRequest() {
		if (clientHandler.isConnected()) {
			logger.log(Level.FINEST, "Sending ping");
			TCMessage.Builder pingMessage = clientHandler.prepareMessage(TCMessage.MessageType.PING_REQUEST);

			clientHandler.sendRequest(pingMessage.build(), 
					(TCMessage message) -> {
					if (message.getMessageType() == TCMessage.MessageType.PING_RESPONSE) {
						logger.log(Level.FINEST, "Received ping response");
					}
			});
		}
	}
	
	private void startDDEServer() {
		// Only the exact value yes enables the server; a missing setting falls back to no, and any
		// other text, including a different case, leaves it off. A start failure is logged and
		// startup carries on without DDE.
		if (clientSettings.get(ClientSetting.DDE_ENABLED, "no").equals("yes")) {
			logger.info("Starting DDE Server");
			try {
				excelServerProvider.get().start();
			} catch (Exception e) {
				logger.log(Level.WARNING, "Failed to start DDE Server", e);
			}
		} else {
			logger.info("DDE Server not enabled");
		}

	}
	
	@Subscribe
	public void onMarketRecoveryEvent(final MarketRecoveryEvent event) {
		// Progress is the state's ordinal over the state count, e.g. ordinal 3 of 6 states gives
		// 0.5.
		progressBar.setProgress((double)event.getState().ordinal()/(double)event.totalStateCount());
		
		if (event.getState()==MarketData.InitState.RECOVERY_COMPLETE) {
			// After recovery completes, the caches and managers that need market data start; the
			// two watch list managers later report back through the loaded events, which lead to
			// notifySystemReady.
			orderPadCache.init(appContext.getUserOrganisationId());
			watchListManager.init();
			trWatchListManager.init();
			chartLayoutManager.init();
			
			startAutoShutdownMonitor();
		}
	}
	
	@Subscribe
	public void onWatchListLoadedEvent(final WatchListsLoadedEvent event) {
		watchListsLoaded = true;
		// Either event may arrive first; whichever comes second triggers notifySystemReady.
		if (trWatchListsLoaded) {
			notifySystemReady();
		}
	}
	
	@Subscribe
	public void onTRWatchListsLoadedEvent(final TRWatchListsLoadedEvent event) {
		trWatchListsLoaded = true;
		if (watchListsLoaded) {
			notifySystemReady();
		}
	}

	/**
	 * Hides the loading stage, then opens the user's windows from the loaded configuration. A load
	 * or window init failure is logged and SystemReadyEvent is still posted, possibly with no
	 * window open.
	 */
	private void notifySystemReady() {
		stage.hide();

		try {
			initFromConfig(configManager.loadUserConfigWithDefaultFallback());
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to load the configuration", ex);
		}
		
		eventBus.post(new SystemReadyEvent());
	}
	
	@Subscribe
	public void onWindowCloseRequestEvent(final WindowCloseRequestEvent event) {
		final TradeMaxWindow window = event.getWindow();
		
		window.destroy();
		windows.remove(window);
		
		// Recomputed after removal, e.g. going from two windows to one turns it back to true.
		newWindowsAvailable.setValue(windows.size() < MAX_WINDOWS);
	}
	
	@Subscribe
	public void onWindowNewRequestEvent(final WindowNewRequestEvent event) {
		// Requests at the cap are dropped silently; the event's window is the one that asked and
		// only sets the new window's position.
		if (windows.size() < MAX_WINDOWS) {
			newWindow(event.getWindow());
		}
	}
	
	@Subscribe
	public void onWindowSaveRequestEvent(final WindowSaveRequestEvent event) {
		// This object is saved as the ConfigElement; accept shows the order in which its windows
		// and itself are visited.
		configManager.saveUserConfig(this);
	}

	@Subscribe
	public void onWindowRevertToSavedRequestEvent(final WindowRevertToSavedRequestEvent event) {
		// do all the close stuff
		for (final TradeMaxWindow window:windows) {
			window.destroy();
		}
		// Clearing after destroying leaves windows empty, so initFromConfig, which only appends,
		// rebuilds the list from the saved config alone. Unlike notifySystemReady, a load failure
		// is not caught here.
		windows.clear();

		initFromConfig(configManager.loadUserConfig());
	}

	@Subscribe
	public void onWindowExitRequestEvent(final WindowExitRequestEvent event) {
		normalShutdown();
	}
	
	/**
	 * Saves the current layout as the default configuration before exiting; paths that call
	 * shutdown directly save nothing.
	 */
	private void normalShutdown() {
		saveDefaultWindowConfig();
		shutdown();
	}
	
	private void saveDefaultWindowConfig() {
		configManager.saveDefaultConfig(this);
	}

	private void initFromConfig(AppConfig appConfig) {
		// Only the first configured window is primary. Windows are appended to the existing list,
		// which is why the revert path clears it first; a config with no windows opens nothing.
		boolean primaryWindow = true;

		//for each window in the config create a new TradeMaxWindow and init it
		for (WindowConfig windowConfig : appConfig.getWindows()) {
			//use the factory to create a new instance of the trademax window
			final TradeMaxWindow tradeMaxWindow = windowFactory.getTradeMaxWindow();
			
			tradeMaxWindow.init(windowConfig, primaryWindow, stage);
			tradeMaxWindow.show();
			
			windows.add(tradeMaxWindow);

			primaryWindow = false;
		}
		
		// Set once after the whole config is applied, e.g. a saved config with two windows leaves
		// new windows unavailable.
		newWindowsAvailable.setValue(windows.size() < MAX_WINDOWS);
	}
	
	private void newWindow(final TradeMaxWindow window) {
		// Both flags are true only when no window is open, yet the new window is always
		// initialised as non-primary.
		final TradeMaxWindow tradeMaxWindow = windowFactory.getTradeMaxWindow();
		
		//create a default windowconfig
		final WindowConfig defaultWindowConfig = 
										configManager.getDefaultWindowConfig(windows.size() == 0, 
																				  windows.size() == 0);

		//the position = the one that had the request position plus 20 from topleftcorner
		if (window != null) {
			// Offsets 20 units right and down from the requesting window, e.g. a window at (100,
			// 50) gives (120, 70); with no requester the default origin stays.
			defaultWindowConfig.setOriginX(window.getStage().getX() + 20);
			defaultWindowConfig.setOriginY(window.getStage().getY() + 20);
		}

		//init the window
		tradeMaxWindow.init(defaultWindowConfig, false, stage);
		tradeMaxWindow.show();
	
		windows.add(tradeMaxWindow);
		
		newWindowsAvailable.setValue(windows.size() < MAX_WINDOWS);
	}

	/**
	 * Tears down in order: browser engine, JavaFX toolkit, worker pool, the connection except on
	 * macOS, then System.exit(0), so a call does not return normally. Pool shutdown does not
	 * interrupt running tasks, so the lowMemReporter loop ends with the exit itself.
	 */
	private void shutdown() {
		logger.info("TCshutdown");

		// Close the browser engine
		engine.close();

		//stop any thing running in JFX
		Platform.exit();

		//shutdown worker pool
		sharedExecutorService.shutdown();
		
		// the connection is only shut down when not running on a Mac
		if(!PlatformUtil.isMac()) {
			connectManager.shutdown();
		}

		//JVM exit
		System.exit(0);
	}
	
	private void installUncaughtExceptionHandler() {
		// Replaces the JVM-wide default handler, so an uncaught exception on any thread without
		// its own handler is logged at SEVERE; the thread still ends.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			logger.log(Level.SEVERE, "Uncaught Exception", e);
		});
	}

	/**
	 * Visits every open window before this object, so a visitor sees window content first and the
	 * client last.
	 */
	@Override
	public void accept(final ConfigVisitor visitor) {
		for (final TradeMaxWindow window:windows) {
			window.accept(visitor);
		}
		visitor.visit(this);
	}
	
	public SimpleBooleanProperty newWindowsAvailableProperty() {
		return newWindowsAvailable;
	}
	
	/**
	 * Fires every five minutes at a fixed rate, first after five; the flag stops a second
	 * RECOVERY_COMPLETE from adding another task.
	 */
	private void startAutoShutdownMonitor() {
		if (!autoShutdownRunning) {
			autoShutdownRunning = true;
			
			executorService.scheduleAtFixedRate(new ShutdownRunnable(), 5, 5, TimeUnit.MINUTES);
		}
	}
	
	/**
	 * Exits the client late each night by server-adjusted time. Because the trigger window is as
	 * long as the five-minute period, one tick normally falls inside it, e.g. ticks at 22:58 and
	 * 23:03 fire only at 23:03.
	 */
	class ShutdownRunnable implements Runnable {
		/**
		 * Static join point for the GregorianCalendar construction in run; set once in the static
		 * initialiser before any instance exists.
		 */
		private static JoinPoint.StaticPart ajc$tjp_0;

		static {
			ajc$preClinit();
		}

		private ShutdownRunnable() {
		}

		@Override
		public void run() {
			// The closure state holds the runnable at index 0 and the join point at index 1, the
			// slots AjcClosure1.run reads back.
			final JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, null);
			final TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
			final Object[] closureState = new Object[] { this, joinPoint };

			// the calendar construction is routed through the time provider aspect to get server time
			final Calendar serverTimeOffsetGregorian = (GregorianCalendar) aspect.serverTimeOffsetGregorian(
					new TradeMaxClient$ShutdownRunnable$AjcClosure1(closureState).linkClosureAndJoinPoint(4096));
			
			// Matches only hour 23 with minute below 5, e.g. 23:04 shuts down but 22:59 and 23:05
			// do not; normalShutdown runs on the JavaFX thread, so the layout is saved before
			// exit.
			if ((serverTimeOffsetGregorian.get(Calendar.HOUR_OF_DAY) == 23) 
					&& (serverTimeOffsetGregorian.get(Calendar.MINUTE) < 5)) {
				Platform.runLater(() -> normalShutdown());
			}
		}

		/**
		 * Plain body the advice reaches when it proceeds through the closure; it returns the
		 * current local time with no server offset.
		 */
		static final GregorianCalendar init$_aroundBody0(final ShutdownRunnable runnable, final JoinPoint joinPoint) {
			return new GregorianCalendar();
		}

		/**
		 * Creates the static join point for the constructor call in run from fixed descriptors
		 * passed to the AspectJ Factory.
		 */
		private static void ajc$preClinit() {
			final Factory factory = new Factory("TradeMaxClient.java", ShutdownRunnable.class);
			ajc$tjp_0 = factory.makeSJP("constructor-call",
					factory.makeConstructorSig("1", "java.util.GregorianCalendar", "", "", ""), 668);
		}
	}
	
	
	/**
	 * The JVM puts gcHook on this queue once its referent has been cleared.
	 */
	private final ReferenceQueue<Object> gcHookQueue = new ReferenceQueue<>();
	/**
	 * Soft reference to an object nothing else holds, so its clearing signals that the collector
	 * found memory short; lowMemReporter replaces it after each clearing.
	 */
	private SoftReference<Object> gcHook = new SoftReference<>(new Object(), gcHookQueue);

	/**
	 * remove blocks until the hook is enqueued, then one line is logged and a fresh hook is
	 * installed on the same queue so the next clearing is caught too. An interrupt restores the
	 * flag, which ends the loop at the next check.
	 */
	private final Runnable lowMemReporter = new Runnable() {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					// Wait for gcHook to get cleared
					gcHookQueue.remove();
					// Issue the warning message
					logger.info("Low memory detected");
					// Reinstall the gcHook
					gcHook = new SoftReference<>(new Object(), gcHookQueue);
				} catch (InterruptedException e) {
					// Interrupted while waiting on gcHookQueue.
					Thread.currentThread().interrupt();
				}
			}
		}
	};

	/**
	 * System and runtime details are logged once, queued one after the other on the single
	 * scheduler thread; memory usage then repeats every five minutes starting one minute in.
	 */
	private void startMemoryUsageLogging() {
		//log once
		executorService.submit(this::logSystemDetails);
		executorService.submit(this::logRuntimeDetails);
		
		//every 5 mins
		executorService.scheduleAtFixedRate(this::logMemoryUsage, 1, 5, TimeUnit.MINUTES);		
	}
	
	/**
	 * The cast needs the JVM to supply the extended com.sun OperatingSystemMXBean.
	 */
	private void logSystemDetails() {
		final OperatingSystemMXBean operatingSystemMXBean =
				(OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		
		final String name = operatingSystemMXBean.getName();
		final String arch = operatingSystemMXBean.getArch();
		final String version = operatingSystemMXBean.getVersion();
		final int availableProcessors = operatingSystemMXBean.getAvailableProcessors();
		

		logger.info(new StringBuilder()
				.append("System: name=").append(name)
				.append(", version=").append(version)
				.append(", arch=").append(arch)
				.append(", availableProcessors=").append(availableProcessors)
				.toString());
	}
	
	private void logRuntimeDetails() {
		final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		
		final String vmName = runtimeMXBean.getVmName();
		final String vmVersion = runtimeMXBean.getVmVersion();
		final String vmVendor = runtimeMXBean.getVmVendor();

		logger.info(new StringBuilder()
				.append("Runtime: vmName=").append(vmName)
				.append(", vmVersion=").append(vmVersion)
				.append(", vmVendor=").append(vmVendor)
				.toString());
	}
	
	private void logMemoryUsage() {
		// Used memory is taken within the committed heap, e.g. total 512MB and free 128MB give
		// 384MB used; max is the ceiling the heap may grow to.
		final long free = Runtime.getRuntime().freeMemory();
		final long total = Runtime.getRuntime().totalMemory();
		final long max = Runtime.getRuntime().maxMemory();
		final long used = total - free;

		logger.info(new StringBuilder()
				.append("JVM Memory: ")
				.append(prettySize(used)).append(" of ")
				.append(prettySize(total)).append(" (max ")
				.append(prettySize(max)).append(")")
				.toString());				

		// One line per memory pool, with init, used, committed and max for both current and peak
		// usage.
		for (final MemoryPoolMXBean memoryPool : ManagementFactory.getMemoryPoolMXBeans()) {
			final StringBuilder memoryInfo = new StringBuilder();
			memoryInfo.append(memoryPool.getName());
			memoryInfo.append(" (").append(memoryPool.getType()).append(")");
			memoryInfo.append(" Usage:").append(printMemoryUsage(memoryPool.getUsage()));
			memoryInfo.append(" Peak Usage:").append(printMemoryUsage(memoryPool.getPeakUsage()));
			logger.info(new StringBuilder()
					.append("Memory Pool: ")
					.append(memoryInfo)
					.toString());				
		}
		
		final OperatingSystemMXBean operatingSystemMXBean =
				(OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();

		final long totalPhysicalMemory = operatingSystemMXBean.getTotalPhysicalMemorySize();
		final long freePhysicalMemory = operatingSystemMXBean.getFreePhysicalMemorySize();
		final long committedVirtualMemorySize = operatingSystemMXBean.getCommittedVirtualMemorySize();
		final long totalSwapSpaceSize = operatingSystemMXBean.getTotalSwapSpaceSize();
		final long freeSwapSpaceSize = operatingSystemMXBean.getFreeSwapSpaceSize();
		// The CPU loads are fractions from 0 to 1 and the load average is negative where the
		// platform has none; all three print through the two-decimal format.
		final double systemCpuLoad = operatingSystemMXBean.getSystemCpuLoad();
		final double processCpuLoad = operatingSystemMXBean.getProcessCpuLoad();
		final double systemLoadAverage = operatingSystemMXBean.getSystemLoadAverage();

		logger.info(new StringBuilder()
				.append("Physical Memory: ")
				.append("total=").append(prettySize(totalPhysicalMemory))
				.append(", free=").append(prettySize(freePhysicalMemory))
				.append(", committed=").append(prettySize(committedVirtualMemorySize))
				.append(", totalSwap=").append(prettySize(totalSwapSpaceSize))
				.append(", freeSwap=").append(prettySize(freeSwapSpaceSize))
				.toString());
		
		final DecimalFormat decimalFormat = grouped2dpFormat.get();
		logger.info(new StringBuilder()
				.append("CPU: ")
				.append("sysLoad=").append(decimalFormat.format(systemCpuLoad))
				.append(", procLoad=").append(decimalFormat.format(processCpuLoad))
				.append(", sysLoadAvg=").append(decimalFormat.format(systemLoadAverage))
				.toString());				

		final List<GarbageCollectorMXBean> garbageCollectorMXBeans = 
											ManagementFactory.getGarbageCollectorMXBeans();
		// Collection time comes in milliseconds and is turned into nanoseconds so prettyNanos
		// picks the unit, e.g. 1,500 ms prints as 1.5s.
		for (GarbageCollectorMXBean gc : garbageCollectorMXBeans) {
			logger.info(new StringBuilder()
					.append("GC: ")
					.append("name=").append(gc.getName())
					.append(", count=").append(gc.getCollectionCount())
					.append(", time=").append(prettyNanos(TimeUnit.MILLISECONDS.toNanos(gc.getCollectionTime())))
					.toString());								
		}
	}
	
	/**
	 * I, U, C and M are init, used, committed and max; MemoryUsage reports -1 for an undefined
	 * init or max, which prints as -1B.
	 */
	private static StringBuilder printMemoryUsage(final MemoryUsage usage) {
		return new StringBuilder()
		.append('{')
		.append("I=").append(prettySize(usage.getInit()))
		.append(" U=").append(prettySize(usage.getUsed()))
		.append(" C=").append(prettySize(usage.getCommitted()))
		.append(" M=").append(prettySize(usage.getMax()))
		.append('}');
	}

	// Print a size (Bytes) with a suffix and two decimals.
	private static String prettySize(double number) {
		// Divides by 1024 while the value is at least 1024, up to TB, e.g. 1536 gives 1.5KB and
		// 3,221,225,472 gives 3GB; negatives stay in bytes.
		String suffix = "B";
		if (number >= 1024) {
			suffix = "KB";
			number = number / 1024;
			if (number >= 1024) {
				suffix = "MB";
				number = number / 1024;
				if (number >= 1024) {
					suffix = "GB";
					number = number / 1024;
					if (number >= 1024) {
						suffix = "TB";
						number = number / 1024;
					}
				}
			}
		}
		return new StringBuilder(
				
				grouped2dpFormat.get().format(number)).append(suffix)
				.toString();
	}
	
	// Print in the largest sub-multiple
	public static String prettyNanos(double number) {
		// Steps by 1000 up to seconds, then by 60 to minutes and hours, e.g. 90,000,000,000 ns
		// gives 1.5m; hours are the last unit.
		String suffix = "ns";
		if (number >= 1000) {
			suffix = "us";
			number = number / 1000;
			if (number >= 1000) {
				suffix = "ms";
				number = number / 1000;
				if (number >= 1000) {
					suffix = "s";
					number = number / 1000;
					if (number >= 60) {
						suffix = "m";
						number = number / 60;
						if (number >= 60) {
							suffix = "h";
							number = number / 60;
						}
					}
				}
			}
		}
		return new StringBuilder(grouped2dpFormat.get().format(number)).append(suffix).toString();
	}

	/**
	 * DecimalFormat is not thread-safe and these helpers may run on more than one thread, so each
	 * thread keeps its own instance. The pattern groups thousands and keeps at most two decimals,
	 * dropping trailing zeros, e.g. 1234.5 prints as 1,234.5.
	 */
	private static final ThreadLocal<DecimalFormat> grouped2dpFormat =
			new ThreadLocal<DecimalFormat>() {
				@Override
				protected DecimalFormat initialValue() {
					return new DecimalFormat("#,##0.##");
				}
			};
	
}
