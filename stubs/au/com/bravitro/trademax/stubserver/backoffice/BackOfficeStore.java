// Stand-in for the back-office databases (broker, PIMS, GBST, Summit, risk): the back-office state of
// the stand-in server, seeded from the "backOffice" block of its data file.
package au.com.bravitro.trademax.stubserver.backoffice;

import au.com.bravitro.trademax.stubserver.StubStore;

import com.dionglobal.trademax.shared.EntityDescriptor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the back-office databases: entities by proxy type name, kept in the form they travel
 * in ({@link EntityDescriptor}), seeded from the data file's "backOffice" block (its "entities", and
 * its "facts": one plain record of flags and balances per account, "*" for all; an entity's
 * "account" names the number of the account it belongs to) and from the accounts of its
 * "entities" block. Every stored entity carries an "id", which the client keeps in its proxies and
 * sends back with a maintenance call.
 */
final class BackOfficeStore {

    static final String DOMAIN = "au.com.bravitro.trademax.client.domain";
    static final String ACCOUNT = DOMAIN + ".AccountProxy";

    private final Map<String, List<EntityDescriptor>> entities = new LinkedHashMap<>();
    /** Per account number, its flags and balances. */
    final Map<String, Map<String, Object>> facts = new LinkedHashMap<>();
    /** The user parameters that findUserParameters answers. */
    final Map<String, String> userParameters = new LinkedHashMap<>();
    /** The message of each error code that getErrorCodeMessage answers. */
    final Map<String, String> errorMessages = new LinkedHashMap<>();
    /** Per security code, the name of its industry group (the "sectors" of the data file's "marketData" block). */
    final Map<String, String> industryGroups = new LinkedHashMap<>();
    private int nextId = 5000;

    static BackOfficeStore load(final Path dataFile) throws IOException {
        final BackOfficeStore store = new BackOfficeStore();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            final JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            if (data.has("entities"))
                for (final JsonElement element : data.getAsJsonArray("entities"))
                    if (element.getAsJsonObject().has("type") && "AccountProxy".equals(element.getAsJsonObject().get("type").getAsString()))
                        store.add((EntityDescriptor) StubStore.value(element));
            if (data.has("marketData") && data.getAsJsonObject("marketData").has("sectors"))
                for (final JsonElement element : data.getAsJsonObject("marketData").getAsJsonArray("sectors"))
                    store.industryGroups.put(element.getAsJsonObject().get("securityCode").getAsString(), element.getAsJsonObject().get("industryGroup").getAsString());
            final JsonObject backOffice = data.has("backOffice") ? data.getAsJsonObject("backOffice") : new JsonObject();
            if (backOffice.has("entities"))
                for (final JsonElement element : backOffice.getAsJsonArray("entities")) {
                    final EntityDescriptor entity = (EntityDescriptor) StubStore.value(element);
                    // "account": its number, for the id of that account.
                    final Object number = entity.getProperties().remove("account");
                    if (number != null)
                        entity.getProperties().put("accountId", store.all(ACCOUNT).stream().filter(a -> number.toString().equals(accountNumber(a)))
                                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown account " + number)).getProperties().get("accountId"));
                    store.add(entity);
                }
            if (backOffice.has("facts"))
                for (final Map.Entry<String, JsonElement> entry : backOffice.getAsJsonObject("facts").entrySet()) {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> fact = (Map<String, Object>) StubStore.value(entry.getValue());
                    store.facts.put(entry.getKey(), fact);
                }
            if (backOffice.has("userParameters"))
                backOffice.getAsJsonObject("userParameters").entrySet().forEach(e -> store.userParameters.put(e.getKey(), e.getValue().getAsString()));
            if (backOffice.has("errorMessages"))
                backOffice.getAsJsonObject("errorMessages").entrySet().forEach(e -> store.errorMessages.put(e.getKey(), e.getValue().getAsString()));
        }
        return store;
    }

    synchronized List<EntityDescriptor> all(final String type) {
        return new ArrayList<>(entities.getOrDefault(type, List.of()));
    }

    synchronized void add(final EntityDescriptor entity) {
        if (entity.getProperties().get("id") == null)
            entity.getProperties().put("id", ++nextId);
        entities.computeIfAbsent(entity.getType(), k -> new ArrayList<>()).add(entity);
    }

    synchronized boolean remove(final EntityDescriptor entity) {
        return entities.getOrDefault(entity.getType(), new ArrayList<>()).remove(entity);
    }

    synchronized List<String> types() {
        return new ArrayList<>(entities.keySet());
    }

    synchronized boolean hasType(final String type) {
        return entities.containsKey(type);
    }

    /** The account number an account id, or an entity that belongs to one account, names; null for neither. */
    static String accountNumber(final Object value) {
        if (!(value instanceof EntityDescriptor))
            return null;
        final Map<String, Object> properties = ((EntityDescriptor) value).getProperties();
        if (((EntityDescriptor) value).getType().endsWith("AccountIdProxy"))
            return (String) properties.get("accountNumber");
        for (final String name : new String[] { "accountId", "accountNumber", "accountNo", "accountCode" }) {
            final Object own = properties.get(name);
            if (own instanceof EntityDescriptor)
                return accountNumber(own);
            if (own != null)
                return own.toString();
        }
        return null;
    }

    boolean knowsAccount(final String accountNumber) {
        return all(ACCOUNT).stream().anyMatch(account -> accountNumber.equals(accountNumber(account)));
    }

    /** Equal values: numbers by amount, enums and texts by name, entities by the values the wanted one sets. */
    static boolean same(final Object value, final Object wanted) {
        if (wanted == null || value == null)
            return wanted == value;
        if (value instanceof Number && wanted instanceof Number)
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(wanted.toString())) == 0;
        if (value instanceof EntityDescriptor && wanted instanceof EntityDescriptor) {
            for (final Map.Entry<String, Object> entry : ((EntityDescriptor) wanted).getProperties().entrySet())
                if (entry.getValue() != null && !same(((EntityDescriptor) value).getProperties().get(entry.getKey()), entry.getValue()))
                    return false;
            return true;
        }
        final String text = value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        return text.equalsIgnoreCase(wanted instanceof Enum ? ((Enum<?>) wanted).name() : wanted.toString());
    }

    static Date date(final Object value) {
        return value instanceof Date ? (Date) value : null;
    }
}
