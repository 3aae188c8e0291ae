// Stand-in for the trading server's database: the stand-in server's in-memory state, seeded from
// server-data.json.
package au.com.bravitro.trademax.stubserver;

import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.EntityId;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the trading server's database: the in-memory state of the stand-in server in stubs/,
 * seeded from its data file (users, and entities such as accounts, instruments with prices, orders and
 * holdings). Entities are kept as {@link EntityDescriptor}s, the form they travel in, keyed by the
 * client's proxy type name; the data file names that type by its simple name.
 */
public final class StubStore {

    /** The packages the data file's simple type names are looked up in. */
    private static final String[] TYPE_PACKAGES = { "", ".types", ".trading", ".orderpad", ".alerts", ".advice", ".company", ".tr", ".ris",
            ".crossings", ".interest", ".chartiq", ".external", ".external.portfolio", ".broker", ".pims", ".gbst", ".summit", ".risk" };

    static final String USER = "au.com.bravitro.trademax.client.domain.UserProxy";
    static final String COMPANY_MENU_ITEM = "au.com.bravitro.trademax.client.domain.CompanyMenuItemProxy";

    /** A user that may sign in. */
    static final class User {
        int id;
        String username;
        String password;
        String firstName;
        String lastName;
        List<String> permissions = new ArrayList<>();
        boolean operator;
        boolean authoriser;
        boolean passwordChangeRequired;
        boolean mfaEnrollmentRequired;
        /** The code the second factor asks for, once MFA is enabled; null while it is not. */
        String mfaCode;
        boolean termsAccepted;
        String accountSource = "GENERIC";
        String organisationCode = "";
        /** The security code of a password reset under way. */
        String resetCode;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    /** Entities by proxy type name; a user's own ones (watch lists, settings) under "type@username". */
    private final Map<String, List<EntityDescriptor>> entities = new LinkedHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);

    static StubStore load(final Path dataFile) throws IOException {
        final StubStore store = new StubStore();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            final JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            for (final JsonElement element : data.getAsJsonArray("users")) {
                final JsonObject json = element.getAsJsonObject();
                final User user = new User();
                user.id = json.get("id").getAsInt();
                user.username = json.get("username").getAsString();
                user.password = json.get("password").getAsString();
                user.firstName = string(json, "firstName");
                user.lastName = string(json, "lastName");
                json.getAsJsonArray("permissions").forEach(permission -> user.permissions.add(permission.getAsString()));
                user.operator = flag(json, "operator");
                user.authoriser = flag(json, "authoriser");
                user.passwordChangeRequired = flag(json, "passwordChangeRequired");
                user.mfaEnrollmentRequired = flag(json, "mfaEnrollmentRequired");
                user.mfaCode = string(json, "mfaCode");
                user.termsAccepted = flag(json, "termsAccepted");
                if (json.has("accountSource"))
                    user.accountSource = json.get("accountSource").getAsString();
                if (json.has("organisationCode"))
                    user.organisationCode = json.get("organisationCode").getAsString();
                store.users.put(user.username, user);
                final EntityDescriptor proxy = new EntityDescriptor(USER);
                proxy.getProperties().put("id", user.id);
                proxy.getProperties().put("username", user.username);
                proxy.getProperties().put("firstName", user.firstName);
                proxy.getProperties().put("lastName", user.lastName);
                store.add(USER, proxy);
            }
            for (final JsonElement element : data.getAsJsonArray("entities")) {
                final JsonObject json = element.getAsJsonObject();
                final String owner = string(json, "owner");
                final EntityDescriptor entity = (EntityDescriptor) value(json);
                store.add(owner == null ? entity.getType() : entity.getType() + "@" + owner, entity);
            }
        }
        return store;
    }

    private static String string(final JsonObject json, final String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private static boolean flag(final JsonObject json, final String name) {
        return json.has(name) && json.get(name).getAsBoolean();
    }

    /**
     * Objects with a "type" become entities (or with a "proxy", where "type" is one of their properties); whole numbers
     * Integers, others BigDecimals; days (yyyy-MM-dd) Dates.
     */
    public static Object value(final JsonElement json) {
        if (json == null || json.isJsonNull())
            return null;
        if (json.isJsonArray()) {
            final List<Object> list = new ArrayList<>();
            for (final JsonElement element : (JsonArray) json)
                list.add(value(element));
            return list;
        }
        if (json.isJsonObject()) {
            final JsonObject object = json.getAsJsonObject();
            final String typeKey = object.has("proxy") ? "proxy" : "type";
            final Map<String, Object> properties = new LinkedHashMap<>();
            for (final Map.Entry<String, JsonElement> entry : object.entrySet())
                if (!entry.getKey().equals(typeKey) && !entry.getKey().equals("owner"))
                    properties.put(entry.getKey(), value(entry.getValue()));
            if (!object.has(typeKey))
                return properties;
            final EntityDescriptor entity = new EntityDescriptor(typeName(object.get(typeKey).getAsString()));
            entity.getProperties().putAll(properties);
            return entity;
        }
        final JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean())
            return primitive.getAsBoolean();
        if (primitive.isNumber()) {
            final BigDecimal number = primitive.getAsBigDecimal();
            return number.scale() <= 0 && number.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 ? (Object) number.intValue() : number;
        }
        // A day of the data file (yyyy-MM-dd, or "today" less or plus days, e.g. "today-3") is a Date, its start in this machine's time zone.
        if (primitive.getAsString().matches("\\d{4}-\\d{2}-\\d{2}"))
            return Date.from(LocalDate.parse(primitive.getAsString()).atStartOfDay(ZoneId.systemDefault()).toInstant());
        if (primitive.getAsString().matches("today([+-]\\d+)?"))
            return Date.from(LocalDate.now().plusDays(primitive.getAsString().length() > 5 ? Integer.parseInt(primitive.getAsString().substring(5).replace("+", "")) : 0)
                    .atStartOfDay(ZoneId.systemDefault()).toInstant());
        return primitive.getAsString();
    }

    /** The full proxy type name for a simple one. */
    public static String typeName(final String name) {
        if (name.contains("."))
            return name;
        for (final String pkg : TYPE_PACKAGES) {
            try {
                return Class.forName("au.com.bravitro.trademax.client.domain" + pkg + "." + name, false, StubStore.class.getClassLoader()).getName();
            } catch (final ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("Unknown proxy type " + name);
    }

    public synchronized List<EntityDescriptor> all(final String key) {
        return new ArrayList<>(entities.getOrDefault(key, List.of()));
    }

    public synchronized void add(final String key, final EntityDescriptor entity) {
        entities.computeIfAbsent(key, k -> new ArrayList<>()).add(entity);
    }

    synchronized boolean remove(final String key, final EntityDescriptor entity) {
        return entities.getOrDefault(key, new ArrayList<>()).remove(entity);
    }

    /** Every stored entity, the users' own ones left out. */
    synchronized List<EntityDescriptor> everything() {
        final List<EntityDescriptor> result = new ArrayList<>();
        entities.forEach((key, list) -> {
            if (!key.contains("@"))
                result.addAll(list);
        });
        return result;
    }

    public int newId() {
        return nextId.incrementAndGet();
    }

    /** The entity of the key whose "id" is the given one, or null. */
    EntityDescriptor byId(final String key, final Object id) {
        if (id == null)
            return null;
        for (final EntityDescriptor entity : all(key))
            if (same(entity.getProperties().get("id"), id))
                return entity;
        return null;
    }

    /**
     * Whether an entity answers a request's argument: an entity of its own type by equal values; an
     * id, or an id entity, by a property that holds it; any other entity (criteria, request parameters)
     * by the values it sets that the entity has too; a text
     * by a text property that contains it (or equals it, when exact); a number by its id, an "...Id"
     * property or its market order's (a fill by its order's number); a collection of an enum's constants the entities that hold one of them, or none of that enum.
     * Flags, enums, dates (their range is {@link #inRange}) and other collections select nothing.
     */
    static boolean matches(final EntityDescriptor entity, final Object argument, final boolean exact) {
        if (argument instanceof Collection && !((Collection<?>) argument).isEmpty() && ((Collection<?>) argument).iterator().next() instanceof Enum)
            return holdsOneOf(entity, (Collection<?>) argument);
        if (argument == null || argument instanceof Boolean || argument instanceof Enum || argument instanceof Date || argument instanceof Collection
                || argument instanceof Map)
            return true;
        final Map<String, Object> properties = entity.getProperties();
        if (argument instanceof EntityId) {
            final Integer id = ((EntityId<?>) argument).getId();
            if (same(properties.get("id"), id) || same(properties.get("orderNumber"), id))
                return true;
            for (final Object value : properties.values())
                if (value instanceof EntityId && same(((EntityId<?>) value).getId(), id))
                    return true;
            return false;
        }
        if (argument instanceof String) {
            final String text = ((String) argument).trim().toLowerCase();
            if (text.isEmpty())
                return true;
            for (final Object value : properties.values())
                if (value instanceof String && (exact ? value.toString().equalsIgnoreCase(text) : value.toString().toLowerCase().contains(text))
                        || value instanceof EntityDescriptor && ((EntityDescriptor) value).getType().endsWith("IdProxy") && matches((EntityDescriptor) value, argument, exact))
                    return true;
            return false;
        }
        if (argument instanceof Number) {
            for (final Map.Entry<String, Object> entry : properties.entrySet())
                if ((entry.getKey().equals("id") || entry.getKey().endsWith("Id") || entry.getKey().equals("orderNumber")) && same(entry.getValue(), argument)
                        || entry.getKey().equals("marketOrder") && entry.getValue() instanceof EntityDescriptor && matches((EntityDescriptor) entry.getValue(), argument, exact))
                    return true;
            return false;
        }
        if (argument instanceof EntityDescriptor) {
            final EntityDescriptor wanted = (EntityDescriptor) argument;
            if (wanted.getType().equals(entity.getType()))
                return same(entity, wanted);
            if (!wanted.getType().endsWith("IdProxy")) {
                for (final Map.Entry<String, Object> entry : wanted.getProperties().entrySet())
                    if (properties.containsKey(entry.getKey()) && !criterionHolds(properties.get(entry.getKey()), entry.getValue()))
                        return false;
                return true;
            }
            for (final Object value : properties.values())
                if (same(value, wanted))
                    return true;
            return false;
        }
        return true;
    }

    /**
     * Whether the entity's first date lies in the range that the arguments set (the end taken as its whole day): the first of two dates
     * in a row is the start, the second the end; a criteria entity's "from" or "start" date is the start, its "to" or "end" one the end.
     * An entity with no date, or arguments with no range, select it.
     */
    static boolean inRange(final EntityDescriptor entity, final List<Object> arguments) {
        Date from = null, to = null;
        for (int i = 0; i < arguments.size(); i++)
            if (arguments.get(i) instanceof Date && i + 1 < arguments.size() && arguments.get(i + 1) instanceof Date) {
                from = (Date) arguments.get(i);
                to = (Date) arguments.get(i + 1);
            } else if (arguments.get(i) instanceof EntityDescriptor)
                for (final Map.Entry<String, Object> entry : ((EntityDescriptor) arguments.get(i)).getProperties().entrySet())
                    if (entry.getValue() instanceof Date && entry.getKey().matches("(?i).*(from|start).*"))
                        from = (Date) entry.getValue();
                    else if (entry.getValue() instanceof Date && entry.getKey().matches("(?i).*(to|end).*"))
                        to = (Date) entry.getValue();
        final Date date = (Date) entity.getProperties().values().stream().filter(value -> value instanceof Date).findFirst().orElse(null);
        return date == null || (from == null || !date.before(from))
                && (to == null || date.before(Date.from(to.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant())));
    }

    private static boolean holdsOneOf(final EntityDescriptor entity, final Collection<?> constants) {
        boolean holdsAny = false;
        for (final Object constant : ((Enum<?>) constants.iterator().next()).getDeclaringClass().getEnumConstants())
            if (entity.getProperties().containsValue(((Enum<?>) constant).name()) || entity.getProperties().containsValue(constant)) {
                if (constants.contains(constant))
                    return true;
                holdsAny = true;
            }
        return !holdsAny;
    }

    private static boolean criterionHolds(final Object value, final Object criterion) {
        if (criterion instanceof Enum)
            return value == null || same(value, criterion);
        if (criterion == null || criterion instanceof Boolean || criterion instanceof Date || criterion instanceof Collection
                || criterion instanceof Map)
            return true;
        if (criterion instanceof String)
            return criterion.toString().isEmpty() || value != null && value.toString().toLowerCase().contains(criterion.toString().toLowerCase());
        return same(value, criterion);
    }

    /** Equal values: numbers by amount, enums by name, entities by the values the wanted one sets. */
    public static boolean same(final Object value, final Object wanted) {
        if (wanted == null || value == null)
            return wanted == value;
        if (value instanceof Number && wanted instanceof Number)
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(wanted.toString())) == 0;
        if (value instanceof Enum || wanted instanceof Enum)
            return name(value).equals(name(wanted));
        if (value instanceof EntityId && wanted instanceof EntityId)
            return same(((EntityId<?>) value).getId(), ((EntityId<?>) wanted).getId());
        if (value instanceof EntityDescriptor && wanted instanceof EntityDescriptor) {
            final EntityDescriptor have = (EntityDescriptor) value;
            if (!have.getType().equals(((EntityDescriptor) wanted).getType()))
                return false;
            for (final Map.Entry<String, Object> entry : ((EntityDescriptor) wanted).getProperties().entrySet())
                if (entry.getValue() != null && !same(have.getProperties().get(entry.getKey()), entry.getValue()))
                    return false;
            return true;
        }
        return value.equals(wanted);
    }

    private static String name(final Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
    }
}
