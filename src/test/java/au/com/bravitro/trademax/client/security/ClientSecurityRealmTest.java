/*
 * Each test starts a StubServer from the shared data file on a free port, connects a ClientHandler
 * that runs its work inline, and builds a ClientSecurityRealm over that connection and the test's
 * AppContext. Signing in through the realm fills the AppContext, which later steps read: the user
 * id, and the help page the help action opens. One test then calls a service through a proxy made
 * by ContextInvocationHandler, with replies decoded by ClientByteStringSerializer; another checks
 * that a wrong password is refused.
 */
package au.com.bravitro.trademax.client.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.OnlineHelp;
import au.com.bravitro.trademax.client.actions.HelpAction;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.ConnectManager;
import au.com.bravitro.trademax.client.connect.ssl.ClientSSLEngineFactory;
import au.com.bravitro.trademax.client.context.ContextInvocationHandler;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.domain.WatchListProxy;
import au.com.bravitro.trademax.client.service.WatchListContext;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;
import au.com.bravitro.trademax.client.support.DesktopIntegration;
import au.com.bravitro.trademax.stubserver.StubServer;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.eventbus.EventBus;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.shiro.authc.AuthenticationInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sign-in as the login screen does it, through the realm and the client's connection, against the
 * stand-in server in stubs/ on a free port; then a request of a service over the signed-in session.
 */
class ClientSecurityRealmTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own AppContext, shared by
     * its realm and its OnlineHelp.
     */
    private final AppContext appContext = new AppContext();
    private StubServer server;
    private ConnectManager connectManager;
    private ClientHandler clientHandler;
    private ClientSecurityRealm realm;

    @BeforeEach
    void connect() throws Exception {
        server = new StubServer(Path.of("stubs/au/com/bravitro/trademax/stubserver/server-data.json"));
        final int port = server.start(0);
        // Runnable::run runs handed work on the calling thread, so this test needs no FX toolkit.
        clientHandler = new ClientHandler(Runnable::run);
        connectManager = new ConnectManager(clientHandler, new ClientSSLEngineFactory(null), null);
        connectManager.connect("localhost", port, false, false).sync();
        // The realm gets the same AppContext that the assertions and the help test later read.
        realm = new ClientSecurityRealm(clientHandler, new ClientCredentialsMatcher(), appContext, new EventBus());
    }

    @AfterEach
    void disconnect() {
        connectManager.shutdown();
        server.stop();
    }

    @Test
    void signsInAndGetsAnswers() throws Exception {
        // getAuthenticationInfo is called directly, with no Shiro Subject or SecurityManager; the
        // primary principal must be a ClientUserPrincipal, as the cast requires.
        final AuthenticationInfo info = realm.getAuthenticationInfo(new ClientSecurityToken("demo", "demo1234", null));
        assertEquals("demo", ((ClientUserPrincipal) info.getPrincipals().getPrimaryPrincipal()).getUsername());
        assertEquals(Integer.valueOf(1), appContext.getUserId().getId());

        // The proxy's calls go through clientHandler and use this serializer, so the request
        // travels over the session just signed in.
        final WatchListContext watchLists = ContextInvocationHandler.createProxy(WatchListContext.class, clientHandler, new ClientByteStringSerializer());
        final CompletableFuture<List<WatchListProxy>> found = new CompletableFuture<>();
        // A failure becomes an AssertionError carrying the server's message, so found.get fails
        // with that message instead of waiting out the timeout; onFire and onComplete need no
        // action.
        watchLists.findWatchLists().fire(new Receiver<List<WatchListProxy>>() {
            @Override
            public void onFire() {
            }

            @Override
            public void onSuccess(final List<WatchListProxy> result) {
                found.complete(result);
            }

            @Override
            public void onFailure(final InvocationFailure failure) {
                found.completeExceptionally(new AssertionError(failure.getMessage()));
            }

            @Override
            public void onComplete() {
            }
        });
        // Waits at most five seconds, then checks the first list's name and its first instrument
        // id, 101.
        final List<WatchListProxy> lists = found.get(5, TimeUnit.SECONDS);
        assertEquals("Miners", lists.get(0).nameProperty().get());
        assertEquals(Integer.valueOf(101), lists.get(0).instrumentCodesProperty().get(0).getInstrumentId());
    }

    @Test
    void helpOpensThePageTheSignInNames() throws Exception {
        // Signing in here only prepares appContext for OnlineHelp; its result is not checked.
        realm.getAuthenticationInfo(new ClientSecurityToken("demo", "demo1234", null));
        final List<String> browsed = new ArrayList<>();
        // DesktopIntegration is overridden to record the URL instead of opening a browser; handle
        // gets null because no event is needed.
        new HelpAction(new OnlineHelp(appContext, new DesktopIntegration() {
            @Override
            public void browse(final String url) {
                browsed.add(url);
            }
        })).handle(null);
        // The recorded URL must be a URI for an existing regular file; Path.of(URI) throws for a
        // scheme with no file system, and the recorded list is the failure message.
        assertTrue(Files.isRegularFile(Path.of(URI.create(browsed.get(0)))), browsed.toString());
    }

    @Test
    void aWrongPasswordIsRefused() {
        // The password has one extra character; the realm must throw the specific
        // ClientIncorrectCredentialsException, and its message must contain Invalid.
        final ClientIncorrectCredentialsException refused = assertThrows(ClientIncorrectCredentialsException.class,
                () -> realm.getAuthenticationInfo(new ClientSecurityToken("demo", "demo12345", null)));
        assertTrue(refused.getMessage().contains("Invalid"), refused.getMessage());
    }
}
