// Stand-in for the trading server's broker back-office service: the calls of BrokerBackOfficeContext
// that the generic answers of BackOfficeServices don't cover.
package au.com.bravitro.trademax.stubserver.backoffice;

import au.com.bravitro.trademax.stubserver.StubStore;

import com.dionglobal.trademax.shared.EntityDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The broker service's code tables (grouped by their "codeGroup"), charges (by "codeType"),
 * statements by type, destinations by type, user parameters, settlement properties, account search, and notes with their texts.
 */
final class BrokerBackOfficeHandlers {

    private static final String SERVICE = "BrokerBackOfficeService";
    private static final String BROKER = BackOfficeStore.DOMAIN + ".broker.";

    private BrokerBackOfficeHandlers() {
    }

    static void register(final BackOfficeServices services) {
        final BackOfficeStore store = services.store;
        // findCodes(String group) and findCodes(List<CodeTableFieldTypeProxy>) share the arity.
        services.handle(SERVICE, "findCodes", 1, args -> {
            if (!(args[0] instanceof List))
                return byProperty(store.all(BROKER + "BrokerCodeProxy"), "codeGroup", args[0]);
            final Map<Object, List<EntityDescriptor>> codes = new LinkedHashMap<>();
            for (final Object group : (List<?>) args[0])
                codes.put(group, byProperty(store.all(BROKER + "BrokerCodeProxy"), "codeGroup", group));
            return codes;
        });
        services.handle(SERVICE, "findCharges", 1, args -> {
            final Map<String, List<EntityDescriptor>> charges = new LinkedHashMap<>();
            for (final Object type : (Object[]) args[0])
                charges.put((String) type, byProperty(store.all(BROKER + "BrokerChargeProxy"), "codeType", type));
            return charges;
        });
        services.handle(SERVICE, "findStatementFrequency", 1, args -> {
            final Map<Object, List<EntityDescriptor>> statements = new LinkedHashMap<>();
            final List<EntityDescriptor> own = byProperty(store.all(BROKER + "BrokerStatementProxy"), "accountNumber", BackOfficeStore.accountNumber(args[0]));
            for (final Object type : statementTypes())
                statements.put(type, byProperty(own, "statementType", type));
            return statements;
        });
        // The destinations of the account (or of no account) that are of the given destination type.
        services.handle(SERVICE, "findDestinations", 2, args -> {
            @SuppressWarnings("unchecked")
            final List<EntityDescriptor> own = (List<EntityDescriptor>) services.answer(SERVICE, "findDestinations", args);
            return byProperty(own, "destinationType", args[0]);
        });
        services.handle(SERVICE, "findUserParameters", 1, args -> {
            final Map<String, String> parameters = new LinkedHashMap<>();
            for (final Object key : (Object[]) args[0])
                parameters.put((String) key, store.userParameters.get(key));
            return parameters;
        });
        services.handle(SERVICE, "findFinSettlementProperties", 1, args -> {
            final Map<String, EntityDescriptor> properties = new LinkedHashMap<>();
            for (final EntityDescriptor property : byProperty(store.all(BROKER + "BrokerFinSettlementPropertiesProxy"), "settlementType", args[0]))
                properties.put((String) property.getProperties().get("propertyName"), property);
            return properties;
        });
        // An account search selects the details of the accounts whose details and broker data hold each text the
        // request sets, under the field's name or one ending in it (a postcode in "defPostcode").
        services.handle(SERVICE, "findAccounts", 1, args -> {
            final List<EntityDescriptor> found = new ArrayList<>();
            for (final EntityDescriptor detail : store.all(BROKER + "BrokerAccountDetailProxy")) {
                final Map<String, Object> held = new LinkedHashMap<>(detail.getProperties());
                byProperty(store.all(BROKER + "BrokerAccountDataProxy"), "accountNumber", BackOfficeStore.accountNumber(detail)).forEach(data -> held.putAll(data.getProperties()));
                if (((EntityDescriptor) args[0]).getProperties().entrySet().stream().allMatch(field -> !(field.getValue() instanceof String)
                        || ((String) field.getValue()).trim().isEmpty() || held.entrySet().stream().anyMatch(entry -> entry.getValue() != null
                                && entry.getKey().toLowerCase().endsWith(field.getKey().toLowerCase())
                                && entry.getValue().toString().toLowerCase().contains(((String) field.getValue()).trim().toLowerCase()))))
                    found.add(detail);
            }
            return found;
        });
        // A new note is numbered by its id; its texts are kept by note number.
        services.handle(SERVICE, "createNote", 2, args -> {
            final EntityDescriptor note = services.upsert((EntityDescriptor) args[0]);
            note.getProperties().putIfAbsent("noteNumber", note.getProperties().get("id"));
            note.getProperties().put("createLocation", args[1]);
            return note;
        });
        services.handle(SERVICE, "createNoteTexts", 2, args -> {
            if (byProperty(store.all(BROKER + "BrokerNoteProxy"), "noteNumber", args[0]).isEmpty())
                throw new BackOfficeServices.Failure("Unknown note " + args[0]);
            final EntityDescriptor text = new EntityDescriptor(BROKER + "BrokerNoteTextProxy");
            text.getProperties().put("noteId", args[0]);
            text.getProperties().put("noteText", args[1]);
            store.add(text);
            return byProperty(store.all(BROKER + "BrokerNoteTextProxy"), "noteId", args[0]);
        });
    }

    static List<EntityDescriptor> byProperty(final List<EntityDescriptor> entities, final String property, final Object value) {
        final List<EntityDescriptor> found = new ArrayList<>();
        for (final EntityDescriptor entity : entities)
            if (value == null || BackOfficeStore.same(entity.getProperties().get(property), value))
                found.add(entity);
        return found;
    }

    private static Object[] statementTypes() {
        try {
            return Class.forName(StubStore.typeName("BrokerStatementTypeProxy")).getEnumConstants();
        } catch (final ClassNotFoundException e) {
            return new Object[0];
        }
    }
}
