/*
 * JavaFX entry point that shows a transparent spinner window, then does all startup work on one
 * background thread. That thread first builds a small injector that fills this instance's fields
 * and sets up logging. It then builds the main injector from common, client, browser and plugin
 * modules, installs its security manager, and hands the primary stage to the client on the FX
 * thread. Fields must be injected before configureLogging runs, and logger stays null until that
 * step ends. Any exception prints its trace, logs it if logging is ready, and exits the platform.
 */
package au.com.bravitro.trademax.client;

import au.com.fincleartech.trademax.client.inject.JXBrowserModule;
import au.com.bravitro.trademax.client.inject.ClientModule;
import au.com.bravitro.trademax.client.inject.CommonModule;
import au.com.bravitro.trademax.client.inject.PluginModule;
import au.com.bravitro.trademax.client.inject.StartModule;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.logging.LoggingOutputStream;

import com.dionglobal.trademax.common.version.Version;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.AuthorizingSecurityManager;

public class Start extends Application {

    /**
     * Assigned only as the last step of configureLogging, so it is null before then; the failure
     * path in start checks for that.
     */
    private Logger logger;

    /**
     * These injected fields are filled by injectMembers inside start's worker, not at
     * construction, because JavaFX creates this instance itself.
     */
    @Inject
    @Named("fileHandler")
    private Handler fileHandler;

    @Inject
    @Named("fileFormatter")
    private Formatter fileFormatter;

    @Inject
    @Named("consoleHandler")
    private Handler consoleHandler;

    @Inject
    @Named("consoleFormatter")
    private Formatter consoleFormatter;

    @Inject
    @Named("tradeMaxDirectory")
    private File tradeMaxDir;

    @Inject
    private ClientSettings clientSettings;

    /**
     * launch creates a Start instance and calls start on the FX application thread.
     */
    public static void main(String[] args) throws IOException {
        Application.launch(args);
    }

    private void configureLogging() {

        // renaming old log files
        File oldLogFile = new File(tradeMaxDir, "trademax.log");
        // renameTo's boolean result is not checked, so a failed rename leaves the file where it is
        // and startup goes on.
        if (oldLogFile.exists()) oldLogFile.renameTo(new File(tradeMaxDir, "trademax.99.log"));

        // configuring logging
        Logger globalLogger = Logger.getLogger("");

        // setting global log level
        Level logLevel = Level.INFO;
        // A setting of "FINE" parses to Level.FINE, and Level.parse also takes numeric text such
        // as "800"; unknown text such as "verbose" throws, leaving INFO.
        String logLevelSetting = clientSettings.get(ClientSetting.LOG_LEVEL);
        if (logLevelSetting != null) {
            try {
                logLevel = Level.parse(logLevelSetting);
            } catch (IllegalArgumentException e) {
                // ignore since we set the level above
            }
        }
        // The root logger's level applies to every logger that does not set its own.
        globalLogger.setLevel(logLevel);

        // setting up file logging
        if (fileHandler != null) {
            // fileHandler is null-checked, so file logging is optional; consoleHandler below is
            // used without a check.
            fileHandler.setFormatter(fileFormatter);
            globalLogger.addHandler(fileHandler);
        }

        // redirecting stderr to log
        java.util.logging.Logger stderr = java.util.logging.Logger.getLogger("stderr");
        LoggingOutputStream loggingOutputStream = new LoggingOutputStream(stderr, Level.SEVERE);
        // Autoflush is on, so each println on System.err is pushed through the logging stream as a
        // SEVERE record on the "stderr" logger.
        System.setErr(new PrintStream(loggingOutputStream, true));

        // setting up console logging
        consoleHandler.setFormatter(consoleFormatter);
        globalLogger.addHandler(consoleHandler);

        // now that logging is set up we get our own logger instance to work with
        logger = java.util.logging.Logger.getLogger(Start.class.getName());
    }

    @Override
    public void start(final Stage stage) throws Exception {

        // show loading indicator
        final ProgressIndicator indicator = new ProgressIndicator(-1.0f);
        final BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(5.0, 5.0, 5.0, 5.0));
        borderPane.getStyleClass().add("mainLoading");
        borderPane.setCenter(indicator);
        StackPane stackPane = new StackPane();

        stackPane.setPadding(new Insets(20.0, 20.0, 20.0, 20.0));
        stackPane.getChildren().add(borderPane);
        stackPane.getStyleClass().add("transparent-background");
        Scene scene = new Scene(stackPane);
        scene.getStylesheets().add("Start.css");
        // A null fill together with the TRANSPARENT stage style leaves only the padded pane
        // visible.
        scene.setFill(null);
        final Stage quick = new Stage();
        quick.initStyle(StageStyle.TRANSPARENT);
        quick.initOwner(stage.getOwner());
        quick.setScene(scene);
        quick.show();

        // The slow work runs off the FX thread so the spinner keeps animating while the injectors
        // are built.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {

                    // inject the start dependencies and configure logging off the UI thread
                    Injector startModuleInjector = Guice.createInjector(new CommonModule(), new StartModule());
                    // This first injector is used only to fill this object's fields.
                    startModuleInjector.injectMembers(Start.this);
                    configureLogging();

                    logger.info(String.format("=== TradeMAX %s (compat: %s) ===", Version.getVersion(), Version.getCompatibleVersion()));

                    // add our modules
                    List<Module> modules = new ArrayList<Module>();
                    modules.add(new CommonModule());
                    modules.add(new ClientModule());
                    modules.add(new au.com.fincleartech.trademax.client.inject.JXBrowserModule());

                    // Each PluginModule implementation found by ServiceLoader is added after the
                    // core modules; a binding conflict fails in createInjector and reaches the
                    // catch below.
                    ServiceLoader<PluginModule> pluginModules = ServiceLoader.load(PluginModule.class);
                    for (PluginModule pluginModule : pluginModules) {
                        logger.info("Registering plugin module " + pluginModule);
                        modules.add(pluginModule);
                    }
                    final Injector injector = Guice.createInjector(modules);
                    logger.info("Created injector");

                    AuthorizingSecurityManager securityManager = injector.getInstance(AuthorizingSecurityManager.class);

                    logger.info("Installing securityManager = " + securityManager);
                    // The security manager is installed before the client instance is fetched, so
                    // SecurityUtils is ready when the client is built.
                    SecurityUtils.setSecurityManager(securityManager);

                    final TradeMaxClient client = injector.getInstance(TradeMaxClient.class);
                    logger.info("Starting client = " + client);
                    // Scene changes must happen on the FX thread: first hide the spinner, then
                    // hand the primary stage to the client.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            quick.hide();
                            client.go(stage);
                        }
                    });

                } catch (Exception e) {
                    // Guarded because System.err may already be redirected into the logging
                    // stream.
                    try {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        // ignore
                    }

                    // The cause is printed again on its own.
                    if (e.getCause() != null) e.getCause().printStackTrace();
                    // logger is only set once logging has been configured
                    if (logger != null) logger.log(Level.SEVERE, "Start failed", e);
                    // Ends the FX application, which also closes the spinner window.
                    Platform.exit();

                }
            }
        };

        // shutdown right after execute lets the single queued task finish and the thread end
        // without taking more work.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(runnable);
        executorService.shutdown();
    }
}
