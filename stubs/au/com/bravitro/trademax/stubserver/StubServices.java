// Stand-in for the trading server's front-office services: answers the client's request contexts from
// the stand-in server's in-memory state.
package au.com.bravitro.trademax.stubserver;

import au.com.bravitro.trademax.client.context.MethodMapping;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.stubserver.StubStore.User;
import au.com.bravitro.trademax.stubserver.marketdata.Alerts;

import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.EntityId;
import com.dionglobal.trademax.shared.Invocation;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.dionglobal.trademax.shared.InvocationResult;
import com.dionglobal.trademax.shared.OrderStatusFailure;
import com.dionglobal.trademax.shared.VersionedEntityId;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Stand-in for the trading server's front-office services: answers the invocations that the client's
 * request contexts send, from the {@link StubStore}. A context method is found by its service name
 * ({@code @ServiceMapping}, or a {@code @MethodMapping} override), its method name and its arity;
 * watch lists, user settings, orders, passwords, MFA, terms, consensus estimates, company statements, chart bars, exact instrument codes and recorded advice have their own handlers, and every
 * other method is answered from its result type: a list or an entity is what the store holds of that
 * type that matches the arguments, a value is the like-named property of such an entity, and a
 * void call stores, or removes, the entities it is given.
 */
public final class StubServices {

    private static final Logger LOG = Logger.getLogger(StubServices.class.getName());

    /** The front-office contexts; the back-office ones are answered elsewhere. */
    private static final String[] CONTEXTS = { "AccountInterestContext", "AdviceContext", "AdviserTradingContext", "AlertManagementContext",
            "AuthoriserTradingContext", "ChartIQContext", "ChartingContext", "ClientContext", "CompanyContext", "DirectMarketAccessContext",
            "ExternalHoldingContext", "MarketDirectTradingContext", "NewsContext", "OperatorTradingContext", "OrderAllocationsContext",
            "OrderFillContext", "OrderPadContext", "PerformanceContext", "SecurityContext", "TRContext", "TRWatchListContext", "UserMessageContext",
            "UserSettingsContext", "UserTermsAndConditionsContext", "WatchListContext" };

    private static final String DOMAIN = "au.com.bravitro.trademax.client.domain.";
    static final String ORDER = DOMAIN + "trading.OrderHistoryBeanProxy";
    private static final String ACCOUNT = DOMAIN + "AccountProxy";

    /** One service method's answer. */
    private interface Handler {
        Object handle(User user, Object[] args) throws Failure;
    }

    /** The failure a call ends in, as the client receives it. */
    static final class Failure extends Exception {
        private final InvocationFailure failure;

        Failure(final InvocationFailure failure) {
            super(failure.getMessage());
            this.failure = failure;
        }
    }

    private final StubStore store;
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    /** Makes a tailor-made combination on the market (the market-data feed's): legs of instrument id, buys and ratio, and whether it is a debit. */
    BiFunction<List<Object[]>, Boolean, Integer> combinations;
    /** The instrument id of an option series' underlying in the market-data feed, null for an instrument that is no option series. */
    Function<Integer, Integer> underlyings;
    /** Cancels one side of a deal in the market-data books: gives why it can't be, or null once it is. */
    interface TradeCancels {
        String cancel(Integer instrumentId, int tradeSlipNumber, boolean buy);
    }

    TradeCancels trades;
    /** Crosses a client's buy order with its sell order on the market, at a price; one of them null crosses the other with the book. */
    interface Crosses {
        void cross(EntityDescriptor buy, EntityDescriptor sell, BigDecimal price);
    }

    Crosses crosses;
    /** The crossings started on the market and not yet ended or entered: the volume by instrument id. */
    private final Map<Integer, Object> crossings = new HashMap<>();

    StubServices(final StubStore store) {
        this.store = store;
        for (final String context : CONTEXTS)
            methods.putAll(contextMethods("au.com.bravitro.trademax.client.service." + context));
        registerAccountHandlers();
        registerWatchListHandlers("WatchListService", DOMAIN + "WatchListProxy", "instrumentCodes");
        registerWatchListHandlers("TRWatchListService", DOMAIN + "TRWatchListProxy", "rics");
        registerOrderHandlers();
        registerAllocationHandlers();
        registerLayoutHandlers();
        registerCompanyHistoryHandlers();
        registerEstimateHandlers();
        registerChartHandlers();
        registerAdviceHandlers();
        registerDirectMarketHandlers();
        // A notification acknowledged is no longer held for the user.
        handlers.put("UserMessageFacade/acknowledgeMessage", (user, args) -> acknowledge(List.of(args[0])));
        handlers.put("UserMessageFacade/acknowledgeMessages", (user, args) -> acknowledge((Collection<?>) args[0]));
    }

    private Object acknowledge(final Collection<?> ids) {
        for (final EntityDescriptor message : store.all(Alerts.MESSAGES))
            if (ids.stream().anyMatch(id -> StubStore.same(message.getProperties().get("id"), id)))
                store.remove(Alerts.MESSAGES, message);
        return null;
    }

    /**
     * The methods of a request context by "service/method/arity": the service is its
     * {@code @ServiceMapping} (or the class name), both overridden by a method's {@code @MethodMapping}.
     * A context class that isn't there gives none.
     */
    public static Map<String, Method> contextMethods(final String context) {
        final Map<String, Method> found = new HashMap<>();
        final Class<?> type;
        try {
            type = Class.forName(context);
        } catch (final ClassNotFoundException | LinkageError e) {
            LOG.warning("Context not available: " + context);
            return found;
        }
        final ServiceMapping serviceMapping = type.getAnnotation(ServiceMapping.class);
        for (final Method method : type.getDeclaredMethods()) {
            String service = serviceMapping != null ? serviceMapping.value() : type.getName();
            String name = method.getName();
            final MethodMapping mapping = method.getAnnotation(MethodMapping.class);
            if (mapping != null && !mapping.service().trim().isEmpty())
                service = mapping.service();
            if (mapping != null && !mapping.method().trim().isEmpty())
                name = mapping.method();
            found.put(service + "/" + name + "/" + method.getParameterCount(), method);
        }
        return found;
    }

    /** The result of one invocation by the signed-in user. */
    InvocationResult invoke(final User user, final Invocation invocation) {
        final String service = invocation.getService();
        final Object[] args = invocation.getParameters() == null ? new Object[0] : invocation.getParameters();
        try {
            final Handler handler = handlers.get(service + "/" + invocation.getMethod());
            if (handler != null)
                return InvocationResult.success(handler.handle(user, args));
            final Method method = methods.get(service + "/" + invocation.getMethod() + "/" + args.length);
            if (method == null)
                throw new Failure(new InvocationFailure("No such service method: " + service + "." + invocation.getMethod()));
            return InvocationResult.success(answer(method, args));
        } catch (final Failure e) {
            return InvocationResult.failure(e.failure);
        }
    }

    // ---- answers worked out from the result type

    private Object answer(final Method method, final Object[] args) throws Failure {
        final Type result = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
        final String name = method.getName();
        final Class<?>[] parameterTypes = method.getParameterTypes();
        int limit = Integer.MAX_VALUE;
        final List<Object> criteria = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            // An int after the first argument is a maximum count (maxResults, limit).
            if (i > 0 && parameterTypes[i] == int.class && ((Integer) args[i]) > 0)
                limit = (Integer) args[i];
            else if (i == 0 || parameterTypes[i] != int.class)
                criteria.add(args[i]);
        }
        checkAccounts(criteria);
        checkDateRange(criteria);
        final boolean exact = name.contains("Exact");
        final Class<?> target = result instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) result).getRawType()
                : result instanceof Class ? (Class<?>) result : Object.class;
        if (Collection.class.isAssignableFrom(target)) {
            final Type element = ((ParameterizedType) result).getActualTypeArguments()[0];
            if (element instanceof Class && ((Class<?>) element).isInterface()) {
                final List<EntityDescriptor> found = find(((Class<?>) element).getName(), criteria, exact);
                return new ArrayList<>(found.subList(0, Math.min(limit, found.size())));
            }
        }
        if (result == Void.class)
            return update(name, args);
        // The other trading calls act on the order they name.
        if (result == tradingResultType() && args.length > 0 && args[0] instanceof EntityId) {
            final EntityDescriptor order = openOrder(args[0]);
            return name.startsWith("cancel") ? cancel(order) : tradingResult(order);
        }
        if (target.isInterface() && !Collection.class.isAssignableFrom(target)) {
            final List<EntityDescriptor> found = find(target.getName(), criteria, exact);
            if (found.isEmpty())
                throw new Failure(new InvocationFailure("Not found: " + target.getSimpleName() + " for " + criteria));
            return found.get(0);
        }
        // A value: the like-named property of an entity that matches the arguments.
        final String property = propertyName(name);
        for (final EntityDescriptor entity : store.everything())
            if (entity.getProperties().containsKey(property) && matchesAll(entity, criteria, exact))
                return fit(entity.getProperties().get(property), target);
        if (target == Boolean.class)
            return store.everything().stream().anyMatch(entity -> matchesAll(entity, criteria, true) && !criteria.isEmpty());
        if (target == byte[].class)
            return report(name, criteria);
        return Collection.class.isAssignableFrom(target) ? new ArrayList<>() : null;
    }

    /** A value of the data file as the result type wants it: a number of its kind, an enum constant for a name. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object fit(final Object value, final Class<?> target) {
        if (value instanceof String && target.isEnum())
            return Enum.valueOf((Class) target, (String) value);
        if (value instanceof Number && target == BigDecimal.class)
            return new BigDecimal(value.toString());
        if (value instanceof Number && target == Long.class)
            return ((Number) value).longValue();
        return value;
    }

    private static Class<?> tradingResultType() {
        try {
            return Class.forName(DOMAIN + "trading.TradingResultProxy");
        } catch (final ClassNotFoundException e) {
            return null;
        }
    }

    /** "getDefaultCrossReference" gives "defaultCrossReference", "isOption" "option". */
    private static String propertyName(final String method) {
        final String bare = method.replaceFirst("^(get|is|has|find|check)(?=[A-Z])", "");
        return bare.length() > 1 && Character.isUpperCase(bare.charAt(1)) ? bare : Character.toLowerCase(bare.charAt(0)) + bare.substring(1);
    }

    /** A plain text report of what the store holds for the arguments. */
    private byte[] report(final String name, final List<Object> criteria) {
        final StringBuilder text = new StringBuilder(name).append(" for ").append(criteria).append('\n');
        for (final EntityDescriptor entity : store.everything())
            if (!criteria.isEmpty() && matchesAll(entity, criteria, false) && !entity.getType().equals(ACCOUNT))
                text.append(entity.getType().substring(entity.getType().lastIndexOf('.') + 1)).append(' ').append(entity.getProperties()).append('\n');
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A void call: stores the entities given to it, or removes the ones it names. */
    private Object update(final String name, final Object[] args) throws Failure {
        final boolean removes = name.matches("(remove|delete|clear|cancel|dismiss).*");
        for (final Object arg : args) {
            if (arg instanceof EntityDescriptor && !((EntityDescriptor) arg).getType().endsWith("IdProxy")) {
                final EntityDescriptor entity = (EntityDescriptor) arg;
                final EntityDescriptor stored = store.byId(entity.getType(), entity.getProperties().get("id"));
                if (removes) {
                    if (stored == null || !store.remove(entity.getType(), stored))
                        throw new Failure(new InvocationFailure("Unknown " + entity.getType() + ": " + entity.getProperties().get("id")));
                } else if (name.matches("(create|add|save|update|insert|set|put).*")) {
                    if (stored != null)
                        store.remove(entity.getType(), stored);
                    else if (hasId(entity.getType()) && entity.getProperties().get("id") == null)
                        entity.getProperties().put("id", store.newId());
                    store.add(entity.getType(), entity);
                }
            } else if (name.matches("(activate|deactivate).*") && arg instanceof Integer) {
                final EntityDescriptor entity = store.everything().stream().filter(candidate -> StubStore.same(candidate.getProperties().get("id"), arg))
                        .findFirst().orElseThrow(() -> new Failure(new InvocationFailure("Unknown id " + arg)));
                entity.getProperties().put("active", name.startsWith("activate"));
            } else if (removes && (arg instanceof Integer || arg instanceof EntityId)) {
                boolean removed = false;
                for (final EntityDescriptor entity : store.everything())
                    if (StubStore.same(entity.getProperties().get("id"), arg instanceof EntityId ? ((EntityId<?>) arg).getId() : arg))
                        removed |= store.remove(entity.getType(), entity);
                if (!removed)
                    throw new Failure(new InvocationFailure("Unknown id " + arg));
            }
        }
        return null;
    }

    private static boolean hasId(final String type) {
        try {
            for (final Method method : Class.forName(type).getMethods())
                if (method.getName().equals("getId") || method.getName().equals("idProperty"))
                    return true;
        } catch (final ClassNotFoundException e) {
            // not a proxy type the client knows
        }
        return false;
    }

    private List<EntityDescriptor> find(final String type, final List<Object> criteria, final boolean exact) {
        final List<EntityDescriptor> found = new ArrayList<>();
        for (final EntityDescriptor entity : store.all(type))
            if (matchesAll(entity, criteria, exact))
                found.add(entity);
        return found;
    }

    private static boolean matchesAll(final EntityDescriptor entity, final List<Object> criteria, final boolean exact) {
        if (!StubStore.inRange(entity, criteria))
            return false;
        for (final Object criterion : criteria)
            if (!StubStore.matches(entity, criterion, exact))
                return false;
        return true;
    }

    /** An account id among the arguments that no account of the store has fails the call. */
    private void checkAccounts(final List<Object> criteria) throws Failure {
        for (final Object criterion : criteria)
            if (criterion instanceof EntityDescriptor && ((EntityDescriptor) criterion).getType().equals(DOMAIN + "AccountIdProxy")
                    && store.all(ACCOUNT).stream().noneMatch(account -> StubStore.same(account.getProperties().get("accountId"), criterion)))
                throw new Failure(new InvocationFailure("Unknown account " + ((EntityDescriptor) criterion).getProperties().get("accountNumber")));
    }

    /** Criteria whose from date is after their to date fail the call, as the client's own date range rule has it. */
    private static void checkDateRange(final List<Object> criteria) throws Failure {
        for (final Object criterion : criteria)
            if (criterion instanceof EntityDescriptor) {
                final Object from = ((EntityDescriptor) criterion).getProperties().get("fromDate");
                final Object to = ((EntityDescriptor) criterion).getProperties().get("toDate");
                if (from instanceof Date && to instanceof Date && ((Date) from).after((Date) to))
                    throw new Failure(new InvocationFailure("The from date must not be after the to date"));
            }
    }

    private static EntityDescriptor entity(final String type, final Object... properties) {
        final EntityDescriptor entity = new EntityDescriptor(type);
        for (int i = 0; i < properties.length; i += 2)
            entity.getProperties().put((String) properties[i], properties[i + 1]);
        return entity;
    }

    // ---- the signed-in user: current user, settings, passwords, MFA, terms and conditions

    private void registerAccountHandlers() {
        handlers.put("SecurityFacade/getCurrentUser", (user, args) -> store.byId(StubStore.USER, user.id));
        handlers.put("UserSettingsFacade/getUserSettings", (user, args) -> {
            for (final EntityDescriptor settings : store.all(DOMAIN + "UserSettingsProxy@" + user.username))
                if (StubStore.same(settings.getProperties().get("settingsType"), args[0]))
                    return entity(DOMAIN + "UserSettingsProxy", "value", settings.getProperties().get("value"));
            return null;
        });
        // The offset is kept with the value; each type holds the value last sent.
        handlers.put("UserSettingsFacade/updateUserSettings", (user, args) -> {
            final String key = DOMAIN + "UserSettingsProxy@" + user.username;
            for (final EntityDescriptor settings : store.all(key))
                if (StubStore.same(settings.getProperties().get("settingsType"), args[0]))
                    store.remove(key, settings);
            store.add(key, entity(DOMAIN + "UserSettingsProxy", "settingsType", ((Enum<?>) args[0]).name(), "offset", args[1], "value", args[2]));
            return null;
        });
        handlers.put("AccountInterestFacade/createOrUpdateAccountInterest", (user, args) -> {
            checkAccounts(List.of(args[0]));
            final String type = DOMAIN + "interest.AccountInterestProxy";
            final EntityDescriptor interest = find(type, List.of(args[0]), true).stream().findFirst().orElseGet(() -> {
                final EntityDescriptor created = entity(type, "accountId", args[0]);
                store.add(type, created);
                return created;
            });
            interest.getProperties().put("interest", args[1]);
            return null;
        });
        // An account with no interest stored has none, and so has no account.
        handlers.put("AccountInterestFacade/findAccountInterest", (user, args) -> {
            if (args[0] == null)
                return null;
            checkAccounts(List.of(args[0]));
            return find(DOMAIN + "interest.AccountInterestProxy", List.of(args[0]), true).stream().findFirst().orElse(null);
        });
        handlers.put("ClientFacade/checkPasswordStrength", (user, args) -> passwordProblem((String) args[0]) == null ? "Strong" : "Weak");
        handlers.put("ClientFacade/changePassword", (user, args) -> {
            if (!user.password.equals(args[0]) || passwordProblem((String) args[1]) != null)
                return false;
            user.password = (String) args[1];
            user.passwordChangeRequired = false;
            return true;
        });
        // The MFA type of a user with MFA enabled (a code to ask for); none while it is not.
        handlers.put("ClientFacade/getMFAType", (user, args) -> user.mfaCode == null ? null : enumConstant(DOMAIN + "types.MFATypeProxy", "TOTP"));
        // The stand-in has no authenticator: the secret it hands out is the code it then asks for, and the
        // barcode (Base64 image bytes, as the client decodes it) is a blank placeholder image.
        handlers.put("ClientFacade/initialiseEnableMFA", (user, args) -> {
            user.resetCode = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
            return entity(DOMAIN + "MFAInfoProxy", "secret", user.resetCode, "barcode",
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");
        });
        handlers.put("ClientFacade/verifyEnableMFA", (user, args) -> {
            if (user.resetCode == null || !user.resetCode.equals(args[0]))
                return false;
            user.mfaCode = user.resetCode;
            user.resetCode = null;
            user.mfaEnrollmentRequired = false;
            return true;
        });
        handlers.put("ClientFacade/disableMFA", (user, args) -> {
            if (user.mfaCode == null || !user.mfaCode.equals(args[0]))
                return false;
            user.mfaCode = null;
            return true;
        });
        final String terms = DOMAIN + "TermsAndConditionsProxy";
        handlers.put("UserTermsAndConditionsFacade/check",
                (user, args) -> entity(DOMAIN + "UserTermsAndConditionsResponseProxy", "accepted", user.termsAccepted, "termsAndConditions", store.all(terms)));
        handlers.put("UserTermsAndConditionsFacade/update", (user, args) -> {
            final List<?> accepted = (List<?>) args[0];
            user.termsAccepted = store.all(terms).stream().allMatch(current -> accepted.stream().anyMatch(given -> StubStore.same(current, given)));
            return null;
        });
    }

    /** Null when the password will do, else the reason it won't. */
    static String passwordProblem(final String password) {
        if (password == null || password.length() < 8)
            return "TOO_SHORT";
        if (!password.matches(".*[0-9].*") || !password.matches(".*[A-Za-z].*"))
            return "NEEDS_LETTERS_AND_DIGITS";
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumConstant(final String type, final String name) throws Failure {
        try {
            return Enum.valueOf((Class) Class.forName(type), name);
        } catch (final ClassNotFoundException e) {
            throw new Failure(new InvocationFailure("Unknown type " + type));
        }
    }

    // ---- watch lists, each user's own

    @SuppressWarnings("unchecked")
    private void registerWatchListHandlers(final String service, final String type, final String codes) {
        final Map<String, Handler> own = new HashMap<>();
        own.put("findWatchLists", (user, args) -> store.all(type + "@" + user.username));
        own.put("createWatchList", (user, args) -> {
            for (final EntityDescriptor list : store.all(type + "@" + user.username))
                if (list.getProperties().get("name").equals(args[0]))
                    throw new Failure(new InvocationFailure("A watch list named " + args[0] + " exists"));
            final EntityDescriptor list = entity(type, "id", store.newId(), "name", args[0], codes, new ArrayList<>(checkCodes((List<Object>) args[1])));
            store.add(type + "@" + user.username, list);
            return list;
        });
        final Handler add = (user, args) -> {
            final List<Object> held = (List<Object>) watchList(user, type, args[0]).getProperties().get(codes);
            final List<Object> added = new ArrayList<>();
            for (final Object code : checkCodes((List<Object>) args[1]))
                if (held.stream().noneMatch(have -> StubStore.same(have, code))) {
                    held.add(code);
                    added.add(code);
                }
            return added;
        };
        own.put("addInstrumentCodesToWatchList", add);
        own.put("addRICsToWatchList", add);
        final Handler remove = (user, args) -> {
            final List<Object> held = (List<Object>) watchList(user, type, args[0]).getProperties().get(codes);
            if (!held.removeIf(have -> StubStore.same(have, args[1])))
                throw new Failure(new InvocationFailure(args[1] + " is not in the watch list"));
            return null;
        };
        own.put("removeInstrumentCodesFromWatchList", remove);
        own.put("removeRICFromWatchList", remove);
        own.put("removeWatchList", (user, args) -> {
            store.remove(type + "@" + user.username, watchList(user, type, args[0]));
            return null;
        });
        own.put("renameWatchList", (user, args) -> {
            watchList(user, type, args[0]).getProperties().put("name", args[1]);
            return null;
        });
        own.put("clearWatchList", (user, args) -> {
            ((List<Object>) watchList(user, type, args[0]).getProperties().get(codes)).clear();
            return null;
        });
        own.forEach((method, handler) -> handlers.put(service + "/" + method, handler));
    }

    private EntityDescriptor watchList(final User user, final String type, final Object id) throws Failure {
        final EntityDescriptor list = store.byId(type + "@" + user.username, id);
        if (list == null)
            throw new Failure(new InvocationFailure("Unknown watch list " + id));
        return list;
    }

    /** Instrument codes must name an instrument of the store; RICs (text) are taken as given. */
    private List<Object> checkCodes(final List<Object> codes) throws Failure {
        for (final Object code : codes == null ? List.of() : codes)
            if (code instanceof EntityDescriptor && store.everything().stream()
                    .noneMatch(entity -> StubStore.same(entity.getProperties().get("instrumentId"), ((EntityDescriptor) code).getProperties().get("instrumentId"))))
                throw new Failure(new InvocationFailure("Unknown instrument " + ((EntityDescriptor) code).getProperties().get("instrumentId")));
        return codes == null ? List.of() : codes;
    }

    // ---- charts: the bars of a security and the instrument of an exact code

    private void registerChartHandlers() {
        // The bars from the start to the end date, a resolution step apart (trading days for days and minutes): the last is the price data the
        // store holds for the security, each one before it closes where the next opens, a step of a walk that the code seeds.
        handlers.put("CompanyFacade/getCompanyOHLCData", (user, args) -> {
            final List<EntityDescriptor> bars = new ArrayList<>();
            final Map<String, Object> price = store.all(StubStore.typeName("ChartingPriceDataProxy")).stream()
                    .filter(candidate -> StubStore.same(candidate.getProperties().get("securityCode"), args[0])).map(EntityDescriptor::getProperties).findFirst().orElse(null);
            if (price == null)
                return bars;
            final String resolution = String.valueOf(args[3]);
            final int field = resolution.equals("MINUTE") ? java.util.Calendar.MINUTE : resolution.equals("WEEK") ? java.util.Calendar.WEEK_OF_YEAR
                    : resolution.equals("MONTH") ? java.util.Calendar.MONTH : java.util.Calendar.DAY_OF_MONTH;
            final java.util.Calendar at = java.util.Calendar.getInstance();
            at.setTime((Date) args[2]);
            at.set(java.util.Calendar.SECOND, 0);
            at.set(java.util.Calendar.MILLISECOND, 0);
            if (field != java.util.Calendar.MINUTE) {
                at.set(java.util.Calendar.HOUR_OF_DAY, 0);
                at.set(java.util.Calendar.MINUTE, 0);
            }
            final java.util.Random walk = new java.util.Random(args[0].hashCode());
            BigDecimal open = new BigDecimal(price.get("open").toString()), high = new BigDecimal(price.get("high").toString());
            BigDecimal low = new BigDecimal(price.get("low").toString()), close = new BigDecimal(price.get("close").toString());
            BigDecimal volume = new BigDecimal(price.get("volume").toString());
            while (!at.getTime().before((Date) args[1])) {
                final int day = at.get(java.util.Calendar.DAY_OF_WEEK);
                if (field == java.util.Calendar.WEEK_OF_YEAR || field == java.util.Calendar.MONTH || day != java.util.Calendar.SATURDAY && day != java.util.Calendar.SUNDAY) {
                    bars.add(0, entity(DOMAIN + "ris.ChartingPriceDataProxy", "date", at.getTime(), "open", open, "high", high, "low", low, "close", close,
                            "volume", volume, "value", close.multiply(volume)));
                    close = open;
                    open = close.subtract(close.multiply(BigDecimal.valueOf(walk.nextInt(-15, 16), 3))).setScale(2, java.math.RoundingMode.HALF_UP);
                    high = open.max(close).add(BigDecimal.valueOf(walk.nextInt(0, 20), 2));
                    low = open.min(close).subtract(BigDecimal.valueOf(walk.nextInt(0, 20), 2));
                    volume = BigDecimal.valueOf(walk.nextLong(2_000_000, 9_000_000));
                }
                at.add(field, -1);
            }
            return bars;
        });
        // "BHP.ASX", or "BHP": the instrument (or instrument code) of that security code, on that market (or listing exchange) when it names one,
        // among the markets asked for; none answers null.
        for (final String[] exact : new String[][] { { "findInstrumentCodeWithExactCode", "InstrumentCodeSearchResultProxy", "exchangeMarket", "3" },
                { "findInstrumentWithExactCode", "InstrumentSearchResultProxy", "listingExchange", "5" } })
            handlers.put("ClientFacade/" + exact[0], (user, args) -> {
                final Object markets = args[Integer.parseInt(exact[3])];
                for (final EntityDescriptor instrument : store.all(StubStore.typeName(exact[1]))) {
                    final Object code = instrument.getProperties().get("securityCode"), market = instrument.getProperties().get(exact[2]);
                    if ((String.valueOf(code).equalsIgnoreCase((String) args[0]) || (code + "." + market).equalsIgnoreCase((String) args[0]))
                            && (markets == null || ((Collection<?>) markets).stream().anyMatch(wanted -> StubStore.same(market, wanted))))
                        return instrument;
                }
                return null;
            });
        // The underlying of an option series, as the market-data feed knows it; none (null) for any other instrument.
        handlers.put("ClientFacade/getUnderlyingInstrumentId", (user, args) -> underlyings.apply((Integer) args[0]));
    }

    // ---- advice: recorded advice is an entry of the day book and a record of advice in its history

    private void registerAdviceHandlers() {
        // The account's entry, at the contact date, for the instrument the record of advice dialog sends (its id), with each category of advice
        // given and its comments.
        handlers.put("AdviceFacade/recordAdvice", (user, args) -> {
            checkAccounts(List.of(args[0]));
            final Map<String, Object> advice = ((EntityDescriptor) args[4]).getProperties();
            final List<EntityDescriptor> given = new ArrayList<>();
            for (final String[] kind : new String[][] { { "personalAdviceUsages", "Personal advice" }, { "generalAdviceUsages", "General advice" },
                    { "disclosureUsages", "Disclosure" } })
                for (final Object usage : advice.get(kind[0]) == null ? List.of() : (List<?>) advice.get(kind[0])) {
                    final Map<String, Object> used = ((EntityDescriptor) usage).getProperties();
                    final Object category = ((EntityDescriptor) used.get("adviceCategory")).getProperties().get("name");
                    given.add(entity(DOMAIN + "trading.NormalizedAdviceBeanProxy", "type", kind[1], "description",
                            used.get("comments") == null ? category : category + ": " + used.get("comments")));
                }
            final Object adviser = store.all(ACCOUNT).stream().filter(account -> StubStore.same(account.getProperties().get("accountId"), args[0]))
                    .map(account -> account.getProperties().get("adviserCodeId")).findFirst().orElse(null);
            final Object code = args[2] == null ? null : store.all(StubStore.typeName("InstrumentCodeSearchResultProxy")).stream()
                    .filter(instrument -> StubStore.same(instrument.getProperties().get("instrumentId"), args[2])).map(instrument -> instrument.getProperties().get("securityCode"))
                    .findFirst().orElse(null);
            final int id = store.newId();
            store.add(DOMAIN + "advice.DayBookEntryBeanProxy", entity(DOMAIN + "advice.DayBookEntryBeanProxy", "adviceId", id, "adviceTimestamp", args[3],
                    "adviceType", "ADVICE_ONLY", "adviceTypeString", "Advice", "accountId", args[0], "adviserCodeId", adviser, "instrumentId", args[2],
                    "securityCode", code, "username", user.username, "orderInstructionDescription", "Advice to " + args[1], "normalizedAdviceBeans", given));
            // The same advice as its record in the history: the categories of each kind as one text, their comments, and the contact's details.
            final Map<String, String> named = new HashMap<>();
            for (final EntityDescriptor advised : given)
                named.merge(String.valueOf(advised.getProperties().get("type")), String.valueOf(advised.getProperties().get("description")), (a, b) -> a + ", " + b);
            final Object nature = advice.get("natureOfContact") instanceof EntityDescriptor ? ((EntityDescriptor) advice.get("natureOfContact")).getProperties().get("name") : null;
            store.add(DOMAIN + "advice.RoaHistoryBeanProxy", entity(DOMAIN + "advice.RoaHistoryBeanProxy", "adviceId", id, "adviceTimestamp", args[3],
                    "adviceTypeString", "Advice", "accountId", args[0], "adviserCodeId", adviser, "instructionDescription", "Advice to " + args[1], "username",
                    user.username, "takenBy", user.username, "instrumentId", args[2], "securityCode", code, "natureOfContactText", nature, "contactInitiatedBy",
                    advice.get("contactInitiatedBy"), "contact", args[1], "noAdviceGiven", advice.get("noAdviceGiven"), "bestInterest", advice.get("bestInterest"),
                    "circumstancesChanged", advice.get("circumstancesChanged"), "personalAdviceUsages", named.get("Personal advice"), "personalAdviceComments",
                    advice.get("personalAdviceComments"), "generalAdviceUsages", named.get("General advice"), "generalAdviceComments",
                    advice.get("generalAdviceComments"), "disclosureUsages", advice.get("disclosureUsages")));
            return null;
        });
    }

    // ---- chart layouts, each user's own

    // ---- consensus estimates: a company's estimate of the period type, cut to the number of periods asked for, each
    // estimate's figure ("mean", the one the client shows) by the calculation basis asked for

    private void registerEstimateHandlers() {
        handlers.put("TRFacade/getEstimate", (user, args) -> {
            for (final EntityDescriptor estimate : store.all(StubStore.typeName("TREstimateBeanProxy")))
                if (StubStore.same(estimate.getProperties().get("securityCode"), args[0]) && StubStore.same(estimate.getProperties().get("periodType"), args[2])) {
                    final EntityDescriptor copy = entity(estimate.getType());
                    copy.getProperties().putAll(estimate.getProperties());
                    final List<?> periods = (List<?>) estimate.getProperties().get("periods");
                    copy.getProperties().put("periods", new ArrayList<>(periods.subList(0, Math.min((Integer) args[3], periods.size()))));
                    final List<EntityDescriptor> measures = new ArrayList<>();
                    for (final Object measure : (List<?>) estimate.getProperties().get("measures")) {
                        final List<EntityDescriptor> values = new ArrayList<>();
                        for (final Object value : (List<?>) ((EntityDescriptor) measure).getProperties().get("periodValues")) {
                            final EntityDescriptor figure = entity(((EntityDescriptor) value).getType());
                            figure.getProperties().putAll(((EntityDescriptor) value).getProperties());
                            if ("CONSENSUS_MEDIAN".equals(String.valueOf(args[1])))
                                figure.getProperties().put("mean", figure.getProperties().get("median"));
                            values.add(figure);
                        }
                        measures.add(entity(((EntityDescriptor) measure).getType(), "name", ((EntityDescriptor) measure).getProperties().get("name"), "periodValues", values));
                    }
                    copy.getProperties().put("measures", measures);
                    return copy;
                }
            return null;
        });
        // A company's statement and revenue of the kinds asked for: the entities whose properties hold the arguments.
        handlers.put("CompanyFacade/getFinancialStatement", (user, args) -> holding("FinancialStatementProxy", args, "securityCode", "periodType", "statementType")
                .stream().findFirst().orElse(null));
        handlers.put("CompanyFacade/getCompanyRevenue", (user, args) -> holding("RevenueProxy", args, "securityCode", "revenueType"));
    }

    /** The entities of the type whose named properties hold the arguments, in their order. */
    private List<EntityDescriptor> holding(final String type, final Object[] args, final String... names) {
        final List<EntityDescriptor> found = new ArrayList<>();
        for (final EntityDescriptor entity : store.all(StubStore.typeName(type))) {
            boolean holds = true;
            for (int i = 0; i < names.length; i++)
                holds &= StubStore.same(entity.getProperties().get(names[i]), args[i]);
            if (holds)
                found.add(entity);
        }
        return found;
    }

    // ---- direct market access: trade reports, crossings and tailor-made combinations

    /**
     * The arguments are read as the client's callers send them: a one-sided report sends side, instrument, quantity,
     * short-sell quantity, price, client, client info, trade and settlement dates, counterparty and condition; a
     * two-sided one the instrument, quantity, short-sell quantity, price, the dates, the condition and each side's
     * client and info; a crossing the volume where its calls name a price, and the price after it.
     */
    private void registerDirectMarketHandlers() {
        handlers.put("DirectMarketAccessFacade/tradeReportOneSided", (user, args) -> tradeReport(args[1], args[2], args[4], (Date) args[7], (Date) args[8],
                args[10], args[0] + " " + args[2] + " " + instrumentCode(args[1]) + " @ " + args[4] + " with " + args[9]));
        handlers.put("DirectMarketAccessFacade/tradeReportTwoSided", (user, args) -> tradeReport(args[0], args[1], args[3], (Date) args[4], (Date) args[5],
                args[6], args[1] + " " + instrumentCode(args[0]) + " @ " + args[3] + " crossed between " + args[7] + " and " + args[9]));
        // The market's crossing rules: the wait for a market to be established and the time to send in, and the special size of options.
        handlers.put("DirectMarketAccessFacade/getCrossingInfoForInstrument", (user, args) -> marketRule("crossings.CrossingInfoProxy", args[0]));
        handlers.put("DirectMarketAccessFacade/getCrossingSpecialSize", (user, args) -> marketRule("crossings.CrossingSpecialSizeProxy", args[0]));
        handlers.put("DirectMarketAccessFacade/startCrossing", (user, args) -> {
            if (instrumentCode(args[0]) == null || !positive(args[1]))
                return instructionResult(false, "A crossing needs a known instrument and a volume above zero");
            if (crossings.containsKey(args[0]))
                return instructionResult(false, "A crossing of " + instrumentCode(args[0]) + " is already in progress");
            crossings.put((Integer) args[0], args[1]);
            return instructionResult(true, "Crossing of " + args[1] + " " + instrumentCode(args[0]) + " started");
        });
        handlers.put("DirectMarketAccessFacade/endCrossing", (user, args) -> crossings.remove(args[0]) != null
                ? instructionResult(true, "Crossing of " + instrumentCode(args[0]) + " ended") : instructionResult(false, "No crossing of " + instrumentCode(args[0]) + " in progress"));
        handlers.put("DirectMarketAccessFacade/enterCrossingLinesTwoSided", (user, args) -> {
            final Integer instrument = (Integer) ((EntityDescriptor) ((List<?>) args[9]).get(0)).getProperties().get("instrumentId");
            final boolean started = StubStore.same(crossings.get(instrument), args[0]);
            // The crossing ends with its lines, entered or refused.
            if (started)
                crossings.remove(instrument);
            if (!positive(args[2]) || !started)
                return new ArrayList<>(List.of(instructionResult(false, "No crossing of " + args[0] + " " + instrumentCode(instrument) + " at a price in progress"),
                        instructionResult(false, "No crossing in progress")));
            if (originAccount(args[7]) == null || originAccount(args[8]) == null)
                return new ArrayList<>(List.of(originRefusal(args[7]), originRefusal(args[8])));
            final EntityDescriptor buy = crossingOrder(user, instrument, originAccount(args[7]), "BUY", args[0], args[2], null, args[5]);
            final EntityDescriptor sell = crossingOrder(user, instrument, originAccount(args[8]), "SELL", args[0], args[2], null, args[6]);
            crosses.cross(buy, sell, (BigDecimal) args[2]);
            return new ArrayList<>(List.of(entered("Buy " + args[0] + " " + instrumentCode(instrument) + " @ " + args[2] + " for " + args[3], buy),
                    entered("Sell " + args[0] + " " + instrumentCode(instrument) + " @ " + args[2] + " for " + args[4], sell)));
        });
        // A crossing with the book enters the one line of its chosen side into the crossing started for it.
        handlers.put("DirectMarketAccessFacade/enterLine", (user, args) -> {
            final Integer instrument = (Integer) ((EntityDescriptor) ((List<?>) args[10]).get(0)).getProperties().get("instrumentId");
            if (!positive(args[5]) || !StubStore.same(crossings.get(instrument), args[1]))
                return instructionResult(false, "No crossing of " + args[1] + " " + instrumentCode(instrument) + " at a price in progress");
            if (originAccount(args[11]) == null)
                return instructionResult(false, "No account of the order origin " + origin(args[11]));
            crossings.remove(instrument);
            final boolean buys = String.valueOf(args[3]).contains("BUY");
            final EntityDescriptor order = crossingOrder(user, instrument, originAccount(args[11]), args[3], args[1], args[5], args[6], args[9]);
            crosses.cross(buys ? order : null, buys ? null : order, (BigDecimal) args[5]);
            // What the book doesn't take at once is cancelled.
            if ("OPEN".equals(String.valueOf(order.getProperties().get("orderStatus"))))
                cancel(order);
            return entered(args[3] + " " + args[1] + " " + instrumentCode(instrument) + " @ " + args[5] + " " + args[6] + " for " + args[8], order);
        });
        // A cancel of one side of a deal sends the side, the instrument's leg, the deal's instance and its trade slip number.
        handlers.put("DirectMarketAccessFacade/cancelTrade", (user, args) -> {
            final Integer instrument = (Integer) ((EntityDescriptor) ((List<?>) args[1]).get(0)).getProperties().get("instrumentId");
            final String refused = trades.cancel(instrument, ((Number) args[3]).intValue(), String.valueOf(args[0]).contains("BUY"));
            return refused != null ? instructionResult(false, refused)
                    : instructionResult(true, "Cancelled the " + (String.valueOf(args[0]).contains("BUY") ? "buy" : "sell") + " side of trade " + args[3] + " of " + instrumentCode(instrument));
        });
        handlers.put("ClientFacade/createCombination", (user, args) -> {
            final Map<String, Object> request = ((EntityDescriptor) args[0]).getProperties();
            final List<Object[]> legs = new ArrayList<>();
            for (final Object leg : (List<?>) request.get("legs")) {
                final Map<String, Object> properties = ((EntityDescriptor) leg).getProperties();
                legs.add(new Object[] { properties.get("instrumentId"), String.valueOf(properties.get("side")).contains("BUY"), properties.get("ratio") });
            }
            final Object type = request.get("transactionType");
            try {
                final Integer id = combinations.apply(legs, type == null ? null : String.valueOf(type).equals("DEBIT"));
                return id == null ? entity(DOMAIN + "trading.CreateCombinationResponseProxy", "success", false, "errorCode", "1", "errorMessage",
                        "The legs' prices net to nothing") : entity(DOMAIN + "trading.CreateCombinationResponseProxy", "success", true, "instrumentId", id);
            } catch (final IllegalArgumentException e) {
                return entity(DOMAIN + "trading.CreateCombinationResponseProxy", "success", false, "errorCode", "2", "errorMessage", e.getMessage());
            }
        });
    }

    /** The order origin of a side's regulatory data. */
    private static Object origin(final Object regulatoryData) {
        return regulatoryData == null ? null : ((EntityDescriptor) regulatoryData).getProperties().get("orderOrigin");
    }

    /** The account id whose regulatory data has the order origin of the regulatory data given, or null. */
    private Object originAccount(final Object regulatoryData) {
        return store.all(StubStore.typeName("RegulatoryDataProxy")).stream()
                .filter(data -> origin(regulatoryData) != null && StubStore.same(data.getProperties().get("orderOrigin"), origin(regulatoryData)))
                .map(data -> data.getProperties().get("accountId")).findFirst().orElse(null);
    }

    /** A side of a crossing that is not entered: its order origin names no account, or the other side's doesn't. */
    private EntityDescriptor originRefusal(final Object regulatoryData) {
        return instructionResult(false, originAccount(regulatoryData) == null ? "No account of the order origin " + origin(regulatoryData)
                : "Not entered, as the other side was refused");
    }

    /**
     * Places a crossing's limit order of one side for the account, of the units at the price, on a leg of its own, on its instrument's market,
     * valid as given or as the order pad's default for the account; gives the order.
     */
    private EntityDescriptor crossingOrder(final User user, final Integer instrument, final Object account, final Object side, final Object units,
            final Object price, final Object validity, final Object reference) throws Failure {
        final Map<String, Object> parameters = new HashMap<>(Map.of("accountId", account, "side", side, "clientOrderType", "LIMIT", "price", price, "units", units,
                "legs", new ArrayList<>(List.of(entity(DOMAIN + "trading.OrderLegProxy", "instrumentId", instrument, "securityCode", instrumentCode(instrument), "side", side, "ratio", 1)))));
        parameters.put("timeValidity", validity != null ? validity : padValidity(account));
        parameters.put("clientReference", reference);
        // The market of the instrument's listing, as the pad sends it for an order of that instrument.
        parameters.put("exchangeMarket", store.all(StubStore.typeName("InstrumentCodeSearchResultProxy")).stream()
                .filter(code -> StubStore.same(code.getProperties().get("instrumentId"), instrument)).map(code -> code.getProperties().get("exchangeMarket")).findFirst().orElse(null));
        return order(((EntityDescriptor) place(user, parameters).getProperties().get("instructionResult")).getProperties().get("orderId"));
    }

    /** The time validity that the order pad gives a limit order of the account by default (its order pad defaults'), or null. */
    private Object padValidity(final Object account) {
        for (final EntityDescriptor defaults : store.all(StubStore.typeName("OrderPadDefaultsProxy")))
            if (StubStore.same(defaults.getProperties().get("accountId"), account))
                for (final Object values : (List<?>) defaults.getProperties().get("orderPadOrderValues"))
                    if ("LIMIT".equals(((EntityDescriptor) values).getProperties().get("clientOrderType")))
                        return ((EntityDescriptor) values).getProperties().get("defaultTimeValidity");
        return null;
    }

    /** The market's answer to an order that it entered: its number. */
    private static EntityDescriptor entered(final String response, final EntityDescriptor order) {
        return entity(DOMAIN + "trading.DirectMarketInstructionResultProxy", "success", true, "response", response, "orderIds",
                new ArrayList<>(List.of(String.valueOf(order.getProperties().get("orderNumber")))));
    }

    /** A trade report of a known instrument, a quantity and price above zero and a condition, settling no earlier than the trade. */
    private EntityDescriptor tradeReport(final Object instrument, final Object quantity, final Object price, final Date tradeDate, final Date settlementDate,
            final Object condition, final String trade) {
        if (instrumentCode(instrument) == null || !positive(quantity) || !positive(price))
            return instructionResult(false, "A trade report needs a known instrument, and a quantity and price above zero");
        if (condition == null)
            return instructionResult(false, "A trade report needs its condition");
        if (tradeDate != null && settlementDate != null && settlementDate.before(tradeDate))
            return instructionResult(false, "Settlement is before the trade date");
        return instructionResult(true, "Reported " + condition + ": " + trade);
    }

    private EntityDescriptor marketRule(final String type, final Object instrument) throws Failure {
        if (instrumentCode(instrument) == null)
            throw new Failure(new InvocationFailure("Unknown instrument " + instrument));
        return store.all(DOMAIN + type).stream().findFirst().orElseThrow(() -> new Failure(new InvocationFailure("No " + type + " rules")));
    }

    /** The security code of an instrument the store knows, or null. */
    private String instrumentCode(final Object instrument) {
        return store.everything().stream().filter(entity -> instrument != null && StubStore.same(entity.getProperties().get("instrumentId"), instrument)
                && entity.getProperties().get("securityCode") != null).map(entity -> String.valueOf(entity.getProperties().get("securityCode"))).findFirst().orElse(null);
    }

    /** The exchange that the instrument is listed on, as its search result names it, or null. */
    private Object listingExchange(final Object instrument) {
        return store.all(StubStore.typeName("InstrumentSearchResultProxy")).stream().filter(result -> StubStore.same(result.getProperties().get("instrumentId"), instrument))
                .map(result -> result.getProperties().get("listingExchange")).findFirst().orElse(null);
    }

    private static boolean positive(final Object value) {
        return value != null && new BigDecimal(value.toString()).signum() > 0;
    }

    /** The market's answer to an instruction: accepted, with the number it gives, or refused with why. */
    private EntityDescriptor instructionResult(final boolean success, final String response) {
        return entity(DOMAIN + "trading.DirectMarketInstructionResultProxy", "success", success, "response", response, "orderIds",
                success ? new ArrayList<>(List.of(String.valueOf(store.newId()))) : new ArrayList<>());
    }

    // ---- a company's history: the dates of the data file are days before today

    private void registerCompanyHistoryHandlers() {
        // The prices of each trading day, week or month (the frequency asked) from the start to the end date. Each trading day before today
        // is a step back of a walk that the code seeds, from the last close the store holds on the last of them, so a past day's prices are
        // the same on each request; a week or a month takes the prices of its days together, dated at the last of them.
        handlers.put("CompanyFacade/getHistoricPriceData", (user, args) -> {
            final List<EntityDescriptor> prices = new ArrayList<>();
            final Object close = store.all(StubStore.typeName("ChartingPriceDataProxy")).stream().filter(price -> StubStore.same(price.getProperties().get("securityCode"), args[0]))
                    .map(price -> price.getProperties().get("close")).findFirst().orElse(null);
            if (close == null)
                return prices;
            final java.util.Calendar now = java.util.Calendar.getInstance();
            final java.util.Calendar day = new java.util.GregorianCalendar(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH) - 1);
            final java.util.Random walk = new java.util.Random(args[0].hashCode());
            BigDecimal last = new BigDecimal(close.toString());
            final int period = "WEEKLY".equals(String.valueOf(args[3])) ? java.util.Calendar.WEEK_OF_YEAR
                    : "MONTHLY".equals(String.valueOf(args[3])) ? java.util.Calendar.MONTH : java.util.Calendar.DAY_OF_MONTH;
            Map<String, Object> bar = null;
            int barPeriod = 0;
            while (!day.getTime().before((Date) args[1])) {
                if (day.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.SATURDAY && day.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.SUNDAY) {
                    final BigDecimal open = last.subtract(last.multiply(BigDecimal.valueOf(walk.nextInt(-15, 16), 3)).setScale(2, java.math.RoundingMode.HALF_UP));
                    final BigDecimal volume = BigDecimal.valueOf(walk.nextLong(2_000_000, 9_000_000));
                    final BigDecimal high = open.max(last).add(new BigDecimal("0.12")), low = open.min(last).subtract(new BigDecimal("0.11"));
                    final BigDecimal vwap = open.add(last).divide(BigDecimal.valueOf(2), 3, java.math.RoundingMode.HALF_UP);
                    if (!day.getTime().after((Date) args[2]) && (bar == null || day.get(period) != barPeriod)) {
                        barPeriod = day.get(period);
                        prices.add(0, entity(DOMAIN + "ris.HistoricalPriceProxy", "priceDate", day.getTime(), "first", open, "high", high, "low", low,
                                "valuationPrice", last, "vwap", vwap, "totalSalesVolume", volume, "totalSalesValue", last.multiply(volume)));
                        bar = prices.get(0).getProperties();
                    } else if (!day.getTime().after((Date) args[2])) {
                        final BigDecimal volumes = volume.add((BigDecimal) bar.get("totalSalesVolume"));
                        bar.put("vwap", vwap.multiply(volume).add(((BigDecimal) bar.get("vwap")).multiply((BigDecimal) bar.get("totalSalesVolume")))
                                .divide(volumes, 3, java.math.RoundingMode.HALF_UP));
                        bar.putAll(Map.of("first", open, "high", high.max((BigDecimal) bar.get("high")), "low", low.min((BigDecimal) bar.get("low")),
                                "totalSalesVolume", volumes, "totalSalesValue", last.multiply(volume).add((BigDecimal) bar.get("totalSalesValue"))));
                    }
                    last = open;
                }
                day.add(java.util.Calendar.DAY_OF_MONTH, -1);
            }
            return prices;
        });
        // The announcements of a company between two dates; "daysAgo" in the data file dates each one.
        handlers.put("NewsFacade/getCompanyAnnouncements", (user, args) -> {
            final List<EntityDescriptor> found = new ArrayList<>();
            for (final EntityDescriptor announcement : store.all(DOMAIN + "ris.AnnouncementProxy")) {
                final Map<String, Object> properties = announcement.getProperties();
                final Date at = new Date(System.currentTimeMillis() - ((Number) properties.get("daysAgo")).longValue() * 86_400_000L);
                if (StubStore.same(properties.get("securityCode"), args[0]) && !at.before((Date) args[1]) && !at.after((Date) args[2])) {
                    final EntityDescriptor copy = entity(announcement.getType());
                    copy.getProperties().putAll(properties);
                    copy.getProperties().put("eventTimestamp", at);
                    found.add(copy);
                }
            }
            return found;
        });
    }

    private void registerLayoutHandlers() {
        final String type = DOMAIN + "chartiq.ChartIQLayoutProxy";
        handlers.put("ChartIQService/getLayouts", (user, args) -> store.all(type + "@" + user.username));
        handlers.put("ChartIQService/addLayout", (user, args) -> {
            final EntityDescriptor layout = entity(type, "id", store.newId(), "name", args[0], "layout", args[1]);
            store.add(type + "@" + user.username, layout);
            return layout;
        });
        handlers.put("ChartIQService/updateLayout", (user, args) -> {
            final EntityDescriptor layout = store.byId(type + "@" + user.username, args[0]);
            if (layout == null)
                throw new Failure(new InvocationFailure("Unknown layout " + args[0]));
            layout.getProperties().put("name", args[1]);
            layout.getProperties().put("layout", args[2]);
            return layout;
        });
        handlers.put("ChartIQService/removeLayout", (user, args) -> store.remove(type + "@" + user.username, store.byId(type + "@" + user.username, args[0])));
    }

    // ---- orders: placed, amended and cancelled, and found by the order queries

    private void registerOrderHandlers() {
        handlers.put("AdviserTradingFacade/createOrder", (user, args) -> place(user, ((EntityDescriptor) args[0]).getProperties()));
        handlers.put("MarketDirectTradingFacade/createOrder", (user, args) -> {
            final Map<String, Object> parameters = new HashMap<>();
            final String[] names = { "accountId", "clientReference", "exchangeMarket", null, null, "side", null, "clientOrderType", "price",
                    "timeValidity", "units", null, null, null, "orderStyle", "legs", "expiryDate", "regulatoryData", "bulkOrder" };
            for (int i = 0; i < names.length && i < args.length; i++)
                if (names[i] != null)
                    parameters.put(names[i], args[i]);
            return place(user, parameters);
        });
        // Locking or claiming an order marks it as the user's, and answers with that user.
        for (final String service : new String[] { "OperatorTradingFacade", "AuthoriserTradingFacade" })
            for (final String method : new String[] { "lock", "unlock", "claim", "unclaim" })
                handlers.put(service + "/" + method, (user, args) -> {
                    final EntityDescriptor order = order(args[0]);
                    if (method.startsWith("un")) {
                        order.getProperties().remove(method.substring(2) + "edBy");
                        return null;
                    }
                    order.getProperties().put(method + "edBy", user.username);
                    return store.byId(StubStore.USER, user.id);
                });
        handlers.put("AdviserTradingFacade/tickOrderUp", (user, args) -> instructed(user, tick(openOrder(args[0]), 1), "AMEND", "Tick up"));
        handlers.put("AdviserTradingFacade/tickOrderDown", (user, args) -> instructed(user, tick(openOrder(args[0]), -1), "AMEND", "Tick down"));
        // A working order's line is ticked as the order is (it has the one line).
        handlers.put("AdviserTradingFacade/workingTickOrderLineUp", (user, args) -> instructed(user, tick(openOrder(args[0]), 1), "AMEND", "Tick line up"));
        handlers.put("AdviserTradingFacade/workingTickOrderLineDown", (user, args) -> instructed(user, tick(openOrder(args[0]), -1), "AMEND", "Tick line down"));
        handlers.put("AdviserTradingFacade/amendOrder", (user, args) -> {
            final Map<String, Object> parameters = ((EntityDescriptor) args[0]).getProperties();
            if (parameters.get("units") != null && ((BigDecimal) parameters.get("units")).signum() <= 0)
                return refused("The units must be more than 0");
            final EntityDescriptor order = openOrder(parameters.get("orderId"));
            for (final String name : new String[] { "price", "units", "expiryDate", "clientReference", "transactionType" })
                if (parameters.get(name) != null)
                    order.getProperties().put(name, parameters.get(name));
            if (parameters.get("timeValidity") != null)
                order.getProperties().put("timeValidityType", parameters.get("timeValidity"));
            // An order that is not worked is in the market whole.
            if (!String.valueOf(order.getProperties().get("orderStyle")).endsWith("WORKING"))
                order.getProperties().put("submittedUnits", order.getProperties().get("units"));
            return instructed(user, tradingResult(order), "AMEND", "Amend");
        });
        // A working order's line is amended as the order is (it has the one line), but its units are the units submitted, within the order's.
        handlers.put("AdviserTradingFacade/workingAmendOrderLineV2", (user, args) -> {
            final Map<String, Object> line = ((EntityDescriptor) args[0]).getProperties();
            final Map<String, Object> order = openOrder(line.get("orderId")).getProperties();
            if (String.valueOf(order.get("orderStyle")).endsWith("WORKING") && line.get("units") != null) {
                final BigDecimal units = new BigDecimal(String.valueOf(order.get("units")));
                if (((BigDecimal) line.get("units")).signum() <= 0 || ((BigDecimal) line.get("units")).compareTo(units) > 0)
                    return refused("The line's units must be more than 0 and no more than the order's " + units.toPlainString());
                order.put("submittedUnits", line.put("units", units));
            }
            return handlers.get("AdviserTradingFacade/amendOrder").handle(user, args);
        });
        handlers.put("AdviserTradingFacade/cancelOrder",
                (user, args) -> instructed(user, cancel(openOrder(((EntityDescriptor) args[0]).getProperties().get("orderId"))), "CANCEL", "Cancel"));
        // A line of a working order goes to the market: its units (no more than are still to submit), at its price and type.
        handlers.put("AdviserTradingFacade/workingSubmitOrderV2", (user, args) -> {
            final Map<String, Object> line = ((EntityDescriptor) args[0]).getProperties();
            final Map<String, Object> held = order(line.get("orderId")).getProperties();
            final BigDecimal submitted = held.get("submittedUnits") == null ? BigDecimal.ZERO : new BigDecimal(held.get("submittedUnits").toString());
            final BigDecimal left = new BigDecimal(String.valueOf(held.get("units"))).subtract(submitted);
            if (line.get("units") == null || ((BigDecimal) line.get("units")).signum() <= 0 || ((BigDecimal) line.get("units")).compareTo(left) > 0)
                return refused("The line's units must be more than 0 and no more than the " + left.toPlainString() + " still to submit");
            final EntityDescriptor order = openOrder(line.get("orderId"));
            order.getProperties().put("submittedUnits", submitted.add((BigDecimal) line.get("units")));
            for (final String[] name : new String[][] { { "price", "price" }, { "clientOrderType", "orderType" }, { "timeValidity", "timeValidityType" },
                    { "expiryDate", "expiryDate" } })
                if (line.get(name[0]) != null)
                    order.getProperties().put(name[1], line.get(name[0]));
            return instructed(user, tradingResult(order), "AMEND", "Submit line of " + ((BigDecimal) line.get("units")).toPlainString());
        });
        // The brokerage of an order's units at its price: the leg's amount, or its percentage of the value (a scale's code takes the rate and minimum
        // of the order pad defaults of that code), no less than the minimum; GST is 10% of it; a buy pays it on top of the value, a sell off it.
        handlers.put("OrderPadFacade/getBrokerageEstimate", (user, args) -> {
            final BigDecimal value = (args[3] == null ? BigDecimal.ZERO : (BigDecimal) args[3]).multiply(args[4] == null ? BigDecimal.ZERO : (BigDecimal) args[4]);
            final Map<String, Object> leg = args[5] == null ? Map.of() : ((EntityDescriptor) args[5]).getProperties();
            final Map<String, Object> scale = leg.get("brokerageCode") == null ? Map.of() : store.all(StubStore.typeName("OrderPadDefaultsProxy")).stream()
                    .map(EntityDescriptor::getProperties).filter(defaults -> StubStore.same(defaults.get("brokerageCode"), leg.get("brokerageCode"))).findFirst()
                    .orElseThrow(() -> new Failure(new InvocationFailure("Unknown brokerage code " + leg.get("brokerageCode"))));
            final Object rate = (scale.isEmpty() ? leg : scale).get("brokerageValue"), minimum = (scale.isEmpty() ? leg : scale).get("minimumBrokerage");
            final BigDecimal amount = rate == null ? BigDecimal.ZERO : new BigDecimal(rate.toString());
            final BigDecimal commission = (scale.isEmpty() && "AMOUNT".equals(String.valueOf(leg.get("brokerageValueType"))) ? amount
                    : value.multiply(amount).divide(BigDecimal.valueOf(100))).max(value.signum() == 0 || minimum == null ? BigDecimal.ZERO
                            : new BigDecimal(minimum.toString())).setScale(2, java.math.RoundingMode.HALF_UP);
            final BigDecimal gst = commission.divide(BigDecimal.TEN, 2, java.math.RoundingMode.HALF_UP);
            return entity(DOMAIN + "orderpad.OrderPadBrokerageCalculationProxy", "tradeValue", value, "commission", commission, "gst", gst, "adminFee",
                    BigDecimal.ZERO, "miscFee", BigDecimal.ZERO, "totalValue", String.valueOf(args[1]).contains("SELL") ? value.subtract(commission).subtract(gst)
                            : value.add(commission).add(gst));
        });
        // An account's regulatory data; the other texts the pad sends (its cross reference, its placer) select nothing.
        handlers.put("OrderPadFacade/getDefaultRegulatoryData", (user, args) -> args[0] == null ? null
                : find(StubStore.typeName("RegulatoryDataProxy"), List.of(args[0]), true).stream().findFirst().orElse(null));
        handlers.put("AdviserTradingFacade/cancelAllOnMarketOrders", (user, args) -> {
            final List<Object> results = new ArrayList<>();
            for (final EntityDescriptor order : store.all(ORDER))
                if ("OPEN".equals(String.valueOf(order.getProperties().get("orderStatus"))))
                    results.add(cancel(order));
            return results;
        });
    }

    // ---- a bulk order's allocations to client accounts, kept by order number till they are posted

    private void registerAllocationHandlers() {
        final String allocation = DOMAIN + "trading.OrderAllocationBeanProxy@";
        // The allocations made so far, each with the order pad defaults of its account, and the order's advice.
        handlers.put("OrderAllocationsFacade/getOrderAllocationsAndOrderAdvice", (user, args) -> {
            final Map<String, Object> order = order(args[0]).getProperties();
            final Map<Integer, EntityDescriptor> defaults = new HashMap<>();
            for (final EntityDescriptor made : store.all(allocation + order.get("orderNumber")))
                defaults.put((Integer) made.getProperties().get("id"),
                        allocationDefaults(((EntityDescriptor) made.getProperties().get("account")).getProperties().get("accountId")));
            return entity(DOMAIN + "trading.OrderAllocationsAndOrderAdviceBeanProxy", "orderAllocations", store.all(allocation + order.get("orderNumber")),
                    "orderAllocationDefaults", defaults, "orderAdvice", order.get("orderAdvice"));
        });
        handlers.put("OrderPadFacade/getAllocationDefaults", (user, args) -> allocationDefaults(args[0]));
        handlers.put("OrderAllocationsFacade/updateOrderAllocations", (user, args) -> {
            allocate(allocation, args);
            return null;
        });
        // Posting allocates the bulk order: refused, with the reason, while the units allocated are more than it has filled.
        handlers.put("OrderAllocationsFacade/submitOrderAllocations", (user, args) -> {
            final Map<String, Object> order = allocate(allocation, args);
            BigDecimal units = BigDecimal.ZERO;
            for (final EntityDescriptor made : store.all(allocation + order.get("orderNumber")))
                units = units.add((BigDecimal) made.getProperties().get("units"));
            final BigDecimal filled = new BigDecimal(String.valueOf(order.get("filledUnits")));
            if (units.compareTo(filled) > 0)
                return "Only " + filled.toPlainString() + " units of the order are filled; " + units.toPlainString() + " are allocated";
            order.put("allocationStatus", "ALLOCATED");
            return null;
        });
        handlers.put("OrderAllocationsFacade/discardOrderAllocations", (user, args) -> {
            allocate(allocation, new Object[] { args[0], List.of() }).put("allocationStatus", "DISCARDED");
            return null;
        });
    }

    /** Keeps the allocations sent as the unallocated bulk order's, each with an id; gives the order. */
    private Map<String, Object> allocate(final String allocation, final Object[] args) throws Failure {
        final Map<String, Object> order = unallocated(args[0]);
        final String key = allocation + order.get("orderNumber");
        for (final EntityDescriptor made : store.all(key))
            store.remove(key, made);
        for (final Object sent : (List<?>) args[1]) {
            ((EntityDescriptor) sent).getProperties().putIfAbsent("id", store.newId());
            store.add(key, (EntityDescriptor) sent);
        }
        return order;
    }

    private Map<String, Object> unallocated(final Object orderId) throws Failure {
        final Map<String, Object> order = order(orderId).getProperties();
        if (!"UNALLOCATED".equals(order.get("allocationStatus")))
            throw new Failure(new OrderStatusFailure("Order " + order.get("orderNumber") + " is not an unallocated bulk order"));
        return order;
    }

    /** An account's order pad defaults for equities and for options. */
    private EntityDescriptor allocationDefaults(final Object accountId) throws Failure {
        final List<EntityDescriptor> defaults = find(StubStore.typeName("OrderPadDefaultsProxy"), List.of(accountId), true);
        if (defaults.isEmpty())
            throw new Failure(new InvocationFailure("No order pad defaults for account " + ((EntityDescriptor) accountId).getProperties().get("accountNumber")));
        return entity(DOMAIN + "orderpad.OrderAllocationsDefaultsProxy", "equityDefaults",
                defaults.stream().filter(each -> !Boolean.TRUE.equals(each.getProperties().get("option"))).findFirst().orElse(null), "optionDefaults",
                defaults.stream().filter(each -> Boolean.TRUE.equals(each.getProperties().get("option"))).findFirst().orElse(null));
    }

    /**
     * Places an order for an account and instrument of the store, of some units, on a side; it is open at once. One that lacks any of them,
     * or a limit order its price, is refused, as a server's vetting does, with the reasons in its result. A working order's units go to the market as its lines are submitted.
     */
    private EntityDescriptor place(final User user, final Map<String, Object> parameters) throws Failure {
        final EntityDescriptor account = store.all(ACCOUNT).stream()
                .filter(candidate -> StubStore.same(candidate.getProperties().get("accountId"), parameters.get("accountId"))).findFirst().orElse(null);
        final List<?> legs = (List<?>) parameters.get("legs");
        // A leg that names no security code or exchange (a crossing's, a triggered conditional order's) is given its instrument's, as the pad's legs carry them.
        for (final Object each : legs == null ? List.of() : legs) {
            ((EntityDescriptor) each).getProperties().computeIfAbsent("securityCode", key -> instrumentCode(((EntityDescriptor) each).getProperties().get("instrumentId")));
            ((EntityDescriptor) each).getProperties().computeIfAbsent("exchange", key -> listingExchange(((EntityDescriptor) each).getProperties().get("instrumentId")));
        }
        final Map<String, Object> leg = legs == null || legs.isEmpty() ? Map.of() : ((EntityDescriptor) legs.get(0)).getProperties();
        final List<String> refusals = new ArrayList<>();
        if (account == null)
            refusals.add(parameters.get("accountId") == null ? "No account given"
                    : "Unknown account " + ((EntityDescriptor) parameters.get("accountId")).getProperties().get("accountNumber"));
        if (leg.get("instrumentId") == null)
            refusals.add("No instrument given");
        else if (store.everything().stream()
                .noneMatch(entity -> !entity.getType().equals(ORDER) && StubStore.same(entity.getProperties().get("instrumentId"), leg.get("instrumentId"))))
            refusals.add("Unknown instrument " + leg.get("instrumentId"));
        if (!(parameters.get("units") instanceof BigDecimal) || ((BigDecimal) parameters.get("units")).signum() <= 0)
            refusals.add("The units must be more than 0");
        // A combination's order has no side of its own: paying (a debit) it buys in the combination's book, receiving (a credit) it sells.
        final Object side = parameters.get("side") != null ? parameters.get("side")
                : parameters.get("transactionType") == null ? null : "DEBIT".equals(String.valueOf(parameters.get("transactionType"))) ? "BUY" : "SELL";
        if (side == null)
            refusals.add("No side given: buy or sell");
        if (List.of("LIMIT", "LIMIT_SWEEP", "DARK_LIMIT").contains(String.valueOf(parameters.get("clientOrderType")))
                && (!(parameters.get("price") instanceof BigDecimal) || ((BigDecimal) parameters.get("price")).signum() <= 0))
            refusals.add("A limit order needs a price above 0");
        if (!refusals.isEmpty())
            return refused(refusals.toArray(new String[0]));
        final Object style = parameters.get("orderStyle") != null ? parameters.get("orderStyle") : "STANDARD";
        final EntityDescriptor order = entity(ORDER, "orderNumber", store.newId(), "version", 1, "orderTimestamp", new Date(), "accountId",
                parameters.get("accountId"), "accountName", account.getProperties().get("accountName"), "instrumentId", leg.get("instrumentId"),
                "securityCode", leg.get("securityCode"), "exchangeMarket", parameters.get("exchangeMarket"), "side", side, "orderType", parameters.get("clientOrderType"),
                "timeValidityType", parameters.get("timeValidity"), "expiryDate", parameters.get("expiryDate"), "price", parameters.get("price"),
                "units", parameters.get("units"), "filledUnits", BigDecimal.ZERO, "orderStatus", "OPEN", "orderDestination", parameters.get("orderDestination"), "clientReference",
                parameters.get("clientReference"), "username", user.username, "legs", legs, "orderPlacer", parameters.get("orderPlacer"), "orderStyle", style, "submittedUnits",
                String.valueOf(style).endsWith("WORKING") ? BigDecimal.ZERO : parameters.get("units"));
        order.getProperties().put("transactionType", parameters.get("transactionType"));
        // A bulk order is placed for allocating to client accounts, and is unallocated till then; it keeps the order's advice for them.
        if (Boolean.TRUE.equals(parameters.get("bulkOrder"))) {
            order.getProperties().put("bulkOrder", true);
            order.getProperties().put("allocationStatus", "UNALLOCATED");
            order.getProperties().put("orderAdvice", parameters.get("orderInstructionAdvice"));
        }
        if (parameters.get("regulatoryData") instanceof EntityDescriptor)
            order.getProperties().put("orderOrigin", ((EntityDescriptor) parameters.get("regulatoryData")).getProperties().get("orderOrigin"));
        store.add(ORDER, order);
        return instructed(user, tradingResult(order), "CREATE", "Place");
    }

    /** The result of an order that the vetting refuses, with each reason as an error. */
    private static EntityDescriptor refused(final String... reasons) {
        final List<EntityDescriptor> messages = new ArrayList<>();
        for (final String reason : reasons)
            messages.add(entity(DOMAIN + "trading.VettingMessageProxy", "type", "ERROR", "code", "REFUSED", "message", reason));
        return entity(DOMAIN + "trading.TradingResultProxy", "instructionResult", entity(DOMAIN + "trading.InstructionResultProxy", "status", "ERROR", "messages", messages));
    }

    /**
     * Keeps the instruction that gave a trading result (its id is the result's) as Order Instruction History lists it, with the order as it
     * now stands, and its event on the order; gives the result.
     */
    private EntityDescriptor instructed(final User user, final EntityDescriptor result, final String type, final String action) throws Failure {
        final Map<String, Object> instruction = ((EntityDescriptor) result.getProperties().get("instructionResult")).getProperties();
        final Map<String, Object> order = order(((VersionedEntityId<?>) instruction.get("orderId")).getId()).getProperties();
        final Integer id = ((VersionedEntityId<?>) instruction.get("instructionId")).getId();
        final Date now = new Date();
        final String description = action + ": " + order.get("side") + " " + order.get("units") + " " + order.get("securityCode")
                + (order.get("price") == null ? "" : " at " + order.get("price"));
        store.add(DOMAIN + "trading.OrderInstructionHistoryBeanProxy", entity(DOMAIN + "trading.OrderInstructionHistoryBeanProxy", "instructionId", id,
                "instructionTimestamp", now, "orderNumber", order.get("orderNumber"), "orderInstructionType", type, "accountId", order.get("accountId"),
                "description", description, "username", user.username, "takenBy", user.username, "placedTime", now, "clientReference",
                order.get("clientReference"), "instrumentId", order.get("instrumentId"), "securityCode", order.get("securityCode"), "exchangeMarket",
                order.get("exchangeMarket"), "orderDestination", order.get("orderDestination"), "side", order.get("side"), "orderType", order.get("orderType"),
                "timeValidityType", order.get("timeValidityType"), "expiryDate", order.get("expiryDate"), "price", order.get("price"), "units", order.get("units"),
                "legs", order.get("legs")));
        store.add(DOMAIN + "trading.OrderAuditEventProxy", entity(DOMAIN + "trading.OrderAuditEventProxy", "orderId", order.get("orderNumber"),
                "instructionId", id, "eventType", "ORDER_INSTRUCTION", "eventTimestamp", now, "eventUsername", user.username, "iamUserName", user.username,
                "description", description));
        return result;
    }

    /** Places the order of a triggered conditional order for its user, as the order pad's createOrder does; gives its number, null when refused. */
    Integer placeTriggered(final Map<String, Object> parameters) {
        try {
            final User user = store.users.get(String.valueOf(parameters.get("username")));
            if (user == null)
                throw new Failure(new InvocationFailure("Unknown user " + parameters.get("username")));
            final Map<String, Object> result = ((EntityDescriptor) place(user, parameters).getProperties().get("instructionResult")).getProperties();
            if (result.get("orderId") == null)
                throw new Failure(new InvocationFailure(String.valueOf(result.get("messages"))));
            return ((VersionedEntityId<?>) result.get("orderId")).getId();
        } catch (final Failure e) {
            LOG.warning("Triggered order refused: " + e.getMessage());
            return null;
        }
    }

    /** Moves the price one ASX tick (0.001 below 10 cents, 0.005 below two dollars, else 0.01) up or down. */
    private static EntityDescriptor tick(final EntityDescriptor order, final int direction) throws Failure {
        final Object price = order.getProperties().get("price");
        if (price == null)
            throw new Failure(new InvocationFailure("Order " + order.getProperties().get("orderNumber") + " has no price to tick"));
        final BigDecimal current = new BigDecimal(price.toString());
        final BigDecimal base = direction > 0 ? current : current.subtract(new BigDecimal("0.001"));
        final BigDecimal tick = base.compareTo(new BigDecimal("0.10")) < 0 ? new BigDecimal("0.001")
                : base.compareTo(new BigDecimal("2.00")) < 0 ? new BigDecimal("0.005") : new BigDecimal("0.01");
        order.getProperties().put("price", current.add(tick.multiply(BigDecimal.valueOf(direction))));
        return tradingResult(order);
    }

    /** The open order of the id, its version moved on for the change to come. */
    private EntityDescriptor openOrder(final Object orderId) throws Failure {
        final EntityDescriptor order = order(orderId);
        if (!"OPEN".equals(String.valueOf(order.getProperties().get("orderStatus"))))
            throw new Failure(new OrderStatusFailure("Order " + order.getProperties().get("orderNumber") + " is " + order.getProperties().get("orderStatus")));
        order.getProperties().put("version", ((Integer) order.getProperties().get("version")) + 1);
        return order;
    }

    private EntityDescriptor order(final Object orderId) throws Failure {
        final Object id = orderId instanceof EntityId ? ((EntityId<?>) orderId).getId() : orderId;
        for (final EntityDescriptor order : store.all(ORDER))
            if (StubStore.same(order.getProperties().get("orderNumber"), id))
                return order;
        throw new Failure(new OrderStatusFailure("Unknown order " + id));
    }

    private EntityDescriptor cancel(final EntityDescriptor order) {
        order.getProperties().put("orderStatus", "CLOSED");
        order.getProperties().put("orderCompletion", "CANCELLED");
        return tradingResult(order);
    }

    private static EntityDescriptor tradingResult(final EntityDescriptor order) {
        final Object number = order.getProperties().get("orderNumber");
        final Integer version = (Integer) order.getProperties().get("version");
        final EntityDescriptor instruction = entity(DOMAIN + "trading.InstructionResultProxy", "status", "OK", "orderId",
                new VersionedEntityId<>(DOMAIN + "trading.OrderProxy", (Integer) number, version), "instructionId",
                new VersionedEntityId<>(DOMAIN + "trading.OrderInstructionProxy", (Integer) number * 100 + version, 1), "messages", new ArrayList<>());
        return entity(DOMAIN + "trading.TradingResultProxy", "actionResult",
                entity(DOMAIN + "trading.ActionResultProxy", "instructionResults", new ArrayList<>(List.of(instruction))), "instructionResult", instruction);
    }
}
