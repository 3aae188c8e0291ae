// Stand-in for the trading server's back-office services (broker, back-office accounts, risk, PIMS,
// GBST and Summit), part of the stand-in server in stubs/.
package au.com.bravitro.trademax.stubserver.backoffice;

import au.com.bravitro.trademax.stubserver.StubServices;

import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.Invocation;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.dionglobal.trademax.shared.InvocationResult;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Stand-in for the trading server's back-office services: answers the invocations of the client's
 * back-office contexts from a {@link BackOfficeStore}. A context method is found by its service
 * name, method name and arity. A few methods have their own handlers (the per-context classes
 * beside this one); every other is answered from its result type and {@link Criteria}: a list holds
 * the stored entities of its element type that the arguments select; an entity is the first such one,
 * or, for a result or scan type that holds lists, one made of the selected entities with its totals
 * summed, with a successful call status where its type carries one; a save, add, update or action
 * call stores the entity it is given (replacing the stored one of the same id) and answers with it
 * or with a call status; a value is the like-named fact of the account or property of a selected
 * entity. An account id that no account of the store has fails the call. A send or validate call
 * stores nothing and answers with a call status.
 */
public final class BackOfficeServices {

    private static final String[] CONTEXTS = { "service.BrokerBackOfficeContext", "service.BackOfficeAccountContext", "service.RiskContext",
            "service.PimsContext", "gbst.GbstContext", "summit.SummitContext" };
    /** The names under which some members hold a summed value. */
    private static final Map<String, List<String>> SUMMED_AS = Map.of("consideration", List.of("value"), "nett", List.of("settleValue", "netValue"),
            "chessUnits", List.of("chessRegUnits"), "units", List.of("contractUnits", "availableUnits"));
    static final String CALL_STATUS = BackOfficeStore.DOMAIN + ".broker.BrokerCallStatusProxy";

    /** One service method's own answer. */
    interface Handler {
        Object handle(Object[] args) throws Failure;
    }

    /** The failure a call ends in, as the client receives it. */
    static final class Failure extends Exception {
        final InvocationFailure failure;

        Failure(final String message) {
            super(message);
            failure = new InvocationFailure(message);
        }
    }

    final BackOfficeStore store;
    /** Where a new account is listed as well: the trading services' accounts. */
    public Consumer<EntityDescriptor> accountOpened = account -> { };
    private final Map<String, Method> methods = new HashMap<>();
    private final Set<String> services = new LinkedHashSet<>();
    private final Map<String, Handler> handlers = new HashMap<>();

    public BackOfficeServices(final Path dataFile) throws IOException {
        store = BackOfficeStore.load(dataFile);
        for (final String context : CONTEXTS)
            StubServices.contextMethods("au.com.bravitro.trademax.client." + context).forEach((key, method) -> {
                services.add(key.substring(0, key.indexOf('/')));
                methods.put(key, method);
            });
        BrokerBackOfficeHandlers.register(this);
        PimsHandlers.register(this);
        RiskHandlers.register(this);
        SummitHandlers.register(this);
    }

    /** Whether the service is a back-office one, answered here. */
    public boolean serves(final String service) {
        return services.contains(service);
    }

    void handle(final String service, final String method, final int arity, final Handler handler) {
        handlers.put(service + "/" + method + "/" + arity, handler);
    }

    /** The result of one invocation of a back-office service. */
    public InvocationResult invoke(final Invocation invocation) {
        final Object[] args = invocation.getParameters() == null ? new Object[0] : invocation.getParameters();
        final String key = invocation.getService() + "/" + invocation.getMethod() + "/" + args.length;
        try {
            final Method method = methods.get(key);
            if (method == null)
                throw new Failure("No such service method: " + invocation.getService() + "." + invocation.getMethod());
            checkAccounts(args);
            final Handler handler = handlers.get(key);
            return InvocationResult.success(handler != null ? handler.handle(args) : answer(method, args));
        } catch (final Failure e) {
            return InvocationResult.failure(e.failure);
        }
    }

    /** An account id among the arguments that no account of the store has fails the call. */
    private void checkAccounts(final Object[] args) throws Failure {
        for (final Object arg : args)
            for (final Object each : arg instanceof Collection ? (Collection<?>) arg : List.of(arg == null ? "" : arg))
                if (each instanceof EntityDescriptor && ((EntityDescriptor) each).getType().endsWith(".AccountIdProxy")
                        && !store.knowsAccount(BackOfficeStore.accountNumber(each)))
                    throw new Failure("Unknown account " + BackOfficeStore.accountNumber(each));
    }

    // ---- answers worked out from the result type

    /** The generic answer of a context method, for a handler that first adjusts the arguments. */
    Object answer(final String service, final String method, final Object[] args) throws Failure {
        return answer(methods.get(service + "/" + method + "/" + args.length), args);
    }

    private Object answer(final Method method, final Object[] args) throws Failure {
        final Type result = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
        final Criteria criteria = Criteria.of(method.getParameterTypes(), args);
        final String name = method.getName();
        final Class<?> raw = raw(result);
        if (name.matches("(save|add|action|update|create|selectOrUpdate|send|delete|run|build).*"))
            return maintain(name, args, raw);
        if (Collection.class.isAssignableFrom(raw)) {
            final Type element = typeArgument(result, 0);
            final Collection<Object> found = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            if (raw(element).isInterface())
                found.addAll(find(raw(element).getName(), criteria));
            else
                found.addAll(facts(criteria, propertyName(name)) instanceof Collection ? (Collection<?>) facts(criteria, propertyName(name)) : List.of());
            return found;
        }
        if (Map.class.isAssignableFrom(raw))
            return new LinkedHashMap<>();
        if (raw.isInterface())
            return withStatus(compose(result, criteria, 0), raw, status(true, "Found: " + raw.getSimpleName()));
        return value(name, criteria, raw);
    }

    /** The stored entities of the type that the criteria select, as many as they allow. */
    List<EntityDescriptor> find(final String type, final Criteria criteria) {
        final List<EntityDescriptor> found = new ArrayList<>();
        for (final EntityDescriptor entity : store.all(type))
            if (found.size() < criteria.limit && criteria.matches(entity))
                found.add(entity);
        return found;
    }

    /**
     * The first selected entity of the type; else, for a type that holds lists (a result, a scan, an
     * exposure), one made of the selected entities of its members' types, its totals summed; else null.
     */
    EntityDescriptor compose(final Type type, final Criteria criteria, final int depth) {
        final Class<?> raw = raw(type);
        final List<EntityDescriptor> stored = find(raw.getName(), criteria);
        if (!stored.isEmpty())
            return stored.get(0);
        if (depth > 2 || store.hasType(raw.getName()))
            return null;
        final EntityDescriptor made = new EntityDescriptor(raw.getName());
        boolean holdsLists = false;
        final List<Object> members = new ArrayList<>();
        for (final Map.Entry<String, Type> property : properties(raw, type).entrySet()) {
            final Class<?> propertyType = raw(property.getValue());
            if (Collection.class.isAssignableFrom(propertyType) && raw(typeArgument(property.getValue(), 0)).isInterface()) {
                holdsLists = true;
                final List<EntityDescriptor> list = find(raw(typeArgument(property.getValue(), 0)).getName(), criteria);
                members.addAll(list);
                made.getProperties().put(property.getKey(), list);
            } else if (propertyType.isInterface() && !propertyType.getName().endsWith("IdProxy") && propertyType != raw) {
                final EntityDescriptor member = compose(property.getValue(), criteria, depth + 1);
                if (member != null)
                    made.getProperties().put(property.getKey(), member);
            }
        }
        if (!holdsLists && made.getProperties().isEmpty())
            return null;
        // A "totalX" is the sum of the members' "x" (a Summit note's consideration is its "value", its nett its "settleValue", a broker note's its "netValue", a PIMS holding's CHESS units its "chessRegUnits", a PIMS scanned note's units its "contractUnits", a broker holding's its "availableUnits").
        for (final Map.Entry<String, Type> property : properties(raw, type).entrySet())
            if (property.getKey().startsWith("total") && raw(property.getValue()) == BigDecimal.class) {
                final String summed = Character.toLowerCase(property.getKey().charAt(5)) + property.getKey().substring(6);
                BigDecimal total = BigDecimal.ZERO;
                for (final Object member : members) {
                    final Map<String, Object> values = ((EntityDescriptor) member).getProperties();
                    final Object value = summed(values, summed);
                    if (value instanceof Number)
                        total = total.add(new BigDecimal(value.toString()));
                }
                made.getProperties().put(property.getKey(), total);
            }
        if (raw.getSimpleName().equals("AdviserPerformanceProxy"))
            made.getProperties().put("statistics", statistics(members));
        return made;
    }

    /** A performance's statistics: per adviser of its notes, their brokerage and consideration by the month of their date. */
    private static List<EntityDescriptor> statistics(final List<Object> notes) {
        final Map<String, Map<Date, EntityDescriptor>> byAdviser = new TreeMap<>();
        for (final Object each : notes) {
            final Map<String, Object> note = ((EntityDescriptor) each).getProperties();
            final Object adviser = note.getOrDefault("adviserCode", note.get("advisorCode"));
            final Date date = note.values().stream().map(BackOfficeStore::date).filter(Objects::nonNull).findFirst().orElse(null);
            if (adviser == null || date == null)
                continue;
            final Date month = Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
            final Map<String, Object> statistic = byAdviser.computeIfAbsent(adviser.toString(), code -> new TreeMap<>()).computeIfAbsent(month, start -> {
                final EntityDescriptor made = new EntityDescriptor(BackOfficeStore.DOMAIN + ".pims.PerformanceStatisticProxy");
                made.getProperties().put("month", start);
                return made;
            }).getProperties();
            for (final String summed : new String[] { "brokerage", "consideration" })
                statistic.put(summed, amount(statistic.get(summed)).add(amount(summed(note, summed))));
        }
        final List<EntityDescriptor> statistics = new ArrayList<>();
        byAdviser.forEach((code, months) -> {
            final EntityDescriptor adviser = new EntityDescriptor(BackOfficeStore.DOMAIN + ".AdviserCodeIdProxy");
            adviser.getProperties().put("adviserCode", code);
            final EntityDescriptor ofAdviser = new EntityDescriptor(BackOfficeStore.DOMAIN + ".pims.AdviserPerformanceStatisticsProxy");
            ofAdviser.getProperties().put("adviserCodeId", adviser);
            ofAdviser.getProperties().put("statistics", new ArrayList<>(months.values()));
            statistics.add(ofAdviser);
        });
        return statistics;
    }

    /** A member's value of the name, or under its other name (SUMMED_AS). */
    private static Object summed(final Map<String, Object> values, final String name) {
        Object value = values.get(name);
        for (final String alias : SUMMED_AS.getOrDefault(name, List.of()))
            value = value == null ? values.get(alias) : value;
        return value;
    }

    private static BigDecimal amount(final Object value) {
        return value instanceof Number ? new BigDecimal(value.toString()) : BigDecimal.ZERO;
    }

    /** A value: the like-named fact of the account, or property of a selected entity; "hasX" whether an X is selected. */
    private Object value(final String name, final Criteria criteria, final Class<?> target) {
        final String property = propertyName(name);
        final Object fact = facts(criteria, property);
        if (fact != null)
            return fit(fact, target);
        final List<EntityDescriptor> selected = new ArrayList<>();
        for (final String type : store.types())
            if (!type.equals(BackOfficeStore.ACCOUNT) || criteria.texts.isEmpty())
                selected.addAll(find(type, criteria));
        for (final EntityDescriptor entity : selected)
            if (entity.getProperties().get(property) != null)
                return fit(entity.getProperties().get(property), target);
        if (target == Boolean.class) {
            if (!name.startsWith("has"))
                return false;
            final String wanted = name.substring(3).replaceFirst("s$", "");
            return selected.stream().anyMatch(entity -> entity.getType().endsWith(wanted + "Proxy") && BackOfficeStore.accountNumber(entity) != null);
        }
        if (target == byte[].class) {
            final StringBuilder report = new StringBuilder(name).append(" for ").append(criteria.accounts).append('\n');
            for (final EntityDescriptor entity : selected)
                if (BackOfficeStore.accountNumber(entity) != null && !entity.getType().equals(BackOfficeStore.ACCOUNT))
                    report.append(entity.getType().substring(entity.getType().lastIndexOf('.') + 1)).append(' ').append(entity.getProperties()).append('\n');
            return report.toString().getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The fact of the first account the criteria name, else of every account ("*"). */
    Object facts(final Criteria criteria, final String property) {
        for (final String account : criteria.accounts) {
            final Map<String, Object> fact = store.facts.get(account);
            if (fact != null && fact.containsKey(property))
                return fact.get(property);
        }
        final Map<String, Object> common = store.facts.get("*");
        return common == null ? null : common.get(property);
    }

    /**
     * A maintenance call: stores the entity it is given (a delete removes the one of the id given), and
     * answers with the stored entity, a call status, or the count of changed rows. A SELECT (mode 1) of a
     * select-or-update reads the stored one instead.
     */
    Object maintain(final String name, final Object[] args, final Class<?> result) throws Failure {
        if (name.startsWith("delete")) {
            final EntityDescriptor gone = store.types().stream().flatMap(type -> store.all(type).stream())
                    .filter(entity -> BackOfficeStore.same(entity.getProperties().get("id"), args[0])).findFirst()
                    .orElseThrow(() -> new Failure("Unknown id " + args[0]));
            store.remove(gone);
            return null;
        }
        EntityDescriptor given = null;
        for (final Object arg : args)
            if (given == null && arg instanceof EntityDescriptor && !((EntityDescriptor) arg).getType().endsWith("IdProxy"))
                given = (EntityDescriptor) arg;
        if (given == null) {
            // A run changes nothing stored; it answers with what its arguments select.
            if (result == Void.class)
                return null;
            return compose(result, Criteria.of(new Class<?>[args.length], args), 0);
        }
        final EntityDescriptor stored;
        if (name.startsWith("selectOrUpdate") && BackOfficeStore.same(given.getProperties().get("mode"), 1)) {
            final Criteria criteria = new Criteria();
            final String account = BackOfficeStore.accountNumber(given);
            if (account != null)
                criteria.accounts.add(account);
            final List<EntityDescriptor> found = find(given.getType(), criteria);
            stored = found.isEmpty() ? given : found.get(0);
        } else if (name.matches("(validate|build|send).*")) {
            stored = given;
        } else {
            stored = upsert(given);
        }
        if (result == Void.class)
            return null;
        if (result == Integer.class)
            return 1;
        final EntityDescriptor status = status(true, (name.startsWith("send") ? "Request sent: " : name.startsWith("validate") ? "Valid: " : "Saved: ")
                + stored.getType().substring(stored.getType().lastIndexOf('.') + 1));
        if (result.getName().equals(CALL_STATUS) || !result.getName().equals(stored.getType()))
            return status;
        return withStatus(stored, result, status);
    }

    /** An entity of a type that carries a call status answers as the stored one with the status of this call; else (or none) as it is. */
    private static EntityDescriptor withStatus(final EntityDescriptor stored, final Class<?> type, final EntityDescriptor status) {
        if (stored == null || Arrays.stream(type.getMethods()).noneMatch(method -> method.getName().equals("callStatusProperty")))
            return stored;
        final EntityDescriptor answer = new EntityDescriptor(stored.getType());
        answer.getProperties().putAll(stored.getProperties());
        answer.getProperties().put("callStatus", status);
        return answer;
    }

    /** Stores the entity: over the stored one of its id, or of its account when it updates (mode 3) without one; else as new. */
    EntityDescriptor upsert(final EntityDescriptor given) {
        EntityDescriptor stored = null;
        for (final EntityDescriptor candidate : store.all(given.getType()))
            if (given.getProperties().get("id") != null ? BackOfficeStore.same(candidate.getProperties().get("id"), given.getProperties().get("id"))
                    : BackOfficeStore.same(given.getProperties().get("mode"), 3) && BackOfficeStore.accountNumber(given) != null
                            && BackOfficeStore.accountNumber(given).equals(BackOfficeStore.accountNumber(candidate)))
                stored = candidate;
        if (stored == null) {
            stored = new EntityDescriptor(given.getType());
            stored.getProperties().putAll(given.getProperties());
            stored.getProperties().remove("id");
            store.add(stored);
        } else {
            for (final Map.Entry<String, Object> entry : given.getProperties().entrySet())
                if (!entry.getKey().equals("id"))
                    stored.getProperties().put(entry.getKey(), entry.getValue());
        }
        return stored;
    }

    static EntityDescriptor status(final boolean success, final String message) {
        final EntityDescriptor status = new EntityDescriptor(CALL_STATUS);
        status.getProperties().put("success", success);
        status.getProperties().put("statusCode", success ? BigDecimal.ZERO : BigDecimal.ONE);
        status.getProperties().put("message", message);
        return status;
    }

    // ---- types

    static Class<?> raw(final Type type) {
        if (type instanceof Class)
            return (Class<?>) type;
        if (type instanceof ParameterizedType)
            return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    static Type typeArgument(final Type type, final int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    /** A proxy's properties and their value types ({@code xProperty()}, {@code getX()}, {@code isX()}), its type variables resolved. */
    static Map<String, Type> properties(final Class<?> proxy, final Type asUsed) {
        final Map<String, Type> properties = new LinkedHashMap<>();
        for (final Method method : proxy.getMethods()) {
            if (method.getParameterCount() > 0 || method.isDefault() || method.getDeclaringClass() == Object.class)
                continue;
            final String name = method.getName();
            Type type = method.getGenericReturnType();
            if (type instanceof TypeVariable && asUsed instanceof ParameterizedType)
                type = typeArgument(asUsed, 0);
            String property = null;
            if (name.endsWith("Property") && name.length() > 8) {
                property = name.substring(0, name.length() - 8);
                final String simple = raw(type).getSimpleName();
                if (simple.startsWith("List") || simple.startsWith("ObservableList"))
                    type = listOf(type instanceof ParameterizedType ? typeArgument(type, 0) : Object.class, asUsed);
                else if (type instanceof ParameterizedType && simple.matches("(Object|ReadOnlyObject)Property"))
                    type = typeArgument(type, 0);
                else
                    type = simple.startsWith("String") ? String.class : simple.startsWith("Boolean") ? Boolean.class : Object.class;
            } else if (name.startsWith("get") && name.length() > 3) {
                property = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            } else if (name.startsWith("is") && name.length() > 2) {
                property = Character.toLowerCase(name.charAt(2)) + name.substring(3);
            }
            if (property != null && (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof TypeVariable))
                type = listOf(typeArgument(asUsed, 0), asUsed);
            if (property != null)
                properties.putIfAbsent(property, type);
        }
        return properties;
    }

    private static Type listOf(final Type element, final Type asUsed) {
        final Type resolved = element instanceof TypeVariable ? typeArgument(asUsed, 0) : element;
        return new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return new Type[] { resolved };
            }

            @Override
            public Type getRawType() {
                return List.class;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
    }

    /** "getCMTBalance" gives "CMTBalance", "isTradePermitted" "tradePermitted", "hasNotes" "hasNotes". */
    static String propertyName(final String method) {
        final String bare = method.replaceFirst("^(get|is|find)(?=[A-Z])", "");
        return bare.length() > 1 && Character.isUpperCase(bare.charAt(1)) ? bare : Character.toLowerCase(bare.charAt(0)) + bare.substring(1);
    }

    /** A value of the data file as the result type wants it. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object fit(final Object value, final Class<?> target) {
        if (value instanceof String && target.isEnum())
            return Enum.valueOf((Class) target, (String) value);
        if (value instanceof Number && target == BigDecimal.class)
            return new BigDecimal(value.toString());
        if (value instanceof Number && target == Integer.class)
            return ((Number) value).intValue();
        if (value != null && target == String.class)
            return value.toString();
        return value;
    }
}
