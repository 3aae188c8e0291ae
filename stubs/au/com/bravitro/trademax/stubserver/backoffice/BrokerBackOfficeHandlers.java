// Stand-in for the trading server's broker back-office service: the calls of BrokerBackOfficeContext
// that the generic answers of BackOfficeServices don't cover.
package au.com.bravitro.trademax.stubserver.backoffice;

import au.com.bravitro.trademax.stubserver.StubStore;

import com.dionglobal.trademax.shared.EntityDescriptor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * The broker service's code tables (grouped by their "codeGroup"), charges (by "codeType"),
 * statements by type, destinations by type, user parameters, settlement properties, account search, saved addresses, notes with their texts,
 * BSB details, bank accounts of known BSBs, an account's misc, the clients of accounts, registered addresses and new accounts.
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
        // A saved address is listed by its type's description and its lines joined, the postcode last, as the stored ones are.
        services.handle(SERVICE, "addOrEditAddress", 1, args -> {
            final Map<String, Object> address = ((EntityDescriptor) args[0]).getProperties();
            byProperty(byProperty(store.all(BROKER + "BrokerCodeProxy"), "codeGroup", "ADDRESS_TYPE"), "codeValue", address.get("addressTypeCode"))
                    .forEach(type -> address.put("addressTypeDesc", type.getProperties().get("description")));
            final StringJoiner lines = new StringJoiner(", ");
            for (int line = 1; line <= 6; line++)
                if (address.get("addressLine" + line) != null && !address.get("addressLine" + line).toString().isBlank())
                    lines.add(address.get("addressLine" + line).toString());
            address.put("fullAddress", (lines + " " + Objects.toString(address.get("postcode"), "")).trim());
            return services.answer(SERVICE, "addOrEditAddress", args);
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
        // A BSB's details are those stored of that BSB; an unknown BSB fails the call.
        services.handle(SERVICE, "findBSBDetails", 1, args -> byProperty(store.all(BROKER + "BrokerBSBDetailProxy"), "bsb", args[0]).stream()
                .filter(any -> args[0] != null).findFirst().orElseThrow(() -> new BackOfficeServices.Failure("Unknown BSB " + args[0])));
        // An error code's message is the one the data file gives that code, as a failed call status of the code; a code with none fails the call.
        services.handle(SERVICE, "getErrorCodeMessage", 1, args -> {
            final String message = store.errorMessages.get(String.valueOf(args[0]));
            if (message == null)
                throw new BackOfficeServices.Failure("No message for error code " + args[0]);
            final EntityDescriptor status = BackOfficeServices.status(false, message);
            status.getProperties().put("statusCode", args[0]);
            return status;
        });
        // A bank account is saved only with a BSB whose details are stored; else it answers with a failed call status.
        services.handle(SERVICE, "actionBankAccount", 1, args -> {
            final Map<String, Object> sent = ((EntityDescriptor) args[0]).getProperties();
            if (sent.get("bsbCode") != null && !byProperty(store.all(BROKER + "BrokerBSBDetailProxy"), "bsb", sent.get("bsbCode")).isEmpty())
                return services.answer(SERVICE, "actionBankAccount", args);
            sent.put("callStatus", BackOfficeServices.status(false, "Unknown BSB " + sent.get("bsbCode")));
            return args[0];
        });
        // An account's misc is the stored one of the account that the misc given names; its other values are what the screen held before.
        services.handle(SERVICE, "findAccountMisc", 1, args -> {
            final EntityDescriptor ofAccount = new EntityDescriptor(BROKER + "BrokerAccountMiscProxy");
            ofAccount.getProperties().put("accountNumber", BackOfficeStore.accountNumber(args[0]));
            return services.answer(SERVICE, "findAccountMisc", new Object[] { ofAccount });
        });
        registerOrders(services, store);
        registerClients(services, store);
        registerAccounts(services, store);
    }

    /**
     * A client of an account, by its number (mode 1 select, 2 add, 3 update): a select answers the stored client, its record of the
     * account named if it has one; an add stores a new client under the next number, or, with a number, attaches that client to the
     * account; an update stores the values sent over the client's record of the account. An added or updated client is listed in its
     * account's clients.
     */
    private static void registerClients(final BackOfficeServices services, final BackOfficeStore store) {
        services.handle(SERVICE, "accountClient", 1, args -> {
            final Map<String, Object> sent = ((EntityDescriptor) args[0]).getProperties();
            final Object number = sent.get("accountClientNo");
            final List<EntityDescriptor> clients = number == null ? List.of() : byProperty(store.all(BROKER + "BrokerClientProxy"), "accountClientNo", number);
            final EntityDescriptor ofAccount = clients.stream().filter(client -> Objects.equals(BackOfficeStore.accountNumber(client), sent.get("accountNumber")))
                    .findFirst().orElse(null);
            final int mode = amount(sent.get("mode")).intValue();
            final String refused = clients.isEmpty() && (number != null || mode != 2) ? "Unknown client " + number
                    : mode == 3 && ofAccount == null ? "Client " + number + " is not a client of account " + sent.get("accountNumber")
                    : mode == 2 && ofAccount != null ? "Client " + number + " is already a client of account " + sent.get("accountNumber") : null;
            if (refused != null)
                return client(sent, BackOfficeServices.status(false, refused));
            if (mode == 1)
                return client((ofAccount != null ? ofAccount : clients.get(0)).getProperties(), BackOfficeServices.status(true, "Client " + number));
            final EntityDescriptor stored = ofAccount != null ? ofAccount : new EntityDescriptor(BROKER + "BrokerClientProxy");
            final Object id = stored.getProperties().get("id");
            stored.getProperties().putAll(sent);
            stored.getProperties().keySet().removeAll(List.of("mode", "callStatus"));
            stored.getProperties().put("id", id);
            if (number == null)
                stored.getProperties().put("accountClientNo", store.all(BROKER + "BrokerClientProxy").stream()
                        .mapToInt(client -> amount(client.getProperties().get("accountClientNo")).intValue()).max().orElse(1000) + 1);
            if (id == null)
                store.add(stored);
            listClient(store, stored.getProperties());
            return client(stored.getProperties(), BackOfficeServices.status(true, "Client " + stored.getProperties().get("accountClientNo") + " saved"));
        });
    }

    /**
     * A registered address is valid with a first line and a postcode closing its sixth line; an account's default registered address is
     * its name and title over the postal lines given as lines 3 to 6; a new account (mode 2) is numbered after the broker's highest
     * account, in its organisation, described by its account type code, and listed, here and with the trading services, as an account
     * of its name, adviser, branch and type; its misc record holds its residency and the day it was opened.
     */
    private static void registerAccounts(final BackOfficeServices services, final BackOfficeStore store) {
        services.handle(SERVICE, "validateRegisteredAddress", 1, args -> {
            final Map<String, Object> address = ((EntityDescriptor) args[0]).getProperties();
            final boolean valid = !Objects.toString(address.get("addressLine1"), "").isBlank() && Objects.toString(address.get("addressLine6"), "").matches(".*\\d{4}");
            return BackOfficeServices.status(valid, valid ? "Valid: registered address" : "A registered address needs a first line and a postcode");
        });
        services.handle(SERVICE, "buildDefaultRegAddress", 1, args -> {
            final Map<String, Object> address = ((EntityDescriptor) args[0]).getProperties();
            address.put("regaddressLine1", address.get("accountName"));
            address.put("regaddressLine2", address.get("accountTitle"));
            for (int line = 3; line <= 6; line++)
                address.put("regaddressLine" + line, address.get("addressLine" + line));
            return args[0];
        });
        services.handle(SERVICE, "actionAccountData", 1, args -> {
            final Map<String, Object> data = ((EntityDescriptor) args[0]).getProperties();
            if (BackOfficeStore.same(data.get("mode"), 2)) {
                final EntityDescriptor last = store.all(BackOfficeStore.ACCOUNT).stream().map(account -> (EntityDescriptor) account.getProperties().get("accountId"))
                        .filter(id -> "BROKER".equals(String.valueOf(id.getProperties().get("accountSource"))) && String.valueOf(BackOfficeStore.accountNumber(id)).matches("\\d+"))
                        .max((one, other) -> new BigDecimal(BackOfficeStore.accountNumber(one)).compareTo(new BigDecimal(BackOfficeStore.accountNumber(other))))
                        .orElseThrow(() -> new BackOfficeServices.Failure("No broker account to number a new one after"));
                data.put("accountNumber", new BigDecimal(BackOfficeStore.accountNumber(last)).add(BigDecimal.ONE).toString());
                data.put("organisationCode", last.getProperties().get("organisationCode"));
                final EntityDescriptor account = new EntityDescriptor(BackOfficeStore.ACCOUNT);
                account.getProperties().put("accountName", data.get("accountName"));
                account.getProperties().put("accountId", idLike(last, "AccountIdProxy", "accountNumber", data.get("accountNumber")));
                account.getProperties().put("adviserCodeId", idLike(last, "AdviserCodeIdProxy", "adviserCode", data.get("adviserCode")));
                account.getProperties().put("branchId", idLike(last, "BranchIdProxy", "branchCode", data.get("branch")));
                account.getProperties().put("accountTypeId", idLike(last, "AccountTypeIdProxy", "accountType", data.get("accountType")));
                byProperty(byProperty(store.all(BROKER + "BrokerCodeProxy"), "codeGroup", "ACC_TYPE_SUB_TYPE"), "codeValue",
                        Objects.toString(data.get("accountType"), "") + Objects.toString(data.get("accountSubType"), "")).forEach(type -> data.put("accountTypeDescription", type.getProperties().get("description")));
                store.add(account);
                final EntityDescriptor misc = new EntityDescriptor(BROKER + "BrokerAccountMiscProxy");
                misc.getProperties().put("accountNumber", data.get("accountNumber"));
                misc.getProperties().put("residency", data.get("residency"));
                misc.getProperties().put("creationSource", "GUIACC");
                final EntityDescriptor opened = new EntityDescriptor(BROKER + "BrokerAccountMiscFieldsProxy");
                opened.getProperties().put("fieldName", "Date opened");
                opened.getProperties().put("value", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                misc.getProperties().put("fields", new ArrayList<>(List.of(opened)));
                store.add(misc);
                services.accountOpened.accept(account);
            }
            return services.answer(SERVICE, "actionAccountData", args);
        });
    }

    /** An id of the type, of the source and organisation of the account id, with the value. */
    private static EntityDescriptor idLike(final EntityDescriptor accountId, final String type, final String name, final Object value) {
        final EntityDescriptor id = new EntityDescriptor(accountId.getType().replace("AccountIdProxy", type));
        id.getProperties().put("accountSource", accountId.getProperties().get("accountSource"));
        id.getProperties().put("organisationCode", accountId.getProperties().get("organisationCode"));
        id.getProperties().put(name, value);
        return id;
    }

    /** The client's row in its account's clients, made or brought in line with the client: its name, date of birth and relationship. */
    private static void listClient(final BackOfficeStore store, final Map<String, Object> client) {
        final Object account = client.get("accountNumber");
        final String number = client.get("accountClientNo").toString();
        final EntityDescriptor row = byProperty(store.all(BROKER + "BrokerClientDetailProxy"), "clientNumber", number).stream()
                .filter(each -> Objects.equals(account, BackOfficeStore.accountNumber(each))).findFirst().orElseGet(() -> {
                    final EntityDescriptor made = new EntityDescriptor(BROKER + "BrokerClientDetailProxy");
                    made.getProperties().put("clientNumber", number);
                    store.all(BackOfficeStore.ACCOUNT).stream().filter(each -> Objects.equals(account, BackOfficeStore.accountNumber(each)))
                            .forEach(each -> made.getProperties().put("accountId", each.getProperties().get("accountId")));
                    store.add(made);
                    return made;
                });
        final Map<String, Object> listed = row.getProperties();
        listed.put("clientName", "I".equals(client.get("clientType"))
                ? (Objects.toString(client.get("firstName"), "") + " " + Objects.toString(client.get("lastName"), "")).trim() : client.get("orgName"));
        listed.put("acn", client.get("ACN"));
        try {
            final String born = Objects.toString(client.get("dateOfBirth"), "");
            listed.put("dateOfBirth", born.isBlank() ? null
                    : Date.from(LocalDate.parse(born, DateTimeFormatter.ofPattern("dd/MM/yyyy")).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        } catch (final DateTimeParseException e) {
            listed.put("dateOfBirth", null);
        }
        listed.put("relationshipType", client.get("relationshipType"));
        listed.put("relationshipTypeDescription", null);
        byProperty(byProperty(store.all(BROKER + "BrokerCodeProxy"), "codeGroup", "CLI_ACC_REL_TYPE"), "codeValue", client.get("relationshipType"))
                .forEach(type -> listed.put("relationshipTypeDescription", type.getProperties().get("description")));
    }

    /** A client as the service answers it: its values and the status of the call. */
    private static EntityDescriptor client(final Map<String, Object> values, final EntityDescriptor status) {
        final EntityDescriptor answer = new EntityDescriptor(BROKER + "BrokerClientProxy");
        answer.getProperties().putAll(values);
        answer.getProperties().put("callStatus", status);
        return answer;
    }

    /** An order's detail to amend, a settlement's detail, a new order's defaults and the sending of new orders. */
    private static void registerOrders(final BackOfficeServices services, final BackOfficeStore store) {
        // An order's detail is made once from the order and its account's data, then kept, so that a save (by its id) stays.
        services.handle(SERVICE, "findOrderDetail", 1, args -> {
            final Object orderNo = ((EntityDescriptor) args[0]).getProperties().get("orderNo");
            final List<EntityDescriptor> kept = byProperty(store.all(BROKER + "AWSOrderDetailProxy"), "orderNo", orderNo);
            if (orderNo != null && !kept.isEmpty())
                return kept.get(0);
            final List<EntityDescriptor> orders = byProperty(store.all(BROKER + "BrokerOrderProxy"), "orderNo", orderNo);
            if (orderNo == null || orders.isEmpty())
                throw new BackOfficeServices.Failure("Unknown order " + orderNo);
            final Map<String, Object> order = orders.get(0).getProperties();
            final String account = BackOfficeStore.accountNumber(orders.get(0));
            final EntityDescriptor data = ofAccount(store, "BrokerAccountDataProxy", account);
            final EntityDescriptor hinSbn = ofAccount(store, "BrokerHinSbnProxy", account);
            final Map<String, Object> given = new LinkedHashMap<>();
            given.put("buySellCode", String.valueOf(order.get("buySellDescr")).substring(0, 1));
            given.put("completedUnits", amount(order.get("units")).subtract(amount(order.get("openUnits"))));
            given.put("closedForAmend", Boolean.TRUE.equals(order.get("closedForAmend")));
            given.put("advisorCode", data == null ? null : data.getProperties().get("adviserCode"));
            given.put("IPN", hinSbn == null ? null : hinSbn.getProperties().get("sbn"));
            final EntityDescriptor detail = like("AWSOrderDetailProxy", given, orders.get(0), data, hinSbn, ofAccount(store, "BrokerFinSettDetailProxy", account));
            detail.getProperties().put("orderNo", orderNo);
            store.add(detail);
            return detail;
        });
        // A scan of all accounts' orders lists each order as a row of its account's name, adviser and branch, that the scan's criteria select.
        services.handle(SERVICE, "findOrdersAllAccounts", 2, args -> {
            store.all(BROKER + "BrokerOrderDetailProxy").forEach(store::remove);
            for (final EntityDescriptor order : store.all(BROKER + "BrokerOrderProxy")) {
                final EntityDescriptor data = ofAccount(store, "BrokerAccountDataProxy", BackOfficeStore.accountNumber(order));
                final EntityDescriptor row = like("BrokerOrderDetailProxy", Map.of("accountNo", amount(BackOfficeStore.accountNumber(order)).intValue()), order, data);
                row.getProperties().put("branch", data == null ? null : data.getProperties().get("branch"));
                store.add(row);
            }
            return services.answer(SERVICE, "findOrdersAllAccounts", args);
        });
        // An adviser code is valid when an adviser has it: its department and the name of its branch.
        services.handle(SERVICE, "validateAdviser", 1, args -> {
            final EntityDescriptor adviser = byProperty(store.all(BROKER + "BrokerAdviserCodeProxy"), "adviserCode", args[0]).stream().filter(any -> args[0] != null)
                    .findFirst().orElseThrow(() -> new BackOfficeServices.Failure("Unknown adviser " + args[0]));
            final Map<String, Object> given = new LinkedHashMap<>();
            byProperty(store.all(BROKER + "BrokerBranchProxy"), "branch", adviser.getProperties().get("branch")).forEach(branch -> given.put("branchName", branch.getProperties().get("name")));
            return like("BrokerAdviserValidatorProxy", given, adviser);
        });
        // A security's class: whether it is an option, which its code information tells by an option type.
        services.handle(SERVICE, "findSecurityClass", 1, args -> {
            final Map<String, Object> given = new LinkedHashMap<>(((EntityDescriptor) args[0]).getProperties());
            final EntityDescriptor info = byProperty(store.all(BROKER + "SecurityCodeInfoProxy"), "securityCode", given.get("securityCode")).stream()
                    .filter(any -> given.get("securityCode") != null).findFirst().orElseThrow(() -> new BackOfficeServices.Failure("Unknown security " + given.get("securityCode")));
            given.put("option", info.getProperties().get("optionType") != null);
            return like("SecurityClassProxy", given);
        });
        // A settlement's detail: its units and those allocated, the charges and value of the contract note that its transaction names,
        // what is paid of that note, and its account's address and settlement type.
        services.handle(SERVICE, "findSettlementDetail", 1, args -> {
            final List<EntityDescriptor> settlements = byProperty(store.all(BROKER + "BrokerSettlementProxy"), "txnNo", args[0]);
            if (args[0] == null || settlements.isEmpty())
                throw new BackOfficeServices.Failure("Unknown settlement " + args[0]);
            final Map<String, Object> settlement = settlements.get(0).getProperties();
            final String account = BackOfficeStore.accountNumber(settlements.get(0));
            final String cnoteNumber = String.valueOf(settlement.get("transaction")).replaceFirst("^CNOTE ", "");
            final EntityDescriptor cnote = byProperty(store.all(BROKER + "BrokerCnoteProxy"), "cnoteNumber", cnoteNumber).stream().findFirst().orElse(null);
            final Map<String, Object> note = cnote == null ? Map.of() : cnote.getProperties();
            final EntityDescriptor finSett = ofAccount(store, "BrokerFinSettDetailProxy", account);
            final Map<String, Object> given = new LinkedHashMap<>();
            given.put("allocatedUnits", amount(settlement.get("units")).subtract(amount(settlement.get("openUnits"))));
            given.put("contraUnits", amount(settlement.get("contraUnits")));
            given.put("nettVal", note.get("netValue"));
            given.put("brok", note.get("brokerage"));
            given.put("stampDuty", amount(note.get("stampDuty")));
            given.put("adminFee", amount(note.get("adminFee")));
            BigDecimal paid = BigDecimal.ZERO;
            for (final EntityDescriptor transaction : byProperty(store.all(BROKER + "BrokerTransactionProxy"), "txnRef", cnoteNumber))
                paid = paid.add(amount(transaction.getProperties().get("value")).abs().subtract(amount(transaction.getProperties().get("openAmount")).abs()));
            given.put("paidVal", paid);
            given.put("finSett", finSett == null ? null : finSett.getProperties().get("finSettType"));
            return like("BrokerSettlementDetailProxy", given, settlements.get(0), cnote, ofAccount(store, "BrokerAccountDataProxy", account));
        });
        // A new order's defaults, in the order the bulk order view asks: the account, security, exchange and side; a sell is of
        // the units that the account holds of the security.
        services.handle(SERVICE, "createBrokerOrderNew", 4, args -> {
            final Map<String, Object> given = new LinkedHashMap<>();
            final String account = BackOfficeStore.accountNumber(args[0]);
            given.put("accountNumber", amount(account));
            given.put("securityCode", args[1]);
            given.put("exchangeCode", args[2]);
            given.put("buySellCode", args[3]);
            if ("S".equals(args[3]))
                given.put("units", byProperty(store.all(BROKER + "BrokerPortfolioHoldingProxy"), "securityCode", args[1]).stream().filter(holding -> BackOfficeStore.accountNumber(holding).equals(account))
                        .map(holding -> amount(holding.getProperties().get("units"))).reduce(BigDecimal.ZERO, BigDecimal::add));
            return like("BrokerOrderNewProxy", given);
        });
        // A new order sent is placed as an open order of its account; one of no units is refused.
        services.handle(SERVICE, "saveNewOrder", 1, args -> {
            final Map<String, Object> sent = ((EntityDescriptor) args[0]).getProperties();
            if (amount(sent.get("units")).signum() <= 0)
                return BackOfficeServices.status(false, "The order has no units");
            final EntityDescriptor account = store.all(BackOfficeStore.ACCOUNT).stream()
                    .filter(each -> amount(sent.get("accountNumber")).toPlainString().equals(BackOfficeStore.accountNumber(each))).findFirst()
                    .orElseThrow(() -> new BackOfficeServices.Failure("Unknown account " + sent.get("accountNumber")));
            final EntityDescriptor order = new EntityDescriptor(BROKER + "BrokerOrderProxy");
            order.getProperties().put("accountId", account.getProperties().get("accountId"));
            order.getProperties().put("orderNo", store.all(BROKER + "BrokerOrderProxy").stream().mapToInt(each -> amount(each.getProperties().get("orderNo")).intValue()).max().orElse(500) + 1);
            order.getProperties().put("orderDate", new Date());
            order.getProperties().put("secCode", sent.get("securityCode"));
            order.getProperties().put("exchCode", sent.get("exchangeCode"));
            order.getProperties().put("buySellDescr", "B".equals(sent.get("buySellCode")) ? "BUY" : "SELL");
            order.getProperties().put("units", sent.get("units"));
            order.getProperties().put("openUnits", sent.get("units"));
            order.getProperties().put("limitPrice", sent.get("limitPrice"));
            order.getProperties().put("orderStatusDescr", "Open");
            store.add(order);
            return BackOfficeServices.status(true, "Order " + order.getProperties().get("orderNo") + " placed");
        });
    }

    /** The first stored entity of the broker type that belongs to the account, or null. */
    private static EntityDescriptor ofAccount(final BackOfficeStore store, final String type, final String account) {
        return store.all(BROKER + type).stream().filter(entity -> account != null && account.equals(BackOfficeStore.accountNumber(entity))).findFirst().orElse(null);
    }

    /**
     * A new entity of the broker proxy type, each of whose properties takes the first value of its name (in any case) that the
     * given values, else the sources, hold, as the property wants it.
     */
    private static EntityDescriptor like(final String type, final Map<String, Object> given, final EntityDescriptor... sources) throws BackOfficeServices.Failure {
        final EntityDescriptor made = new EntityDescriptor(BROKER + type);
        final List<Map<String, Object>> values = new ArrayList<>(List.of(given));
        for (final EntityDescriptor source : sources)
            if (source != null)
                values.add(source.getProperties());
        try {
            BackOfficeServices.properties(Class.forName(made.getType()), null).forEach((name, valueType) -> values.stream()
                    .flatMap(each -> each.entrySet().stream()).filter(entry -> entry.getKey().equalsIgnoreCase(name) && entry.getValue() != null).findFirst()
                    .ifPresent(entry -> made.getProperties().put(name, BackOfficeServices.fit(entry.getValue(), BackOfficeServices.raw(valueType)))));
        } catch (final ClassNotFoundException e) {
            throw new BackOfficeServices.Failure("Unknown type " + type);
        }
        return made;
    }

    private static BigDecimal amount(final Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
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
