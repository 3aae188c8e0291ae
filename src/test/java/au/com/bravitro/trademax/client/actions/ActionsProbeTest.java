package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.connect.ConnectManager;
import au.com.bravitro.trademax.client.inject.ClientModule;
import au.com.bravitro.trademax.client.inject.CommonModule;
import au.com.bravitro.trademax.client.security.ClientSecurityToken;
import au.com.bravitro.trademax.stubserver.StubServer;
import au.com.fincleartech.trademax.client.inject.JXBrowserModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.AuthorizingSecurityManager;
import org.junit.jupiter.api.Test;

class ActionsProbeTest {
    @Test
    void probe() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(started::countDown);
        started.await();
        Platform.setImplicitExit(false);
        StubServer server = new StubServer(Path.of("stubs/au/com/bravitro/trademax/stubserver/server-data.json"));
        int port = server.start(0);
        Injector injector = Guice.createInjector(new CommonModule(), new ClientModule(), new JXBrowserModule());
        SecurityUtils.setSecurityManager(injector.getInstance(AuthorizingSecurityManager.class));
        injector.getInstance(ConnectManager.class).connect("localhost", port, false, false).sync();
        SecurityUtils.getSubject().login(new ClientSecurityToken("demo", "demo1234", null));
        System.out.println("PROBE signed in");
        ActionFactory f = injector.getInstance(ActionFactory.class);
        CompletableFuture<TradeMaxWindow> wf = new CompletableFuture<>();
        Platform.runLater(() -> { try { wf.complete(injector.getInstance(TradeMaxWindow.class)); } catch (Throwable t) { wf.completeExceptionally(t);} });
        TradeMaxWindow w = wf.get(20, TimeUnit.SECONDS);
        Map<String, Function<TradeMaxWindow, EventHandler<ActionEvent>>> all = new LinkedHashMap<>();
        all.put("help", f::helpAction);
        all.put("shortcuts", f::showShortcutKeysAction);
        all.put("orderpad", f::orderPadAction);
        all.put("conditional", f::conditionalOrderPadAction);
        all.put("quicksubmit", f::quickSubmitAction);
        all.put("tmc", f::TMCOrderPadAction);
        all.put("advice", f::recordAdviceAction);
        all.put("quote", f::quoteRequestAction);
        all.put("entertrades", f::enterTradesAction);
        all.put("crossings", f::crossingsAction);
        all.put("crosswithbook", f::crossWithBookAction);
        all.put("accountsorderpad", x -> f.accountsOrderPadAction(x, null));
        all.put("changepassword", f::changePasswordAction);
        all.put("mfa", f::mfaSetupAction);
        all.put("alerts", f::alertsAction);
        all.put("marketdirect", f::marketDirectOrderPadAction);
        all.put("optionvaluation", f::optionValuationToolAction);
        all.put("logfiles", x -> f.showLogFilesAction());
        all.put("screenshot", f::screenShotAction);
        for (Map.Entry<String, Function<TradeMaxWindow, EventHandler<ActionEvent>>> e : all.entrySet()) {
            CompletableFuture<String> r = new CompletableFuture<>();
            Platform.runLater(() -> {
                Set<Window> before = new HashSet<>(Window.getWindows());
                try {
                    e.getValue().apply(w).handle(new ActionEvent());
                    StringBuilder sb = new StringBuilder();
                    for (Window win : Window.getWindows()) if (!before.contains(win))
                        sb.append(" NEW ").append(win instanceof Stage ? ((Stage) win).getTitle() : win.getClass().getSimpleName())
                          .append(" root=").append(win.getScene() == null ? null : win.getScene().getRoot().getClass().getSimpleName());
                    for (Window win : new ArrayList<>(Window.getWindows())) if (!before.contains(win)) win.hide();
                    r.complete("ok" + sb);
                } catch (Throwable t) {
                    java.io.StringWriter sw = new java.io.StringWriter(); t.printStackTrace(new java.io.PrintWriter(sw));
                    String s = sw.toString(); r.complete("FAIL " + s.substring(0, Math.min(6000, s.length())));
                }
            });
            String res;
            try { res = r.get(20, TimeUnit.SECONDS); } catch (TimeoutException te) { res = "TIMEOUT"; }
            java.nio.file.Files.writeString(Path.of("/tmp/act/probe.txt"), "PROBE " + e.getKey() + ": " + res + "\n", java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
        Thread.sleep(2000);
        server.stop();
    }
}
