/*
 * Lets interfaces act as data objects without hand-written classes, and moves graphs of them to
 * and from EntityDescriptor trees. slotsOf reads each interface's methods once into a shared cache
 * of slots. The slots tell each handler what kind of JavaFX property to create for a name and what
 * type incoming values must be fitted to. Each handler creates its properties on first access, and
 * that access order also orders descriptors and toString output. Cloning runs a proxy out to
 * descriptors and back, and the two identity maps in that round trip keep shared references shared
 * and let cycles end.
 */
package au.com.bravitro.trademax.client.domain.proxy;

import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.EntityId;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleSetProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;

/**
 * Makes and handles entity proxies: a proxy is a {@link Proxy} over a proxy interface whose values are
 * JavaFX properties held by name. {@code getX()}, {@code isX()}, {@code setX(v)} and {@code xProperty()}
 * all work on the one property "x"; its kind (string, boolean, number, list or object property) follows
 * the return type of {@code xProperty()} when the interface declares it. Other default methods run as
 * written (a default {@code xProperty()} only serves implementations written by hand).
 * Entities (an "id" property) are equal when their type and non-null ids are; value proxies when their
 * type and all values are.
 */
public final class EntityProxy implements InvocationHandler {

    /**
     * Slots per interface, built once by slotsOf and only read afterwards; the concurrent map lets
     * handlers made on different threads share one build.
     */
    private static final Map<Class<?>, Map<String, Slot>> SLOTS = new ConcurrentHashMap<>();
    /** The proxies that this thread is describing, so that a reference back to one of them ends the description. */
    private static final ThreadLocal<Set<EntityProxy>> DESCRIBING = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    private final Class<?> type;
    private final Map<String, Slot> slots;
    /**
     * Properties that exist so far, keyed by name. An entry appears on the first getter, setter,
     * xProperty(), equals, hashCode or entityId touch, and insertion order is the order used by
     * descriptors and describe.
     */
    private final Map<String, Property<Object>> properties = new LinkedHashMap<>();

    /**
     * Private, so handlers come only from createProxy; the slot map is the cached one, shared by
     * every handler of the same interface.
     */
    private EntityProxy(final Class<?> type) {
        this.type = type;
        this.slots = slotsOf(type);
    }

    /** Makes an empty proxy of the given proxy interface. */
    @SuppressWarnings("unchecked")
    public static <T> T createProxy(final Class<T> type) {
        // The proxy implements only the given interface, loaded through that interface's own class
        // loader; every call on it, including equals, hashCode and toString, lands in invoke.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new EntityProxy(type));
    }

    /** A deep copy: nested proxies, lists and maps are copied too, shared references stay shared. */
    @SuppressWarnings("unchecked")
    public static <T> T makeClone(final T proxy) {
        // Both identity maps start empty for each call: the first gives one descriptor per source
        // proxy, the second one proxy per descriptor, so two references to one child become two
        // references to one copy. A plain list or map is copied too, while primitive arrays, dates
        // and other plain values come back as the same objects.
        return (T) objectFromDescriptor(toDescriptorValue(proxy, new IdentityHashMap<>()), new IdentityHashMap<>());
    }

    /** A deep copy that is a new entity: the copy (not its nested values) has no id and no version. */
    public static <T> T makeNewClone(final T proxy) {
        final T clone = makeClone(proxy);
        // Null when the argument is not an EntityProxy proxy, for example a list; the copy is then
        // returned as is.
        final EntityProxy handler = handlerOf(clone);
        if (handler != null) {
            // Removing the entries rather than nulling them means a later getId() recreates an
            // empty property. The clone then has no id, so with an id slot it equals only itself
            // and entityId gives null.
            handler.properties.remove("id");
            handler.properties.remove("version");
        }
        return clone;
    }

    /** The type name that entity ids of this proxy interface carry: its {@link ProxyFor} value, else its name. */
    public static String getProxyForId(final Class<?> type) {
        final ProxyFor proxyFor = type.getAnnotation(ProxyFor.class);
        return proxyFor != null ? proxyFor.value() : type.getName();
    }

    /** The id of an entity proxy (its {@link #getProxyForId} type and "id" property), or null while it has none. */
    public static <T> EntityId<T> entityId(final Object proxy) {
        final EntityProxy handler = handlerOf(proxy);
        // An interface without an id slot never has an id, whatever was stored under that name.
        if (handler == null || !handler.slots.containsKey("id"))
            return null;
        // Reading creates the id property if it was never touched. coerce narrows a numeric id
        // such as Long 42 to Integer 42; a non-numeric id passes through unchanged and the Integer
        // cast throws ClassCastException.
        final Object id = handler.property("id").getValue();
        return id == null ? null : new EntityId<>(getProxyForId(handler.type), (Integer) coerce(id, Integer.class));
    }

    /**
     * Returns the parameters with each proxy, also inside lists, sets, maps and arrays, replaced by an
     * {@link EntityDescriptor}; {@code seen} keeps one descriptor per proxy.
     */
    public static Object[] objectsForDescriptor(final Object[] params, final IdentityHashMap<Object, EntityDescriptor> seen) {
        // A null array gives null; otherwise a new array is filled, so the caller's array is left
        // as it was.
        if (params == null)
            return null;
        final Object[] result = new Object[params.length];
        for (int i = 0; i < params.length; i++)
            result[i] = toDescriptorValue(params[i], seen);
        return result;
    }

    /**
     * Turns descriptors, also inside lists, sets, maps and arrays, back into proxies; {@code seen} keeps one
     * proxy per descriptor. A set stays a set. Other values pass through.
     */
    public static Object objectFromDescriptor(final Object value, final IdentityHashMap<EntityDescriptor, Object> seen) {
        // The null target means top-level values are not fitted to any type; only property values
        // inside descriptors are fitted to their slot types.
        return fromDescriptorValue(value, null, seen);
    }

    /**
     * The proxy test comes first, so an EntityProxy proxy always becomes a descriptor, while
     * proxies with other handlers fall through like plain values. Any Collection, sets included,
     * becomes an ArrayList, so a set comes back as a set only through the target type on the
     * return trip.
     */
    private static Object toDescriptorValue(final Object value, final IdentityHashMap<Object, EntityDescriptor> seen) {
        if (value == null)
            return null;
        final EntityProxy handler = handlerOf(value);
        if (handler != null) {
            EntityDescriptor descriptor = seen.get(value);
            if (descriptor == null) {
                descriptor = new EntityDescriptor(handler.type.getName());
                // Stored before the properties are walked, so a child pointing back to this proxy
                // gets this same, still filling, descriptor instead of recursing without end.
                seen.put(value, descriptor);
                // Only properties created so far are written: an untouched slot is absent from the
                // descriptor, while a property set to null is present with a null value.
                for (final Map.Entry<String, Property<Object>> entry : handler.properties.entrySet())
                    descriptor.getProperties().put(entry.getKey(), toDescriptorValue(entry.getValue().getValue(), seen));
            }
            return descriptor;
        }
        if (value instanceof Collection) {
            final List<Object> list = new ArrayList<>();
            for (final Object element : (Collection<?>) value)
                list.add(toDescriptorValue(element, seen));
            return list;
        }
        if (value instanceof Map) {
            final Map<Object, Object> map = new LinkedHashMap<>();
            // Keys are converted as well, so a proxy used as a map key also becomes a descriptor.
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(toDescriptorValue(entry.getKey(), seen), toDescriptorValue(entry.getValue(), seen));
            return map;
        }
        // Only object arrays are walked; a primitive array such as int[] falls to the end and is
        // returned as the same array.
        if (value instanceof Object[]) {
            final Object[] array = (Object[]) value;
            final Object[] result = new Object[array.length];
            for (int i = 0; i < array.length; i++)
                result[i] = toDescriptorValue(array[i], seen);
            return result;
        }
        return value;
    }

    /**
     * target is the declared type the value must fit, or null when unknown; it steers the kind of
     * collection, the element and key types, and the final coerce.
     */
    private static Object fromDescriptorValue(final Object value, final Type target, final IdentityHashMap<EntityDescriptor, Object> seen) {
        if (value instanceof EntityDescriptor) {
            final EntityDescriptor descriptor = (EntityDescriptor) value;
            Object proxy = seen.get(descriptor);
            if (proxy == null) {
                final Class<?> type;
                try {
                    // The type is looked up by name through this class's loader without running
                    // its static initialisers; an unknown name fails with
                    // IllegalArgumentException.
                    type = Class.forName(descriptor.getType(), false, EntityProxy.class.getClassLoader());
                } catch (final ClassNotFoundException e) {
                    throw new IllegalArgumentException("Unknown proxy type " + descriptor.getType(), e);
                }
                proxy = createProxy(type);
                // Stored before the properties are filled, mirroring toDescriptorValue, so a cycle
                // in the descriptors closes on this same proxy.
                seen.put(descriptor, proxy);
                final EntityProxy handler = handlerOf(proxy);
                for (final Map.Entry<String, Object> entry : descriptor.getProperties().entrySet()) {
                    // A key with no slot gets no target type, so its value is not fitted and
                    // property() makes a plain object property for it. set() then wraps plain
                    // collections for list, set and map properties.
                    final Slot slot = handler.slots.get(entry.getKey());
                    final Object converted = fromDescriptorValue(entry.getValue(), slot == null ? null : slot.valueType, seen);
                    handler.set(entry.getKey(), converted);
                }
            }
            return proxy;
        }
        // raw is null when target is null, a type variable, a wildcard or a generic array type.
        final Class<?> raw = rawClass(target);
        if (value instanceof Collection) {
            final Type elementType = typeArgument(target, 0);
            // A Set target type decides a set; without a known raw type the incoming value
            // decides. Example: target List<Integer> with incoming [1L, 2L] gives an ArrayList of
            // Integer 1 and 2, each element fitted with the type argument.
            final Collection<Object> result = (raw != null ? Set.class.isAssignableFrom(raw) : value instanceof Set) ? new LinkedHashSet<>() : new ArrayList<>();
            for (final Object element : (Collection<?>) value)
                result.add(fromDescriptorValue(element, elementType, seen));
            return result;
        }
        if (value instanceof Map) {
            // Always a LinkedHashMap, whatever map type the target names; keys and values are
            // fitted with the first and second type arguments.
            final Map<Object, Object> map = new LinkedHashMap<>();
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(fromDescriptorValue(entry.getKey(), typeArgument(target, 0), seen),
                        fromDescriptorValue(entry.getValue(), typeArgument(target, 1), seen));
            return map;
        }
        if (value instanceof Object[]) {
            final Object[] array = (Object[]) value;
            // The new array takes the target's component type only when that component is not
            // primitive, so String[] gives a String[]; otherwise, including for a generic T[]
            // target, it is an Object[]. An element that does not fit the component type throws
            // ArrayStoreException.
            final Class<?> component = raw != null && raw.isArray() && !raw.getComponentType().isPrimitive() ? raw.getComponentType() : Object.class;
            final Object[] result = (Object[]) Array.newInstance(component, array.length);
            for (int i = 0; i < array.length; i++)
                result[i] = fromDescriptorValue(array[i], component, seen);
            return result;
        }
        return coerce(value, raw);
    }

    /** Fits a number to the number type, and a name to the enum type, that a property holds. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object coerce(final Object value, final Class<?> target) {
        // Returns at once when there is no target or the value is already of the target type.
        // Primitive targets never match isInstance, so an Integer for int still goes through
        // intValue.
        if (value == null || target == null || target.isInstance(value))
            return value;
        if (value instanceof Number) {
            final Number number = (Number) value;
            // Narrowing follows the Number methods: Long 4294967297 to Integer gives 1.
            if (target == Integer.class || target == int.class) return number.intValue();
            if (target == Long.class || target == long.class) return number.longValue();
            if (target == Double.class || target == double.class) return number.doubleValue();
            if (target == Float.class || target == float.class) return number.floatValue();
            // Going through toString keeps the decimal text: Double 0.1 becomes BigDecimal 0.1,
            // not the binary expansion that new BigDecimal(double) would give.
            if (target == BigDecimal.class) return new BigDecimal(number.toString());
        }
        // An enum name such as "EQUITY" becomes the constant; an unknown name throws
        // IllegalArgumentException from Enum.valueOf.
        if (value instanceof String && target.isEnum())
            return Enum.valueOf((Class) target, (String) value);
        // Anything else, such as a String for an Integer target, comes back unchanged.
        return value;
    }

    private static Class<?> rawClass(final Type type) {
        if (type instanceof Class)
            return (Class<?>) type;
        if (type instanceof ParameterizedType)
            return (Class<?>) ((ParameterizedType) type).getRawType();
        return null;
    }

    /**
     * Null for a raw or non-parameterised type or for an index past the arguments, which turns off
     * fitting for those elements.
     */
    private static Type typeArgument(final Type type, final int index) {
        if (type instanceof ParameterizedType) {
            final Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length)
                return arguments[index];
        }
        return null;
    }

    /**
     * Null for null, for ordinary objects and for proxies whose handler is not an EntityProxy;
     * every static entry point uses this to decide whether it holds a proxy.
     */
    private static EntityProxy handlerOf(final Object object) {
        if (object != null && Proxy.isProxyClass(object.getClass())) {
            final InvocationHandler handler = Proxy.getInvocationHandler(object);
            if (handler instanceof EntityProxy)
                return (EntityProxy) handler;
        }
        return null;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String name = method.getName();
        final int count = args == null ? 0 : args.length;
        // java.lang.reflect.Proxy routes only equals, hashCode and toString from Object, so
        // anything else reaching here is toString.
        if (method.getDeclaringClass() == Object.class) {
            if ("equals".equals(name))
                return isEqual(proxy, args[0]);
            if ("hashCode".equals(name))
                return hash();
            return describe();
        }
        // Checked before the default test, so even a default xProperty() is answered from the
        // property map. Any no-argument name ending in Property counts: getFooProperty() is the
        // property "getFoo", and isEquityProperty() is "isEquity".
        if (count == 0 && name.endsWith("Property") && name.length() > "Property".length())
            return property(name.substring(0, name.length() - "Property".length()));
        // Other default methods run their own body, and slotsOf gives them no slot.
        if (method.isDefault())
            return InvocationHandler.invokeDefault(proxy, method, args);
        // getPeriodHeader1 reads "periodHeader1"; only the first letter is lowered, so getURL
        // reads "uRL".
        if (count == 0 && name.startsWith("get") && name.length() > 3)
            return value(decapitalize(name.substring(3)), method.getReturnType());
        // Any return type is accepted here, not only boolean.
        if (count == 0 && name.startsWith("is") && name.length() > 2)
            return value(decapitalize(name.substring(2)), method.getReturnType());
        if (count == 1 && name.startsWith("set") && name.length() > 3) {
            set(decapitalize(name.substring(3)), args[0]);
            return null;
        }
        // Anything else, such as a method with two parameters, is unsupported.
        throw new UnsupportedOperationException(type.getName() + "." + name);
    }

    private Object value(final String name, final Class<?> returnType) {
        final Object value = property(name).getValue();
        // A null value cannot be returned as a primitive: boolean gives false, and int, long,
        // double and float give a zero of that type, so an unset int getUnits() returns 0.
        if (value == null && returnType.isPrimitive())
            return returnType == boolean.class ? Boolean.FALSE : coerce(0, returnType);
        return value;
    }

    private void set(final String name, final Object value) {
        final Property<Object> property = property(name);
        // Plain collections are copied into new observable ones for list, set and map properties;
        // an observable collection is stored itself, so the caller and the proxy then share it.
        if (value != null && property instanceof SimpleListProperty && !(value instanceof javafx.collections.ObservableList))
            property.setValue(FXCollections.observableArrayList((Collection<?>) value));
        else if (value != null && property instanceof SimpleSetProperty && !(value instanceof javafx.collections.ObservableSet))
            property.setValue(FXCollections.observableSet(new LinkedHashSet<>((Collection<?>) value)));
        else if (value != null && property instanceof SimpleMapProperty && !(value instanceof javafx.collections.ObservableMap))
            property.setValue(FXCollections.observableMap(new LinkedHashMap<>((Map<?, ?>) value)));
        else
            property.setValue(value);
    }

    @SuppressWarnings("unchecked")
    private Property<Object> property(final String name) {
        // Created on first use and kept, so every later call returns the same property object and
        // bindings made on it stay attached; a name with no slot gets an object property.
        Property<Object> property = properties.get(name);
        if (property == null) {
            final Slot slot = slots.get(name);
            property = (Property<Object>) newProperty(slot == null ? null : slot.propertyType);
            properties.put(name, property);
        }
        return property;
    }

    private static Property<?> newProperty(final Class<?> propertyType) {
        // The declared type is tested as a supertype of each Simple class. So StringProperty and
        // ReadOnlyStringProperty map to SimpleStringProperty, while ObjectProperty, Property and
        // ReadOnlyProperty map to SimpleObjectProperty because that test comes first. A declared
        // type matching none, such as a custom subclass, throws.
        if (propertyType == null || propertyType.isAssignableFrom(SimpleObjectProperty.class))
            return new SimpleObjectProperty<>();
        if (propertyType.isAssignableFrom(SimpleStringProperty.class))
            return new SimpleStringProperty();
        if (propertyType.isAssignableFrom(SimpleBooleanProperty.class))
            return new SimpleBooleanProperty();
        if (propertyType.isAssignableFrom(SimpleIntegerProperty.class))
            return new SimpleIntegerProperty();
        if (propertyType.isAssignableFrom(SimpleLongProperty.class))
            return new SimpleLongProperty();
        if (propertyType.isAssignableFrom(SimpleDoubleProperty.class))
            return new SimpleDoubleProperty();
        if (propertyType.isAssignableFrom(SimpleFloatProperty.class))
            return new SimpleFloatProperty();
        // List, set and map properties start as empty observable collections, not null; object and
        // string properties start null, and boolean and number properties start false or 0.
        if (propertyType.isAssignableFrom(SimpleListProperty.class))
            return new SimpleListProperty<>(FXCollections.observableArrayList());
        if (propertyType.isAssignableFrom(SimpleSetProperty.class))
            return new SimpleSetProperty<>(FXCollections.observableSet());
        if (propertyType.isAssignableFrom(SimpleMapProperty.class))
            return new SimpleMapProperty<>(FXCollections.observableHashMap());
        throw new IllegalArgumentException("No property for " + propertyType.getName());
    }

    private boolean isEqual(final Object proxy, final Object other) {
        if (proxy == other)
            return true;
        final EntityProxy that = handlerOf(other);
        // Only the exact same interface matches; a proxy of a sub-interface is never equal.
        if (that == null || that.type != type)
            return false;
        // Entities compare by id alone with equals, so an unsaved entity with a null id equals
        // only itself, and an Integer id 5 differs from a Long id 5.
        if (slots.containsKey("id")) {
            final Object id = property("id").getValue();
            return id != null && id.equals(that.property("id").getValue());
        }
        // Value proxies compare every slot, which creates any property not yet touched on both
        // proxies.
        for (final String name : slots.keySet())
            if (!Objects.equals(property(name).getValue(), that.property(name).getValue()))
                return false;
        return true;
    }

    private int hash() {
        if (slots.containsKey("id")) {
            final Object id = property("id").getValue();
            // With no id, the identity hash matches the identity-only equality above. The hash
            // changes once an id is set, so a proxy added to a HashSet before then is no longer
            // found afterwards.
            return id != null ? type.hashCode() * 31 + id.hashCode() : System.identityHashCode(this);
        }
        // Slot order comes from the shared cache, so equal value proxies of one type hash alike.
        int hash = type.hashCode();
        for (final String name : slots.keySet())
            hash = hash * 31 + Objects.hashCode(property(name).getValue());
        return hash;
    }

    /** A proxy met again while it is being described (a child's parent) shows as {@code Type{...}}. */
    private String describe() {
        // The per-thread set is identity-based, so the check never calls equals or hashCode on a
        // handler. Example: a parent whose child points back prints as
        // Parent{children=[Child{parent=Parent{...}}]}.
        if (!DESCRIBING.get().add(this))
            return type.getSimpleName() + "{...}";
        try {
            final StringBuilder sb = new StringBuilder(type.getSimpleName()).append('{');
            String separator = "";
            // Only properties already created and holding a value are shown, in first-access
            // order; an empty list still shows as [].
            for (final Map.Entry<String, Property<Object>> entry : properties.entrySet()) {
                final Object value = entry.getValue().getValue();
                if (value != null) {
                    sb.append(separator).append(entry.getKey()).append('=').append(value);
                    separator = ", ";
                }
            }
            return sb.append('}').toString();
        } finally {
            // Removed in finally so that a later, separate call, even after an exception,
            // describes this proxy in full again.
            DESCRIBING.get().remove(this);
        }
    }

    private static String decapitalize(final String name) {
        // Only the first character changes, unlike the JavaBeans rule that keeps "URL" as is;
        // slotsOf and invoke both use this, so their names agree. The prefix-length checks before
        // each call keep the string non-empty.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** The properties that an interface declares, with their property kind and value type. */
    private static Map<String, Slot> slotsOf(final Class<?> type) {
        // getMethods includes public methods inherited from super-interfaces, in no set order. So
        // slot order, and with it the hash values of value proxies, can differ between runs,
        // though it is fixed within one run.
        return SLOTS.computeIfAbsent(type, t -> {
            final Map<String, Slot> slots = new LinkedHashMap<>();
            for (final Method method : t.getMethods()) {
                final String name = method.getName();
                final int count = method.getParameterCount();
                final boolean propertyMethod = count == 0 && name.endsWith("Property") && name.length() > "Property".length();
                // Reads as (default and not a property method) or static: default getters and
                // static helpers get no slot, while default xProperty() methods do.
                if (method.isDefault() && !propertyMethod || java.lang.reflect.Modifier.isStatic(method.getModifiers()))
                    continue;
                if (count == 0 && name.endsWith("Property") && name.length() > "Property".length()) {
                    final Slot slot = slots.computeIfAbsent(name.substring(0, name.length() - "Property".length()), n -> new Slot());
                    // The property method sets the property kind, and its type argument becomes
                    // the value type only if no getter has set one.
                    slot.propertyType = method.getReturnType();
                    if (slot.valueType == null)
                        slot.valueType = propertyValueType(method.getGenericReturnType());
                } else if (count == 0 && name.startsWith("get") && name.length() > 3) {
                    // A getter's return type always wins: with getFoo() returning Integer and
                    // fooProperty() returning ObjectProperty<Number>, values are fitted to Integer
                    // whichever method comes first.
                    slots.computeIfAbsent(decapitalize(name.substring(3)), n -> new Slot()).valueType = method.getGenericReturnType();
                } else if (count == 0 && name.startsWith("is") && name.length() > 2) {
                    slots.computeIfAbsent(decapitalize(name.substring(2)), n -> new Slot()).valueType = method.getGenericReturnType();
                } else if (count == 1 && name.startsWith("set") && name.length() > 3) {
                    final Slot slot = slots.computeIfAbsent(decapitalize(name.substring(3)), n -> new Slot());
                    // A setter's parameter type is used only when nothing else has given a value
                    // type.
                    if (slot.valueType == null)
                        slot.valueType = method.getGenericParameterTypes()[0];
                }
            }
            return slots;
        });
    }

    private static Type propertyValueType(final Type propertyType) {
        final Class<?> raw = rawClass(propertyType);
        if (raw == null)
            return null;
        // Collection properties get no value type, so their contents are fitted only when a getter
        // or setter declares the element type.
        if (javafx.beans.value.ObservableListValue.class.isAssignableFrom(raw) || javafx.beans.value.ObservableSetValue.class.isAssignableFrom(raw)
                || javafx.beans.value.ObservableMapValue.class.isAssignableFrom(raw))
            return null;
        // A parameterised type yields its first argument: ObjectProperty<BigDecimal> gives
        // BigDecimal, and ReadOnlyProperty<Date> gives Date.
        if (propertyType instanceof ParameterizedType)
            return typeArgument(propertyType, 0);
        // Unparameterised specialised properties map to their boxed type, for example LongProperty
        // to Long and IntegerProperty to Integer.
        if (javafx.beans.value.ObservableStringValue.class.isAssignableFrom(raw)) return String.class;
        if (javafx.beans.value.ObservableBooleanValue.class.isAssignableFrom(raw)) return Boolean.class;
        if (javafx.beans.value.ObservableIntegerValue.class.isAssignableFrom(raw)) return Integer.class;
        if (javafx.beans.value.ObservableLongValue.class.isAssignableFrom(raw)) return Long.class;
        if (javafx.beans.value.ObservableDoubleValue.class.isAssignableFrom(raw)) return Double.class;
        if (javafx.beans.value.ObservableFloatValue.class.isAssignableFrom(raw)) return Float.class;
        return null;
    }

    /**
     * propertyType stays null when only a getter or setter names the slot, which gives an object
     * property; a null valueType turns off fitting.
     */
    private static final class Slot {
        private Class<?> propertyType;
        private Type valueType;
    }
}
