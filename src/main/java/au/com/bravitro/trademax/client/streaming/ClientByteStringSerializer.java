/*
 * Converts request and response values to bytes and back. encode walks a value with a fresh
 * Writer, which emits a tag byte and then a body through a protocol-buffer coded stream, recursing
 * into nested values. decode runs a fresh Reader that switches on each tag and rebuilds the value
 * the same way. Both keep a per-message table of entity descriptors numbered in first-seen order,
 * so a repeated or self-reaching descriptor is written once in full and afterwards as an index.
 * Class names on the wire go through classFor; an unknown one becomes an Object array or a plain
 * failure, and an unknown enum stops decoding.
 */
package au.com.bravitro.trademax.client.streaming;

import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.Invocation;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.dionglobal.trademax.shared.InvocationResult;
import com.dionglobal.trademax.shared.VersionedEntityId;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The invocation wire format, used by the client and the stand-in server alike: the invocations of
 * a request and the results (or failure) of its response, as bytes of a protocol message.
 * <p>
 * Each value is one tag byte followed by its body. Counts and lengths are varints; strings are
 * UTF-8 with a length. Enums travel as their class name and constant name, failures as their class
 * name and message, entity proxies as {@link EntityDescriptor}s (made and undone by
 * {@code EntityProxy} on the client, around this class).
 */
public class ClientByteStringSerializer {

    /**
     * Tag bytes that open every value; the Writer branch and the Reader case for a type must use
     * the same number, or the bytes decode as another type.
     */
    private static final int NULL = 0;
    private static final int TRUE = 1;
    private static final int FALSE = 2;
    /**
     * Shorts go as zigzag varints like ints and are narrowed back to short when read.
     */
    private static final int SHORT = 3;
    private static final int INTEGER = 4;
    private static final int LONG = 5;
    private static final int FLOAT = 6;
    private static final int DOUBLE = 7;
    /** unscaled value (two's complement bytes), then scale */
    private static final int BIG_DECIMAL = 8;
    private static final int STRING = 9;
    /** milliseconds since the epoch */
    private static final int DATE = 10;
    /** class name, constant name */
    private static final int ENUM = 11;
    /**
     * A length varint, then the raw bytes, read back as a new byte array.
     */
    private static final int BYTES = 12;
    /** count, then the elements */
    private static final int LIST = 13;
    /**
     * Same layout as LIST; only the tag differs, and it makes the Reader build a LinkedHashSet
     * instead of an ArrayList.
     */
    private static final int SET = 14;
    /** count, then key and value of each entry */
    private static final int MAP = 15;
    /** component class name, count, then the elements */
    private static final int ARRAY = 16;
    /** type name, then the properties as a map */
    private static final int ENTITY = 17;
    /** type, id */
    private static final int ENTITY_ID = 18;
    /** type, id, version */
    private static final int VERSIONED_ENTITY_ID = 19;
    /** service, method, parameters as an array */
    private static final int INVOCATION = 20;
    /** result value */
    private static final int RESULT_SUCCESS = 21;
    /** the failure */
    private static final int RESULT_FAILURE = 22;
    /** class name, message */
    private static final int FAILURE = 23;
    /** back-reference to an entity written earlier in the same message, by its index */
    private static final int ENTITY_REF = 24;

    /**
     * Builds a new Writer each call, so entity reference indices start again at 0 for every
     * message.
     */
    public ByteString encode(final Object value) {
        final ByteString.Output bytes = ByteString.newOutput();
        final CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            new Writer(out).write(value);
            // The coded stream buffers its writes; without the flush the last bytes would be
            // missing from the ByteString.
            out.flush();
        } catch (final IOException e) {
            throw new IllegalStateException("Cannot encode " + value, e);
        }
        return bytes.toByteString();
    }

    /**
     * A new Reader per call, so a back-reference can only point at an entity read earlier in the
     * same bytes; a bad tag, unknown enum class or bad reference comes out as
     * IllegalArgumentException.
     */
    public Object decode(final ByteString bytes) {
        try {
            return new Reader(bytes.newCodedInput()).read();
        } catch (final IOException e) {
            throw new IllegalArgumentException("Malformed invocation data", e);
        }
    }

    private static Class<?> classFor(final String name) {
        try {
            // Passing false looks the class up without running its static initializer; each caller
            // decides what a null for an unknown name means.
            return Class.forName(name, false, ClientByteStringSerializer.class.getClassLoader());
        } catch (final ClassNotFoundException e) {
            return null;
        }
    }

    /** One encoding pass; entities already written are written again as a reference, so shared and cyclic ones survive. */
    private static final class Writer {
        private final CodedOutputStream out;
        /**
         * Keyed by identity, not equals, so only the same descriptor object becomes a reference;
         * the value is its position in first-written order, which is also its index in the
         * Reader's list.
         */
        private final Map<EntityDescriptor, Integer> entities = new IdentityHashMap<>();

        private Writer(final CodedOutputStream out) {
            this.out = out;
        }

        /**
         * The instanceof order decides the tag: VersionedEntityId is tested before EntityId so a
         * value that is both keeps its version, and any Collection that isn't a Set is sent as a
         * LIST.
         */
        private void write(final Object value) throws IOException {
            if (value == null) {
                out.writeRawByte(NULL);
            } else if (value instanceof Boolean) {
                out.writeRawByte((Boolean) value ? TRUE : FALSE);
            } else if (value instanceof Short) {
                out.writeRawByte(SHORT);
                // Zigzag varints keep small negatives short: -1 becomes 1 and takes one byte,
                // where a plain varint would take ten.
                out.writeSInt32NoTag((Short) value);
            } else if (value instanceof Integer) {
                out.writeRawByte(INTEGER);
                out.writeSInt32NoTag((Integer) value);
            } else if (value instanceof Long) {
                out.writeRawByte(LONG);
                out.writeSInt64NoTag((Long) value);
            } else if (value instanceof Float) {
                out.writeRawByte(FLOAT);
                out.writeFloatNoTag((Float) value);
            } else if (value instanceof Double) {
                out.writeRawByte(DOUBLE);
                out.writeDoubleNoTag((Double) value);
            } else if (value instanceof BigDecimal) {
                out.writeRawByte(BIG_DECIMAL);
                // For 12.50 the unscaled 1250 goes as the two bytes 0x04 0xE2 with their length,
                // then scale 2, so decoding gives back 12.50 and not 12.5.
                out.writeByteArrayNoTag(((BigDecimal) value).unscaledValue().toByteArray());
                out.writeSInt32NoTag(((BigDecimal) value).scale());
            } else if (value instanceof String) {
                out.writeRawByte(STRING);
                out.writeStringNoTag((String) value);
            } else if (value instanceof Date) {
                out.writeRawByte(DATE);
                // Only the millisecond instant is sent, so a Date subclass is read back as a plain
                // Date.
                out.writeSInt64NoTag(((Date) value).getTime());
            } else if (value instanceof Enum) {
                out.writeRawByte(ENUM);
                // getDeclaringClass rather than getClass, so a constant with its own body names
                // its enum type, which the Reader needs to pass its isEnum check.
                out.writeStringNoTag(((Enum<?>) value).getDeclaringClass().getName());
                out.writeStringNoTag(((Enum<?>) value).name());
            } else if (value instanceof byte[]) {
                out.writeRawByte(BYTES);
                out.writeByteArrayNoTag((byte[]) value);
            } else if (value instanceof Collection) {
                out.writeRawByte(value instanceof Set ? SET : LIST);
                out.writeUInt32NoTag(((Collection<?>) value).size());
                for (final Object element : (Collection<?>) value)
                    write(element);
            } else if (value instanceof Map) {
                out.writeRawByte(MAP);
                writeEntries((Map<?, ?>) value);
            } else if (value instanceof Object[]) {
                out.writeRawByte(ARRAY);
                // The component type name lets the Reader rebuild, say, a String[] rather than an
                // Object[] when that class is loadable.
                out.writeStringNoTag(value.getClass().getComponentType().getName());
                writeElements((Object[]) value);
            } else if (value instanceof EntityDescriptor) {
                final Integer index = entities.get(value);
                if (index != null) {
                    out.writeRawByte(ENTITY_REF);
                    out.writeUInt32NoTag(index);
                } else {
                    // The index is recorded before the properties are written, so a property that
                    // leads back to this same descriptor is written as an ENTITY_REF to this index
                    // instead of recursing without end.
                    entities.put((EntityDescriptor) value, entities.size());
                    out.writeRawByte(ENTITY);
                    out.writeStringNoTag(((EntityDescriptor) value).getType());
                    writeEntries(((EntityDescriptor) value).getProperties());
                }
            } else if (value instanceof VersionedEntityId) {
                out.writeRawByte(VERSIONED_ENTITY_ID);
                write(((VersionedEntityId<?>) value).getType());
                write(((VersionedEntityId<?>) value).getId());
                write(((VersionedEntityId<?>) value).getVersion());
            } else if (value instanceof EntityId) {
                out.writeRawByte(ENTITY_ID);
                write(((EntityId<?>) value).getType());
                write(((EntityId<?>) value).getId());
            } else if (value instanceof Invocation) {
                out.writeRawByte(INVOCATION);
                write(((Invocation) value).getService());
                write(((Invocation) value).getMethod());
                final Object[] parameters = ((Invocation) value).getParameters();
                // Null parameters go as an empty array, so a decoded Invocation always carries a
                // non-null array.
                writeElements(parameters == null ? new Object[0] : parameters);
            } else if (value instanceof InvocationResult) {
                final InvocationResult result = (InvocationResult) value;
                out.writeRawByte(result.isFailure() ? RESULT_FAILURE : RESULT_SUCCESS);
                // Only one of the two values is sent, chosen by isFailure, and the tag tells the
                // Reader which factory to use.
                write(result.isFailure() ? result.getInvocationFailure() : result.getResult());
            } else if (value instanceof InvocationFailure) {
                out.writeRawByte(FAILURE);
                // The runtime class name, so the Reader can rebuild the same failure subtype when
                // it knows it; the message goes through write because it may be null.
                out.writeStringNoTag(value.getClass().getName());
                write(((InvocationFailure) value).getMessage());
            } else {
                // This is not an IOException, so encode lets it through unwrapped.
                throw new IllegalArgumentException("Cannot encode a " + value.getClass().getName());
            }
        }

        private void writeElements(final Object[] elements) throws IOException {
            out.writeUInt32NoTag(elements.length);
            // The count is written first so the Reader can size the array before reading the
            // elements.
            for (final Object element : elements)
                write(element);
        }

        private void writeEntries(final Map<?, ?> map) throws IOException {
            out.writeUInt32NoTag(map.size());
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                write(entry.getKey());
                write(entry.getValue());
            }
        }
    }

    private static final class Reader {
        private final CodedInputStream in;
        /**
         * Entities in the order their ENTITY tags were read; ENTITY_REF indices refer into this
         * list.
         */
        private final List<EntityDescriptor> entities = new ArrayList<>();

        private Reader(final CodedInputStream in) {
            this.in = in;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private Object read() throws IOException {
            // Every tag fits in one byte; the signed byte widens to an int that matches the
            // constants 0 to 24, and any other value reaches the default case.
            final int tag = in.readRawByte();
            switch (tag) {
            case NULL:
                return null;
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case SHORT:
                return (short) in.readSInt32();
            case INTEGER:
                return in.readSInt32();
            case LONG:
                return in.readSInt64();
            case FLOAT:
                return in.readFloat();
            case DOUBLE:
                return in.readDouble();
            case BIG_DECIMAL:
                // Java evaluates arguments left to right, so the bytes are read before the scale,
                // in the order the Writer wrote them; the same holds for the read() calls in the
                // cases below.
                return new BigDecimal(new BigInteger(in.readByteArray()), in.readSInt32());
            case STRING:
                return in.readString();
            case DATE:
                return new Date(in.readSInt64());
            case ENUM: {
                final String className = in.readString();
                final String name = in.readString();
                final Class<?> type = classFor(className);
                // An unknown or non-enum class name stops the decode; an unknown constant name
                // makes Enum.valueOf throw IllegalArgumentException instead.
                if (type == null || !type.isEnum())
                    throw new IOException("Unknown enum " + className);
                return Enum.valueOf((Class) type, name);
            }
            case BYTES:
                return in.readByteArray();
            case LIST:
            case SET: {
                final int count = in.readUInt32();
                // Duplicates in a SET collapse here, and the LinkedHashSet keeps the written
                // order.
                final Collection<Object> collection = tag == SET ? new LinkedHashSet<>() : new ArrayList<>(count);
                for (int i = 0; i < count; i++)
                    collection.add(read());
                return collection;
            }
            case MAP:
                return readEntries(new LinkedHashMap<>());
            case ARRAY: {
                final String componentName = in.readString();
                final Class<?> component = classFor(componentName);
                // An unknown component class falls back to Object so the elements can still be
                // read.
                return readElements(component != null ? component : Object.class);
            }
            case ENTITY: {
                final EntityDescriptor descriptor = new EntityDescriptor(in.readString());
                // Registered before its properties are read, so a back-reference among them
                // resolves to this descriptor; this matches the Writer, which numbers it before
                // writing them. The entries go into the map that getProperties returns.
                entities.add(descriptor);
                readEntries((Map) descriptor.getProperties());
                return descriptor;
            }
            case ENTITY_REF: {
                final int index = in.readUInt32();
                // Only entities whose ENTITY tag was already read can be referenced; index 2 when
                // two are known is rejected as malformed.
                if (index >= entities.size())
                    throw new IOException("Reference to unknown entity " + index);
                return entities.get(index);
            }
            case ENTITY_ID:
                // The type must decode as a String and the id as an Integer, otherwise the casts
                // throw ClassCastException, which decode does not wrap.
                return new EntityId<>((String) read(), (Integer) read());
            case VERSIONED_ENTITY_ID:
                return new VersionedEntityId<>((String) read(), (Integer) read(), (Integer) read());
            case INVOCATION:
                // Parameters are always rebuilt as an Object[], whatever array type was sent.
                return new Invocation((String) read(), (String) read(), readElements(Object.class));
            case RESULT_SUCCESS:
                return InvocationResult.success(read());
            case RESULT_FAILURE:
                return InvocationResult.failure((InvocationFailure) read());
            case FAILURE:
                // The class name is a raw string read first, then the message as a tagged value
                // that may be NULL.
                return readFailure(in.readString(), (String) read());
            default:
                throw new IOException("Unknown tag " + tag);
            }
        }

        private Object[] readElements(final Class<?> component) throws IOException {
            final int count = in.readUInt32();
            // The count comes from the bytes, so the array is allocated at that size before any
            // element is read.
            final Object[] elements = (Object[]) Array.newInstance(component, count);
            for (int i = 0; i < count; i++)
                elements[i] = read();
            return elements;
        }

        private Map<Object, Object> readEntries(final Map<Object, Object> map) throws IOException {
            final int count = in.readUInt32();
            for (int i = 0; i < count; i++)
                map.put(read(), read());
            return map;
        }

        /** A failure of a class this side doesn't know arrives as a plain InvocationFailure with its message. */
        private static InvocationFailure readFailure(final String className, final String message) {
            final Class<?> type = classFor(className);
            // Only a name that resolves to an InvocationFailure subtype is instantiated, through a
            // public String constructor.
            if (type != null && InvocationFailure.class.isAssignableFrom(type)) {
                try {
                    return (InvocationFailure) type.getConstructor(String.class).newInstance(message);
                } catch (final ReflectiveOperationException e) {
                    // falls back to the plain failure below
                }
            }
            // Reached for an unknown class, a class that isn't a failure, or any reflective error
            // such as a missing constructor; the message survives but the subtype is lost.
            return new InvocationFailure(message);
        }
    }
}
