/*
 * These tests drive the broker back-office context over a real socket. Before each test a new
 * StubServer is started from server-data.json on a free port, and a ClientHandler connects and
 * signs in. Each call then goes through a fresh ContextInvocationHandler proxy, and the test waits
 * on a FutureReceiver future. The assertions rest on records in that data file: accounts 200001
 * and 200002, order 501, contract notes 880011 and 880012, and client 1002. Writes followed by
 * reads check that changes persist, and since each test gets its own server, those changes stay
 * within the test.
 */
package au.com.bravitro.trademax.stubserver.backoffice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.bravitro.trademax.client.context.FutureReceiver;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.ConnectManager;
import au.com.bravitro.trademax.client.connect.ssl.ClientSSLEngineFactory;
import au.com.bravitro.trademax.client.context.ContextInvocationHandler;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountAddressProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountSearchRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerContactProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderCnoteRequestProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerOrderRequestProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import au.com.bravitro.trademax.client.domain.types.ComparisonTypeProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.maintenance.address.AddressActionPresenter;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;
import au.com.bravitro.trademax.stubserver.StubServer;

import com.dionglobal.trademax.client.protocol.TCLoginRequest;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.shared.InvocationFailure;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The broker back-office service of the stand-in server, called through the client's own context
 * proxy over a signed-in connection: a search selects by its request, and a maintenance call
 * changes what a later read returns.
 */
class BrokerBackOfficeServiceTest {

    /**
     * Set up anew by signIn before each test and released by stop after it.
     */
    private StubServer server;
    private ConnectManager connectManager;
    private ClientHandler clientHandler;

    @BeforeEach
    void signIn() throws Exception {
        // The path is relative, so it resolves against the working directory, and the tests must
        // run from the folder that holds stubs/.
        server = new StubServer(Path.of("stubs/au/com/bravitro/trademax/stubserver/server-data.json"));
        // Port 0 lets the system choose any free port, and start returns the port actually bound,
        // so no fixed port has to be free.
        final int port = server.start(0);
        // Runnable::run as the executor runs each task at once on the thread that hands it over.
        clientHandler = new ClientHandler(Runnable::run);
        connectManager = new ConnectManager(clientHandler, new ClientSSLEngineFactory(null), null);
        // sync() blocks until the connect future completes, so the sign-in below is written on an
        // open channel.
        connectManager.connect("127.0.0.1", port, false, false).sync();
        final CompletableFuture<Boolean> signedIn = new CompletableFuture<>();
        final TCMessage.Builder login = clientHandler.prepareMessage(TCMessage.MessageType.LOGIN_REQUEST)
                .setLoginRequest(TCLoginRequest.newBuilder().setUsername("demo").setPassword("demo1234"));
        // The callback completes the future with the reply's success flag; a refused sign-in
        // completes it with false.
        clientHandler.sendRequest(login.build(), message -> signedIn.complete(message.getLoginResponse().getSuccess()));
        // A refused sign-in fails this assertion, and no reply within 5 seconds makes get throw a
        // TimeoutException, so no test body runs unsigned.
        assertTrue(signedIn.get(5, TimeUnit.SECONDS));
    }

    @AfterEach
    void stop() {
        // The client connection is shut down before the server's event loop stops.
        connectManager.shutdown();
        server.stop();
    }

    @Test
    void searchSelectsAndAnUpdatedContactIsReadBack() throws Exception {
        // Only the account name is set; every other search criterion keeps the value a new proxy
        // gives it.
        final BrokerAccountSearchRequestProxy search = EntityProxy.createProxy(BrokerAccountSearchRequestProxy.class);
        search.accountNameProperty().set("smith");
        final List<BrokerAccountDetailProxy> found = call(context().findAccounts(search)).result.get(5, TimeUnit.SECONDS);
        // Exactly one account in the data file must match the name, and it must be account number
        // 200001.
        assertEquals(1, found.size());
        assertEquals("200001", found.get(0).accountNumberProperty().get());

        final AccountIdProxy account = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200001");
        // The contact to change is the first one that a read of account 200001's contacts returns.
        final BrokerContactProxy contact = EntityProxy.makeClone(call(context().findContactsByAccount(account)).result.get(5, TimeUnit.SECONDS).get(0));
        // UPDATE mode marks the call as a change to an existing contact rather than an addition.
        contact.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
        contact.telephoneNumberProperty().set("02 9999 0000");
        final BrokerCallStatusProxy status = call(context().addOrUpdateContact(contact)).result.get(5, TimeUnit.SECONDS);
        assertTrue(status.successProperty().get());

        // Reading again still gives one contact, so the update replaced the stored contact rather
        // than adding another.
        final List<BrokerContactProxy> contacts = call(context().findContactsByAccount(account)).result.get(5, TimeUnit.SECONDS);
        assertEquals(1, contacts.size());
        assertEquals("02 9999 0000", contacts.get(0).telephoneNumberProperty().get());
    }

    @Test
    void anUnknownAccountFailsTheCall() throws Exception {
        final AccountIdProxy unknown = AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "299999");
        // An unknown account number makes the call fail, and the test waits on the failure future
        // for the server's message instead of on the result.
        final InvocationFailure failure = call(context().findContactsByAccount(unknown)).failure.get(5, TimeUnit.SECONDS);
        assertEquals("Unknown account 299999", failure.getMessage());
    }

    @Test
    void ordersAreSelectedBySecurityAndSide() throws Exception {
        final BrokerOrderRequestProxy request = EntityProxy.createProxy(BrokerOrderRequestProxy.class);
        request.accountNumberProperty().set("200001");
        request.securityProperty().set("BHP");
        // Account 200001 with security BHP gives order 501 first; the limit of 10 caps the rows
        // returned.
        assertEquals(501, call(context().findOrders(request, 10)).result.get(5, TimeUnit.SECONDS).get(0).orderNoProperty().get());
        // The same request object is reused, with one field changed per call. Restricting it to
        // the sell side finds nothing, so the BHP order is not a sell.
        request.buySellTypeProperty().set(BuySellTypeProxy.SELL);
        assertTrue(call(context().findOrders(request, 10)).result.get(5, TimeUnit.SECONDS).isEmpty());
        // With the side set back to ALL and the security changed, the empty result shows that the
        // security alone also filters.
        request.buySellTypeProperty().set(BuySellTypeProxy.ALL);
        request.securityProperty().set("CBA");
        assertTrue(call(context().findOrders(request, 10)).result.get(5, TimeUnit.SECONDS).isEmpty());
    }

    @Test
    void scannedContractNotesAreSelectedByAdviserAndUnitsComparison() throws Exception {
        final BrokerOrderCnoteRequestProxy request = EntityProxy.createProxy(BrokerOrderCnoteRequestProxy.class);
        request.adviserCodesProperty().setAll("AD1");
        request.unitsProperty().set(100);
        request.comparisonTypeProperty().set(ComparisonTypeProxy.GREATER_THAN);
        // Adviser AD1 with units greater than 100 selects only note 880011.
        assertEquals(List.of(880011), cnoteNumbers(request));
        // Clearing the advisers drops that filter. With units equal to 100, only note 880012
        // matches across all advisers.
        request.adviserCodesProperty().clear();
        request.comparisonTypeProperty().set(ComparisonTypeProxy.EQUAL_TO);
        assertEquals(List.of(880012), cnoteNumbers(request));
    }

    /** The address types hold the code that the address dialog takes for a registered address, which has no postcode of its own. */
    @Test
    void theAddressTypesHoldTheRegisteredAddressCode() throws Exception {
        // The code table is named by the enum's toString, and the match on the code value ignores
        // case.
        assertTrue(call(context().findCodes(CodeTableFieldTypeProxy.ADDRESS_TYPE.toString())).result.get(5, TimeUnit.SECONDS).stream()
                .anyMatch(code -> AddressActionPresenter.REG_ADDRESS_CODE.equalsIgnoreCase(code.codeValueProperty().get())));
    }

    @Test
    void aSavedAddressIsListedByItsTypeAndLines() throws Exception {
        final BrokerAccountAddressProxy address = EntityProxy.createProxy(BrokerAccountAddressProxy.class);
        address.accountNumberProperty().set("200002");
        // NEW mode makes the call add an address for account 200002 rather than change one.
        address.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
        address.addressTypeCodeProperty().set("POS");
        address.addressLine1Property().set("PO Box 7");
        address.addressLine2Property().set("Melbourne VIC");
        address.postcodeProperty().set("3001");
        assertTrue(call(context().addOrEditAddress(address)).result.get(5, TimeUnit.SECONDS).successProperty().get());
        // get(1) takes the second address in the list, which assumes the account lists one address
        // ahead of the new one.
        final BrokerAccountAddressProxy listed = call(context().findAddresses(AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200002"))).result
                .get(5, TimeUnit.SECONDS).get(1);
        // The type code POS is shown by its description from the address-type codes.
        assertEquals("Postal", listed.addressTypeDescProperty().get());
        assertEquals("PO Box 7, Melbourne VIC 3001", listed.fullAddressProperty().get());
    }

    /** A client is selected by its number, an update is read back, and an added client gets a number and is listed under its account. */
    @Test
    void clientsAreSelectedUpdatedAndAdded() throws Exception {
        // The client is read with SELECT mode by number 1002, and the result is cloned before its
        // fields are changed.
        final BrokerClientProxy bob = EntityProxy.makeClone(client(BrokerDBCallMode.SELECT, 1002));
        assertEquals("Bob", bob.firstNameProperty().get());
        bob.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
        bob.clientCommentsProperty().set("Call after 5pm");
        // The success flag sits in the call status nested inside the returned client, not in a
        // separate reply.
        assertTrue(call(context().accountClient(bob)).result.get(5, TimeUnit.SECONDS).callStatusProperty().get().successProperty().get());
        // Two fresh reads show that the comment changed while the first name was kept.
        assertEquals("Call after 5pm", client(BrokerDBCallMode.SELECT, 1002).clientCommentsProperty().get());
        assertEquals("Bob", client(BrokerDBCallMode.SELECT, 1002).firstNameProperty().get());

        // A NEW call sends no client number; the reply carries the number assigned to the new
        // client.
        final BrokerClientProxy added = client(BrokerDBCallMode.NEW, null);
        assertTrue(added.callStatusProperty().get().successProperty().get());
        // The client details list gives client numbers as strings, so the Integer from the reply
        // is compared through toString.
        assertEquals("Carol Jones", call(context().findClientDetails(AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "TM", "200001"))).result
                .get(5, TimeUnit.SECONDS).stream().filter(row -> row.clientNumberProperty().get().equals(added.accountClientNoProperty().get().toString()))
                .findFirst().orElseThrow().clientNameProperty().get());
        // An unknown number still completes the result future; the call reports failure through
        // the status, not through a failed call.
        assertFalse(client(BrokerDBCallMode.SELECT, 9999).callStatusProperty().get().successProperty().get());
    }

    /** The answer to a client call of the mode for the client number of account 200001; a new client is Carol Jones. */
    private BrokerClientProxy client(final BrokerDBCallMode mode, final Integer number) throws Exception {
        // The request is always for account 200001 with client type I.
        final BrokerClientProxy client = EntityProxy.createProxy(BrokerClientProxy.class);
        client.modeProperty().set(mode.getModeValue());
        client.accountNumberProperty().set("200001");
        client.accountClientNoProperty().set(number);
        client.clientTypeProperty().set("I");
        // Names are filled in only for NEW; SELECT and UPDATE calls send null names.
        client.firstNameProperty().set(mode == BrokerDBCallMode.NEW ? "Carol" : null);
        client.lastNameProperty().set(mode == BrokerDBCallMode.NEW ? "Jones" : null);
        return call(context().accountClient(client)).result.get(5, TimeUnit.SECONDS);
    }

    private List<Integer> cnoteNumbers(final BrokerOrderCnoteRequestProxy request) throws Exception {
        // The cnote search is paged, so the notes are taken from getResults, with at most 10
        // requested.
        return call(context().findCnotesAllAccounts(request, 10)).result.get(5, TimeUnit.SECONDS).getResults().stream()
                .map(note -> note.cnoteNumberProperty().get()).toList();
    }

    /** A fresh context for each request, as the widgets get one from their provider. */
    private BrokerBackOfficeContext context() {
        // Each call gets a new proxy, so no request state carries over from one call to the next.
        return ContextInvocationHandler.createProxy(BrokerBackOfficeContext.class, clientHandler, new ClientByteStringSerializer());
    }

    /**
     * fire hands the receiver to the request; the caller then waits on the result or failure
     * future, whichever it expects.
     */
    private static <T> FutureReceiver<T> call(final Request<T> request) {
        final FutureReceiver<T> receiver = new FutureReceiver<>();
        request.fire(receiver);
        return receiver;
    }
}
