/*
 * Top-level Guice module for the client. configure installs the feature modules, generates the
 * assisted-inject factories, eagerly starts the ticker connectors, SoundManager and
 * ChartIQAppLoader, and wires a JMX type listener and a telemetry interceptor. The @Provides
 * methods add shared infrastructure: one EventBus, a cached thread pool, a single-thread
 * scheduler, an executor onto the JavaFX thread, the default CSS list and a platform-chosen
 * ExcelServer. If an installed module binds a key already bound elsewhere here, injector creation
 * fails with a duplicate binding error.
 */
package au.com.bravitro.trademax.client.inject;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.CurrentTheme;
import au.com.bravitro.trademax.client.actions.ActionFactory;
import au.com.bravitro.trademax.client.gbst.GbstModule;
import au.com.bravitro.trademax.client.inject.factories.CompanyDetailsWidgetFactory;
import au.com.bravitro.trademax.client.inject.factories.MarketInfoHelperFactory;
import au.com.bravitro.trademax.client.inject.factories.WidgetFactory;
import au.com.bravitro.trademax.client.inject.factories.WindowFactory;
import au.com.bravitro.trademax.client.inject.jmx.JMXTypeListener;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.menus.MenuItemFactory;
import au.com.bravitro.trademax.client.menus.MenuItemsFactory;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.sound.SoundManager;
import au.com.bravitro.trademax.client.summit.SummitModule;
import au.com.bravitro.trademax.client.support.scene.SceneCustomizer;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.telemetry.AnnotationMatcher;
import au.com.bravitro.trademax.client.telemetry.AnnotationTelemetryInterceptor;
import au.com.bravitro.trademax.client.telemetry.OpenTelemetryTelemetry;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.telemetry.Telemetry;
import au.com.bravitro.trademax.client.ticker.connectors.AnnounceConnector;
import au.com.bravitro.trademax.client.ticker.connectors.DowJonesConnector;
import au.com.bravitro.trademax.client.ticker.connectors.IndicesConnector;
import au.com.bravitro.trademax.client.ticker.connectors.TwitterConnector;
import au.com.bravitro.trademax.client.ticker.connectors.WatchListConnector;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerModule;
import au.com.bravitro.trademax.client.widget.conditional.ConditionalOrdersPresenterFactory;
import au.com.bravitro.trademax.client.widget.dde.ExcelServer;
import au.com.bravitro.trademax.client.widget.dde.ExcelServerEnhanced;
import au.com.bravitro.trademax.client.widget.dde.ExcelServerSimple;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadHelperFactory;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;
import au.com.bravitro.trademax.client.widget.pims.PimsModule;
import au.com.bravitro.trademax.client.widget.risk.RiskModule;
import au.com.bravitro.trademax.client.widget.status.StatusWidgetFactory;
import au.com.bravitro.trademax.client.widget.widgetexplorer.WidgetMenuItemsFactory;

import com.dionglobal.trademax.chartiq.loader.ChartIQAppLoader;
import com.dionglobal.trademax.common.threads.CustomThreadFactory;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Named;
import com.sun.javafx.PlatformUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;

import org.aopalliance.intercept.MethodInterceptor;

public class ClientModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new FactoryModuleBuilder().build(SceneFactory.class));
        // asEagerSingleton builds these when the injector is created, in any stage, not on first
        // use. Their constructors therefore run at startup, and an exception in one aborts
        // injector creation.
        bind(TwitterConnector.class).asEagerSingleton();
        bind(IndicesConnector.class).asEagerSingleton();
        bind(AnnounceConnector.class).asEagerSingleton();
        bind(WatchListConnector.class).asEagerSingleton();
        bind(DowJonesConnector.class).asEagerSingleton();
        bind(SoundManager.class).asEagerSingleton();
        bind(ChartIQAppLoader.class).asEagerSingleton();
        // Installed modules merge into one binding set, so install order does not affect
        // resolution. For example, ChartingModule's Provider<ChartingContext> is satisfied by
        // ContextsModule, which is installed after it.
        install(new SecurityModule());
        install(new ChartingModule());
        install(new NetworkingModule());
        install(new ContextsModule());
        install(new ValidationModule());
        install(new SummitModule());
        install(new GbstModule());
        install(new RiskModule());
        install(new BrokerModule());
        install(new PimsModule());
        install(new FXTableModule());
        // Each build call generates an implementation of the factory interface. Its methods
        // combine caller-supplied assisted arguments with injected dependencies.
        install(new FactoryModuleBuilder().build(WidgetFactory.class));
        install(new FactoryModuleBuilder().build(CompanyDetailsWidgetFactory.class));
        install(new FactoryModuleBuilder().build(PresenterFactory.class));
        install(new FactoryModuleBuilder().build(OrderPadPresenterFactory.class));
        install(new FactoryModuleBuilder().build(ConditionalOrdersPresenterFactory.class));
        install(new FactoryModuleBuilder().build(WindowFactory.class));
        install(new FactoryModuleBuilder().build(ActionFactory.class));
        install(new FactoryModuleBuilder().build(MenuItemFactory.class));
        install(new FactoryModuleBuilder().build(MenuItemsFactory.class));
        install(new FactoryModuleBuilder().build(OrderPadHelperFactory.class));
        install(new FactoryModuleBuilder().build(MarketInfoHelperFactory.class));
        install(new FactoryModuleBuilder().build(WidgetMenuItemsFactory.class));
        install(new FactoryModuleBuilder().build(StatusWidgetFactory.class));
        // The listener is registered with Matchers.any(), so it is offered every type Guice
        // encounters, including types bound by the installed modules.
        bindListener(Matchers.any(), new JMXTypeListener());
        bind(SceneCustomizer.class).to(CurrentTheme.class);
        bind(Telemetry.class).to(OpenTelemetryTelemetry.class);
        // The interceptor is created with new, so requestInjection is needed for Guice to inject
        // its members during injector creation; without it, its dependencies stay unset.
        AnnotationTelemetryInterceptor annotationTelemetryInterceptor = new AnnotationTelemetryInterceptor();
        requestInjection(annotationTelemetryInterceptor);
        // Applies to methods matched by an AnnotationMatcher for Span on any class. Guice
        // intercepts only instances it constructs itself, so objects made with new or bound as
        // instances are not intercepted.
        bindInterceptor(Matchers.any(), new AnnotationMatcher(Span.class),
                new MethodInterceptor[]{annotationTelemetryInterceptor});
    }

    /**
     * Unscoped, so each injection gets a new fixed-size list from Arrays.asList. The entries are
     * bare file names.
     */
    @Provides
    @Named("defaultCssFiles")
    public List<String> standardCssFiles() {
        return Arrays.asList("Client.css", "icons.css",
                "OperatorWorking.css", "SuggestBox.css",
                "Watchlist.css", "Ticker.css");
    }

    /**
     * Singleton so that every injection point shares one bus. If it were unscoped, subscribers
     * registered on one instance would never see events posted to another.
     */
    @Provides @Singleton
    public EventBus eventBus() {
        return new EventBus();
    }

    /**
     * Cached pool: idle threads are reused, new threads are created without limit when all are
     * busy, and threads idle for sixty seconds are ended.
     */
    @Provides @Singleton
    public ExecutorService executorService() {
        return Executors.newCachedThreadPool(new CustomThreadFactory("ClientThreadPool"));
    }

    /**
     * One thread runs every scheduled task in turn, so a long-running task delays all the others.
     */
    @Provides @Singleton
    public ScheduledExecutorService scheduledExecutorService() {
        return Executors.newSingleThreadScheduledExecutor(new CustomThreadFactory("SharedScheduledExecutor"));
    }

    /**
     * The method reference makes execute hand each Runnable to Platform.runLater, so the task runs
     * later on the JavaFX application thread. It holds no state, so every injected instance
     * behaves the same.
     */
    @Provides public Executor platformExecutor() {
        return Platform::runLater;
    }

    @Provides @Singleton
    public ExcelServer excelServer(
            AppContext appContext,
            Provider<ClientContext> clientContextProvider,
            InstrumentPriceDataSubscriptionManager priceDataSubscriptionManager
    )
    {
        // Guice resolves all three parameters before this body runs, so they must be bindable on
        // every platform, even though ExcelServerSimple uses none of them. Singleton scope means
        // the platform choice is made once.
        if (PlatformUtil.isWindows()) {
            return new ExcelServerEnhanced(appContext, clientContextProvider, priceDataSubscriptionManager);
        } else {
            return new ExcelServerSimple();
        }
    }


}
