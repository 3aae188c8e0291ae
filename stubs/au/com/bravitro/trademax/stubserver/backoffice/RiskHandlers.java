// Stand-in for the trading server's risk service: the calls of RiskContext that the generic answers
// of BackOfficeServices don't cover.
package au.com.bravitro.trademax.stubserver.backoffice;

import com.dionglobal.trademax.shared.EntityDescriptor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The stress tests by their type, running one, and an account's reshape scenario, run or chosen. */
final class RiskHandlers {

    private static final String SERVICE = "RiskFacade";
    private static final String RISK = BackOfficeStore.DOMAIN + ".risk.";

    private RiskHandlers() {
    }

    static void register(final BackOfficeServices services) {
        final BackOfficeStore store = services.store;
        final String[][] lists = { { "findAsxStressTests", "STEL" }, { "findLibraryStressTests", "LIBRARY" }, { "findLibrary2StressTests", "LIBRARY_2" },
                { "findUserStressTests", "USER" } };
        for (final String[] list : lists)
            services.handle(SERVICE, list[0], 0, args -> BrokerBackOfficeHandlers.byProperty(store.all(RISK + "StressTestBeanProxy"), "type", list[1]));
        // A run makes the test's current picture the one of its id, whose results the data holds.
        services.handle(SERVICE, "runStressTestInteractive", 1, args -> {
            stressTest(store, args[0]).getProperties().put("lastRun", new Date());
            stressTest(store, args[0]).getProperties().put("currentStressPictureId", args[0]);
            return null;
        });
        // The results of the test's current picture, or of its overnight one.
        services.handle(SERVICE, "findStressTestAccountResults", 8, args -> {
            final Object picture = stressTest(store, args[4]).getProperties().get(Boolean.TRUE.equals(args[5]) ? "overnightStressPictureId" : "currentStressPictureId");
            @SuppressWarnings("unchecked")
            final List<EntityDescriptor> results = (List<EntityDescriptor>) services.answer(SERVICE, "findStressTestAccountResults", args);
            return picture == null ? List.of() : BrokerBackOfficeHandlers.byProperty(results, "stressedRiskPictureId", picture);
        });
        // A reshape scenario is saved unless another of its account has its name, which answers none.
        services.handle(SERVICE, "saveAccountReshapeScenario", 1, args -> {
            final EntityDescriptor scenario = (EntityDescriptor) args[0];
            for (final EntityDescriptor other : store.all(RISK + "ReshapeScenarioProxy"))
                if (BackOfficeStore.same(other.getProperties().get("name"), scenario.getProperties().get("name"))
                        && Objects.equals(BackOfficeStore.accountNumber(scenario), BackOfficeStore.accountNumber(other))
                        && !BackOfficeStore.same(other.getProperties().get("id"), scenario.getProperties().get("id")))
                    return null;
            return services.answer(SERVICE, "saveAccountReshapeScenario", args);
        });
        // A reshape scenario, run or chosen, is the current exposure of its account reshaped by its transactions.
        services.handle(SERVICE, "runAccountReshapeScenario", 1, args -> reshape(services, args[0]));
        services.handle(SERVICE, "getReshapeScenarioAccountExposure", 2, args -> reshape(services, args[1]));
    }

    /**
     * The exposure of the scenario's account with its transactions added to the positions (a position's
     * margin in step with its quantity, a closed one gone), their value added to the holdings and taken
     * from the ledger balance, named after the scenario as a reshape picture, with its transactions and
     * stress conditions.
     */
    @SuppressWarnings("unchecked")
    private static EntityDescriptor reshape(final BackOfficeServices services, final Object id) throws BackOfficeServices.Failure {
        final List<EntityDescriptor> scenarios = BrokerBackOfficeHandlers.byProperty(services.store.all(RISK + "ReshapeScenarioProxy"), "id", id);
        if (scenarios.isEmpty())
            throw new BackOfficeServices.Failure("Unknown reshape scenario " + id);
        final Map<String, Object> scenario = scenarios.get(0).getProperties();
        final Criteria criteria = new Criteria();
        criteria.accounts.add(BackOfficeStore.accountNumber(scenarios.get(0)));
        final EntityDescriptor current;
        try {
            current = services.compose(Class.forName(RISK + "CompleteAccountExposureProxy"), criteria, 0);
        } catch (final ClassNotFoundException e) {
            throw new BackOfficeServices.Failure(e.toString());
        }
        final Map<Object, EntityDescriptor> positions = new LinkedHashMap<>();
        for (final EntityDescriptor position : (List<EntityDescriptor>) current.getProperties().get("positions"))
            positions.put(position.getProperties().get("instrumentId"), copy(position, position.getType()));
        BigDecimal value = BigDecimal.ZERO;
        final List<EntityDescriptor> transactions = scenario.get("transactions") == null ? List.of() : (List<EntityDescriptor>) scenario.get("transactions");
        for (final EntityDescriptor transaction : transactions) {
            final Map<String, Object> traded = transaction.getProperties();
            final Map<String, Object> position = positions.computeIfAbsent(traded.get("instrumentId"), instrument -> {
                final EntityDescriptor opened = copy(transaction, RISK + "RiskPositionProxy");
                opened.getProperties().put("basePrice", opened.getProperties().remove("basisPrice"));
                opened.getProperties().put("fullNetQuantity", 0);
                opened.getProperties().remove("netDelta");
                return opened;
            }).getProperties();
            final int before = ((Number) position.get("fullNetQuantity")).intValue();
            final int after = before + ((Number) traded.get("fullNetQuantity")).intValue();
            position.put("fullNetQuantity", after);
            position.put("netQuantityMargined", after);
            position.put("netDelta", amount(position.get("netDelta")).add(amount(traded.get("netDelta"))));
            if (before != 0 && position.get("riskMargin") != null)
                position.put("riskMargin", amount(position.get("riskMargin")).multiply(BigDecimal.valueOf(after)).divide(BigDecimal.valueOf(before), 2, RoundingMode.HALF_UP).abs());
            final Object multiplier = traded.get("contractMultiplier");
            value = value.add(amount(traded.get("basisPrice")).multiply(BigDecimal.valueOf(((Number) traded.get("fullNetQuantity")).intValue()))
                    .multiply(multiplier == null ? BigDecimal.ONE : amount(multiplier)));
        }
        positions.values().removeIf(position -> ((Number) position.getProperties().get("fullNetQuantity")).intValue() == 0);
        final EntityDescriptor summary = copy((EntityDescriptor) current.getProperties().get("exposureSummary"), RISK + "ExposureSummaryProxy");
        summary.getProperties().put("pictureType", "RESHAPE");
        summary.getProperties().put("scenarioName", scenario.get("name"));
        summary.getProperties().put("totalHoldings", amount(summary.getProperties().get("totalHoldings")).add(value));
        summary.getProperties().put("ledgerBalance", amount(summary.getProperties().get("ledgerBalance")).subtract(value));
        summary.getProperties().put("riskMargin", positions.values().stream().map(position -> amount(position.getProperties().get("riskMargin"))).reduce(BigDecimal.ZERO, BigDecimal::add));
        final EntityDescriptor reshaped = copy(current, current.getType());
        reshaped.getProperties().put("exposureSummary", summary);
        reshaped.getProperties().put("positions", new ArrayList<>(positions.values()));
        reshaped.getProperties().put("reshapeTransactions", transactions);
        reshaped.getProperties().put("stressConditions", scenario.get("stressConditions") == null ? List.of() : scenario.get("stressConditions"));
        return reshaped;
    }

    private static EntityDescriptor copy(final EntityDescriptor entity, final String type) {
        final EntityDescriptor copy = new EntityDescriptor(type);
        copy.getProperties().putAll(entity.getProperties());
        return copy;
    }

    private static BigDecimal amount(final Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private static EntityDescriptor stressTest(final BackOfficeStore store, final Object id) throws BackOfficeServices.Failure {
        final List<EntityDescriptor> found = BrokerBackOfficeHandlers.byProperty(store.all(RISK + "StressTestBeanProxy"), "id", id);
        if (found.isEmpty())
            throw new BackOfficeServices.Failure("Unknown stress test " + id);
        return found.get(0);
    }
}
