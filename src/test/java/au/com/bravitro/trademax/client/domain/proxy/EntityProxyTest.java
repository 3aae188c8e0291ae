/*
 * Exercises EntityProxy, whose createProxy builds an instance of a domain interface that has no
 * implementing class. The tests cover JavaFX properties that widgets can bind to, and conversion
 * to and from EntityDescriptor for the wire. They also cover cloning, id-based equality and
 * toString. Each conversion takes an IdentityHashMap, so an object reached twice maps to one
 * descriptor or proxy, which keeps shared references and ends cycles.
 */
package au.com.bravitro.trademax.client.domain.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.WatchListProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;

import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.EntityId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.junit.jupiter.api.Test;

class EntityProxyTest {

    /** A proxy whose parent and children are proxies of its own type, so a parent and child refer to each other. */
    interface Folder {
        StringProperty nameProperty();
        ObjectProperty<Folder> parentProperty();
        ListProperty<Folder> childrenProperty();
    }

    /**
     * Only the instrument id varies; exchange market and currency code are fixed for every code
     * made here.
     */
    private static InstrumentCodeProxy instrumentCode(final int instrumentId) {
        final InstrumentCodeProxy proxy = EntityProxy.createProxy(InstrumentCodeProxy.class);
        proxy.setInstrumentId(instrumentId);
        proxy.setExchangeMarket(ExchangeMarket.ASX);
        proxy.setCurrencyCode("AUD");
        return proxy;
    }

    @Test
    void aWidgetBindsToAProxyPropertyAndSeesItsChanges() {
        final WatchListProxy watchList = EntityProxy.createProxy(WatchListProxy.class);
        final StringProperty title = new SimpleStringProperty();
        title.bind(watchList.nameProperty());
        final List<Object> added = new ArrayList<>();
        // Collects the added elements of every sub-change, so the assertion sees exactly what a
        // list view would be told.
        watchList.instrumentCodesProperty().addListener((javafx.collections.ListChangeListener<InstrumentCodeProxy>) change -> {
            while (change.next())
                added.addAll(change.getAddedSubList());
        });

        watchList.nameProperty().set("Banks");
        final InstrumentCodeProxy code = instrumentCode(42);
        watchList.instrumentCodesProperty().add(code);

        assertEquals("Banks", title.get());
        assertEquals(List.of(code), added);
        assertEquals(42, code.getInstrumentId());
        // A fresh proxy has no id until one is set.
        assertNull(watchList.idProperty().getValue());
    }

    @Test
    void descriptorsCarryProxiesToTheWireAndBackKeepingSharedReferences() {
        final WatchListProxy watchList = EntityProxy.createProxy(WatchListProxy.class);
        watchList.nameProperty().set("Banks");
        final InstrumentCodeProxy code = instrumentCode(42);
        watchList.instrumentCodesProperty().add(code);

        // Proxies become descriptors, lists are converted element by element, and a plain string
        // passes through. One identity map is shared by all three arguments, so the code inside
        // the watch list and in the separate list become the same descriptor.
        final Object[] sent = EntityProxy.objectsForDescriptor(new Object[] { watchList, List.of(code), "plain" },
                new IdentityHashMap<>());
        final EntityDescriptor listDescriptor = (EntityDescriptor) sent[0];
        final EntityDescriptor codeDescriptor = (EntityDescriptor) ((List<?>) sent[1]).get(0);
        assertEquals(WatchListProxy.class.getName(), listDescriptor.getType());
        assertSame(codeDescriptor, ((List<?>) listDescriptor.getProperties().get("instrumentCodes")).get(0));
        assertEquals("plain", sent[2]);

        // A Long in place of the int set earlier; converting back must coerce it to the getter's
        // Integer type.
        codeDescriptor.getProperties().put("instrumentId", 7L); // the wire may hand back another number type
        // One map across both calls, so the same descriptor yields the same proxy in both results.
        final IdentityHashMap<EntityDescriptor, Object> seen = new IdentityHashMap<>();
        final WatchListProxy received = (WatchListProxy) EntityProxy.objectFromDescriptor(listDescriptor, seen);
        final List<?> receivedCodes = (List<?>) EntityProxy.objectFromDescriptor(sent[1], seen);
        assertEquals("Banks", received.nameProperty().get());
        assertSame(receivedCodes.get(0), received.instrumentCodesProperty().get(0));
        assertEquals(Integer.valueOf(7), ((InstrumentCodeProxy) receivedCodes.get(0)).getInstrumentId());
        // A set (such as the currencies of Set<String> getTransactionCurrencies) comes back as a set.
        assertEquals(Set.of("AUD"), EntityProxy.objectFromDescriptor(new LinkedHashSet<>(List.of("AUD")), seen));
    }

    @Test
    void clonesAreIndependentAndIdsDecideEquality() {
        final WatchListProxy watchList = EntityProxy.createProxy(WatchListProxy.class);
        watchList.instrumentCodesProperty().add(instrumentCode(42));
        // The clone copies nested proxies too: changing its code to 43 leaves the original's code
        // at 42.
        final WatchListProxy clone = EntityProxy.makeClone(watchList);
        clone.instrumentCodesProperty().get(0).setInstrumentId(43);
        assertEquals(42, watchList.instrumentCodesProperty().get(0).getInstrumentId());

        final UserProxy user = EntityProxy.createProxy(UserProxy.class);
        user.idProperty().setValue(5);
        // The entity id pairs the proxy's interface name with its id value, here 5.
        final EntityId<UserProxy> id = user.entityId();
        assertEquals(UserProxy.class.getName(), id.getType());
        assertEquals(Integer.valueOf(5), id.getId());
        // A clone keeps the id, so it equals the original.
        assertEquals(user, EntityProxy.makeClone(user));
        // makeNewClone drops the id, and without one the copy is not equal to the user, since ids
        // decide equality.
        final UserProxy fresh = EntityProxy.makeNewClone(user);
        assertNull(fresh.entityId());
        assertNotEquals(user, fresh);

        // Keys built separately with the same source and fields must hash and compare equal; one
        // with a different source must not.
        final Map<AccountIdProxy, String> names = new HashMap<>();
        names.put(AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "1", "100"), "Smith");
        assertEquals("Smith", names.get(AccountIdProxy.Util.create(AccountSourceProxy.BROKER, "1", "100")));
        assertFalse(names.containsKey(AccountIdProxy.Util.create(AccountSourceProxy.SUMMIT, "1", "100")));
    }

    @Test
    void aParentAndChildThatReferToEachOtherDescribeThemselves() {
        final Folder parent = EntityProxy.createProxy(Folder.class);
        parent.nameProperty().set("Watch lists");
        final Folder child = EntityProxy.createProxy(Folder.class);
        child.nameProperty().set("Banks");
        child.parentProperty().set(parent);
        parent.childrenProperty().add(child);
        // Properties that are null or empty are left out, and the child's reference back to a
        // folder already being printed shows as Folder{...} instead of recursing.
        assertEquals("Folder{name=Watch lists, children=[Folder{name=Banks, parent=Folder{...}}]}", parent.toString());
        // and so does the pair sent in a request, as the request log writes it out
        final String folder = Folder.class.getName();
        // A descriptor prints the same shape but with the full class name as its type.
        assertEquals(folder + "{name=Watch lists, children=[" + folder + "{name=Banks, parent=" + folder + "{...}}]}",
                EntityProxy.objectsForDescriptor(new Object[] { parent }, new IdentityHashMap<>())[0].toString());
    }
}
