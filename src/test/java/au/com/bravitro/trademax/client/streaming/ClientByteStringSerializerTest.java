/*
 * Round-trips values through ClientByteStringSerializer: encode yields a ByteString, decode
 * rebuilds the object graph, and each test compares the result with what went in. The tests cover
 * invocation arguments of many types, an entity referenced twice and by itself, success and
 * failure results including a failure class that does not exist on decode, and input that must be
 * refused.
 */
package au.com.bravitro.trademax.client.streaming;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.Invocation;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.dionglobal.trademax.shared.InvocationResult;
import com.dionglobal.trademax.shared.OptimisticLockFailure;
import com.dionglobal.trademax.shared.VersionedEntityId;
import com.google.protobuf.ByteString;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ClientByteStringSerializerTest {

    /**
     * A field, so each test method gets its own serializer.
     */
    private final ClientByteStringSerializer serializer = new ClientByteStringSerializer();

    @Test
    void invocationArgumentsKeepTheirTypesAndValues() {
        // LinkedHashMap and LinkedHashSet keep insertion order; the map key is an enum, and its
        // value is a list with a Long, a null and a negative double.
        final Map<Object, Object> map = new LinkedHashMap<>();
        map.put(TimeUnit.SECONDS, Arrays.asList(1L, null, -2.5d));
        // Twelve parameters: the first eight are compared with equals, the two arrays element by
        // element, the VersionedEntityId by equals, and the last must come back null.
        final Object[] parameters = { "code", -7, (short) 3, true, new BigDecimal("-12.3400"), new Date(1234567890123L), map,
                new LinkedHashSet<>(Arrays.asList("a", "b")), new String[] { "x", null }, new byte[] { 1, -1 },
                new VersionedEntityId<>("Order", 5, 2), null };

        final List<?> decoded = (List<?>) serializer.decode(serializer.encode(Arrays.asList(new Invocation("svc", "call", parameters))));
        final Invocation invocation = (Invocation) decoded.get(0);

        assertEquals("svc", invocation.getService());
        assertEquals("call", invocation.getMethod());
        final Object[] values = invocation.getParameters();
        // subList(0, 8) covers indexes 0 to 7, the String through the Set; the arrays are left out
        // because array equals is identity.
        assertEquals(Arrays.asList(parameters).subList(0, 8), Arrays.asList(values).subList(0, 8));
        // BigDecimal equals also compares scale, so the list match already needs -12.3400 with
        // unscaled value -123400 and scale 4; these two lines check value and scale apart.
        assertEquals(-12.34d, ((BigDecimal) values[4]).doubleValue());
        assertEquals(4, ((BigDecimal) values[4]).scale());
        // A Set equals any Set with the same elements, so this also requires the decoded value
        // still to be a Set.
        assertTrue(values[7] instanceof java.util.Set);
        assertArrayEquals((String[]) parameters[8], (String[]) values[8]);
        assertArrayEquals((byte[]) parameters[9], (byte[]) values[9]);
        assertEquals(parameters[10], values[10]);
        assertEquals(null, values[11]);
    }

    @Test
    void sharedAndCyclicEntitiesStayOneObject() {
        // The descriptor holds itself under self, so encoding must note objects already written
        // rather than recurse without end; the list holds the same descriptor twice.
        final EntityDescriptor account = new EntityDescriptor("AccountProxy");
        account.getProperties().put("id", 9);
        account.getProperties().put("self", account);
        final List<?> decoded = (List<?>) serializer.decode(serializer.encode(Arrays.asList(account, account)));

        final EntityDescriptor first = (EntityDescriptor) decoded.get(0);
        assertEquals("AccountProxy", first.getType());
        assertEquals(9, first.getProperties().get("id"));
        // assertSame checks identity: both list entries and the self property must decode to one
        // instance, not copies.
        assertSame(first, decoded.get(1));
        assertSame(first, first.getProperties().get("self"));
    }

    @Test
    void failuresArriveAsTheirOwnClassOrAsPlainFailure() {
        // The failure's class must survive the round trip, so it decodes as OptimisticLockFailure
        // and not as the base class.
        final List<?> results = (List<?>) serializer.decode(serializer.encode(Arrays.asList(InvocationResult.success("done"),
                InvocationResult.failure(new OptimisticLockFailure("stale")))));

        assertEquals("done", ((InvocationResult) results.get(0)).getResult());
        final InvocationFailure stale = ((InvocationResult) results.get(1)).getInvocationFailure();
        assertEquals(OptimisticLockFailure.class, stale.getClass());
        assertEquals("stale", stale.getMessage());

        // a failure class that this side doesn't have (same name length, so the bytes stay well formed)
        final ByteString bytes = serializer.encode(new ServerOnlyFailure("odd"));
        // Swapping one letter gives a class name that exists nowhere on the classpath, so decode
        // falls back to a plain InvocationFailure that still keeps the message.
        final ByteString renamed = ByteString.copyFrom(bytes.toStringUtf8().replace(ServerOnlyFailure.class.getName(),
                ServerOnlyFailure.class.getName().replace("ServerOnly", "ServerXnly"))
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        final InvocationFailure unknown = (InvocationFailure) serializer.decode(renamed);
        assertEquals(InvocationFailure.class, unknown.getClass());
        assertEquals("odd", unknown.getMessage());
    }

    @Test
    void unsupportedValuesAndBrokenBytesAreRefused() {
        // A plain Object has no encoding, so encode throws; bytes cut two short of the end must
        // throw on decode too, not give back a partial list.
        assertThrows(IllegalArgumentException.class, () -> serializer.encode(new Object()));
        final ByteString bytes = serializer.encode(Arrays.asList("abc", "def"));
        assertThrows(IllegalArgumentException.class, () -> serializer.decode(bytes.substring(0, bytes.size() - 2)));
    }

    /**
     * Exists only to be encoded and renamed; its name holds ServerOnly, the text the failures test
     * replaces.
     */
    static class ServerOnlyFailure extends InvocationFailure {
        public ServerOnlyFailure(final String message) {
            super(message);
        }
    }
}
