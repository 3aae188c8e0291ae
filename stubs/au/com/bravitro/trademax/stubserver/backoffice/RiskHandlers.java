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
import java.util.stream.Collectors;

/** The stress tests by their type, running one, its results and worst cases, and an account's reshape scenario, run or chosen. */
final class RiskHandlers {

    private static final String SERVICE = "RiskFacade";
    private static final String RISK = BackOfficeStore.DOMAIN + ".risk.";
    private static final String TEST = RISK + "StressTestBeanProxy";
    private static final String RESULT = RISK + "StressTestAccountPictureResultProxy";
    /** The figures of an account's summary that a stress result holds at the start of the day and stressed. */
    private static final String[] FIGURES = { "ledgerBalance", "totalHoldings", "collateralLodgedValue", "premiumMargin", "variationMargin", "additionalMargin",
            "clearingHouseRequirement", "linkedAccountsValue", "additionalAvailableStockValue" };

    private RiskHandlers() {
    }

    static void register(final BackOfficeServices services) {
        final BackOfficeStore store = services.store;
        final String[][] lists = { { "findAsxStressTests", "STEL" }, { "findLibraryStressTests", "LIBRARY" }, { "findLibrary2StressTests", "LIBRARY_2" },
                { "findUserStressTests", "USER" } };
        for (final String[] list : lists)
            services.handle(SERVICE, list[0], 0, args -> BrokerBackOfficeHandlers.byProperty(store.all(TEST), "type", list[1]));
        // The pictures that the tests of the data file hold are computed at the start.
        for (final EntityDescriptor test : store.all(TEST))
            if (test.getProperties().get("currentStressPictureId") != null)
                stress(store, test, test.getProperties().get("currentStressPictureId"));
        // A run makes the test's current picture the one of its id, and computes its results.
        services.handle(SERVICE, "runStressTestInteractive", 1, args -> {
            stressTest(store, args[0]).getProperties().put("lastRun", new Date());
            stressTest(store, args[0]).getProperties().put("currentStressPictureId", args[0]);
            stress(store, stressTest(store, args[0]), args[0]);
            return null;
        });
        // The results of the test's current picture, or of its overnight one; with impacted accounts only, those alone of accounts that hold
        // a stock that a condition of the test touches. Every result is of an account holding units, so zero unit accounts add none.
        services.handle(SERVICE, "findStressTestAccountResults", 8, args -> {
            final EntityDescriptor test = stressTest(store, args[4]);
            final Object picture = test.getProperties().get(Boolean.TRUE.equals(args[5]) ? "overnightStressPictureId" : "currentStressPictureId");
            @SuppressWarnings("unchecked")
            final List<EntityDescriptor> results = (List<EntityDescriptor>) services.answer(SERVICE, "findStressTestAccountResults", args);
            @SuppressWarnings("unchecked")
            final List<EntityDescriptor> conditions = test.getProperties().get("conditions") == null ? List.of() : (List<EntityDescriptor>) test.getProperties().get("conditions");
            return picture == null ? List.of() : BrokerBackOfficeHandlers.byProperty(results, "stressedRiskPictureId", picture).stream()
                    .filter(result -> !Boolean.TRUE.equals(args[7]) || store.all(RISK + "RiskPositionProxy").stream()
                            .anyMatch(position -> Objects.equals(BackOfficeStore.accountNumber(position), BackOfficeStore.accountNumber(result))
                                    && condition(store, conditions, position.getProperties().get("securityCode")) != null))
                    .collect(Collectors.toList());
        });
        // A result's account: its start-of-day summary, the one stressed by the test, named after it, and its current one.
        services.handle(SERVICE, "getAccountExposuresForStress", 2, args -> {
            final EntityDescriptor stressed = stressed(store, args[0], args[1]);
            final Criteria criteria = new Criteria();
            criteria.accounts.add(BackOfficeStore.accountNumber(args[0]));
            final EntityDescriptor exposures = new EntityDescriptor(RISK + "StressTestAccountExposuresBeanProxy");
            exposures.getProperties().put("sodExposureSummary", startOfDay(store, BackOfficeStore.accountNumber(args[0])));
            exposures.getProperties().put("stressedExposureSummary", stressed);
            exposures.getProperties().put("currentExposureSummary", current(services, criteria).getProperties().get("exposureSummary"));
            exposures.getProperties().put("stressTestName", stressed.getProperties().get("scenarioName"));
            return exposures;
        });
        // Each stressed account's summary as its picture stressed it, in the order asked.
        services.handle(SERVICE, "getAccountExposuresForStress", 1, args -> {
            final List<EntityDescriptor> summaries = new ArrayList<>();
            for (final Object each : (List<?>) args[0])
                summaries.add(stressed(store, ((EntityDescriptor) each).getProperties().get("accountId"), ((EntityDescriptor) each).getProperties().get("stressedRiskPictureId")));
            return summaries;
        });
        // Each account's worst result among the current pictures of the tests given, else of the tests of library 1 or 2.
        services.handle(SERVICE, "findWorstCaseScenarios", 6, args -> {
            final List<Object> pictures = new ArrayList<>();
            for (final EntityDescriptor test : store.all(TEST))
                if (args[4] != null ? ((List<?>) args[4]).stream().anyMatch(id -> BackOfficeStore.same(test.getProperties().get("id"), id))
                        : BackOfficeStore.same(test.getProperties().get("type"), Boolean.TRUE.equals(args[5]) ? "LIBRARY" : "LIBRARY_2"))
                    pictures.add(test.getProperties().get("currentStressPictureId"));
            final Map<String, EntityDescriptor> worst = new LinkedHashMap<>();
            @SuppressWarnings("unchecked")
            final List<EntityDescriptor> results = (List<EntityDescriptor>) services.answer(SERVICE, "findWorstCaseScenarios", args);
            for (final EntityDescriptor result : results)
                if (pictures.stream().anyMatch(picture -> BackOfficeStore.same(result.getProperties().get("stressedRiskPictureId"), picture)))
                    worst.merge(BackOfficeStore.accountNumber(result), result, (one, other) -> worth(other).compareTo(worth(one)) < 0 ? other : one);
            return new ArrayList<>(worst.values());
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
        // The margin of the positions of the accounts that the filters select, by product, sector, adviser and account.
        for (final String method : new String[] { "getTopMarginDistributions", "getAllMarginDistributions" })
            services.handle(SERVICE, method, 4, args -> distributions(services, Criteria.of(new Class<?>[args.length], args)));
        // The test that holds the margin parameters; a saved one takes the place of the test's own of its id, or is added to them.
        services.handle(SERVICE, "getMarginParametersStressTest", 0, args -> marginParametersTest(store));
        services.handle(SERVICE, "saveMarginParameters", 1, args -> {
            final Map<String, Object> test = marginParametersTest(store).getProperties();
            @SuppressWarnings("unchecked")
            final List<EntityDescriptor> parameters = new ArrayList<>((List<EntityDescriptor>) test.get("marginParameters"));
            final Object id = ((EntityDescriptor) args[0]).getProperties().get("id");
            final List<EntityDescriptor> own = id == null ? List.of() : BrokerBackOfficeHandlers.byProperty(parameters, "id", id);
            if (!own.isEmpty()) {
                own.get(0).getProperties().putAll(((EntityDescriptor) args[0]).getProperties());
                return own.get(0);
            }
            final EntityDescriptor saved = (EntityDescriptor) services.answer(SERVICE, "saveMarginParameters", args);
            parameters.add(saved);
            test.put("marginParameters", parameters);
            return saved;
        });
    }

    /** The stress test that holds the margin parameters: a price (PSR) and a volatility (VSR) scan range, in percent, by commodity. */
    private static EntityDescriptor marginParametersTest(final BackOfficeStore store) throws BackOfficeServices.Failure {
        for (final EntityDescriptor test : store.all(TEST))
            if (test.getProperties().get("marginParameters") != null)
                return test;
        throw new BackOfficeServices.Failure("No margin parameters stress test");
    }

    /**
     * The exposure of the scenario's account with its transactions added to the positions (a position's
     * margin in step with its quantity, a closed one gone), their value added to the holdings and taken
     * from the ledger balance, the clearing house requirement in step with the risk margin, named after
     * the scenario as a reshape picture, with its transactions and stress conditions.
     */
    @SuppressWarnings("unchecked")
    private static EntityDescriptor reshape(final BackOfficeServices services, final Object id) throws BackOfficeServices.Failure {
        final List<EntityDescriptor> scenarios = BrokerBackOfficeHandlers.byProperty(services.store.all(RISK + "ReshapeScenarioProxy"), "id", id);
        if (scenarios.isEmpty())
            throw new BackOfficeServices.Failure("Unknown reshape scenario " + id);
        final Map<String, Object> scenario = scenarios.get(0).getProperties();
        final Criteria criteria = new Criteria();
        criteria.accounts.add(BackOfficeStore.accountNumber(scenarios.get(0)));
        final EntityDescriptor current = current(services, criteria);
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
        final BigDecimal margin = positions.values().stream().map(position -> amount(position.getProperties().get("riskMargin"))).reduce(BigDecimal.ZERO, BigDecimal::add);
        summary.getProperties().put("clearingHouseRequirement", amount(summary.getProperties().get("clearingHouseRequirement")).add(margin).subtract(amount(summary.getProperties().get("riskMargin"))));
        summary.getProperties().put("riskMargin", margin);
        final EntityDescriptor reshaped = copy(current, current.getType());
        reshaped.getProperties().put("exposureSummary", summary);
        reshaped.getProperties().put("positions", new ArrayList<>(positions.values()));
        reshaped.getProperties().put("reshapeTransactions", transactions);
        reshaped.getProperties().put("stressConditions", scenario.get("stressConditions") == null ? List.of() : scenario.get("stressConditions"));
        return reshaped;
    }

    /**
     * The risk margin of the positions of the accounts whose start-of-day summaries the criteria select, summed by
     * security, industry group, adviser and account, largest first, each with its share of the whole in percent.
     */
    private static EntityDescriptor distributions(final BackOfficeServices services, final Criteria criteria) {
        final Map<String, Map<String, EntityDescriptor>> lists = new LinkedHashMap<>();
        for (final String list : new String[] { "byProduct", "bySector", "byAdviserCode", "byAccount" })
            lists.put(list, new LinkedHashMap<>());
        BigDecimal total = BigDecimal.ZERO;
        for (final EntityDescriptor summary : services.find(RISK + "ExposureSummaryProxy", criteria)) {
            if (!BackOfficeStore.same(summary.getProperties().get("pictureType"), "START_OF_DAY"))
                continue;
            final String account = BackOfficeStore.accountNumber(summary);
            final Object adviser = ((EntityDescriptor) summary.getProperties().get("adviserCodeId")).getProperties().get("adviserCode");
            for (final EntityDescriptor position : services.store.all(RISK + "RiskPositionProxy")) {
                if (!account.equals(BackOfficeStore.accountNumber(position)))
                    continue;
                final BigDecimal margin = amount(position.getProperties().get("riskMargin"));
                final Object security = position.getProperties().get("securityCode");
                total = total.add(margin);
                add(lists.get("byProduct"), security, margin, Map.of());
                add(lists.get("bySector"), services.store.industryGroups.getOrDefault(String.valueOf(security), "Other"), margin, Map.of());
                add(lists.get("byAdviserCode"), adviser, margin, Map.of("adviserCode", String.valueOf(adviser)));
                add(lists.get("byAccount"), account, margin, Map.of("accountName", String.valueOf(summary.getProperties().get("accountName")), "adviserCode", String.valueOf(adviser)));
            }
        }
        final EntityDescriptor distributions = new EntityDescriptor(RISK + "MarginDistributionsBeanProxy");
        for (final Map.Entry<String, Map<String, EntityDescriptor>> list : lists.entrySet()) {
            final List<EntityDescriptor> rows = new ArrayList<>(list.getValue().values());
            rows.sort((one, other) -> amount(other.getProperties().get("asxMarginAbsolute")).compareTo(amount(one.getProperties().get("asxMarginAbsolute"))));
            for (final EntityDescriptor row : rows)
                row.getProperties().put("asxMarginPercentage", total.signum() == 0 ? BigDecimal.ZERO
                        : amount(row.getProperties().get("asxMarginAbsolute")).multiply(BigDecimal.valueOf(100)).divide(total, 2, RoundingMode.HALF_UP));
            distributions.getProperties().put(list.getKey(), rows);
        }
        return distributions;
    }

    /** Adds the margin to the row of the key, made with the data given. */
    private static void add(final Map<String, EntityDescriptor> rows, final Object key, final BigDecimal margin, final Map<String, String> data) {
        final Map<String, Object> row = rows.computeIfAbsent(String.valueOf(key), made -> {
            final EntityDescriptor distribution = new EntityDescriptor(RISK + "MarginDistributionProxy");
            distribution.getProperties().put("key", made);
            distribution.getProperties().put("data", new LinkedHashMap<>(data));
            return distribution;
        }).getProperties();
        row.put("asxMarginAbsolute", amount(row.get("asxMarginAbsolute")).add(margin));
    }

    /** The current exposure of the accounts of the criteria. */
    private static EntityDescriptor current(final BackOfficeServices services, final Criteria criteria) throws BackOfficeServices.Failure {
        try {
            return services.compose(Class.forName(RISK + "CompleteAccountExposureProxy"), criteria, 0);
        } catch (final ClassNotFoundException e) {
            throw new BackOfficeServices.Failure(e.toString());
        }
    }

    /**
     * Replaces the results of the picture with one for each account with positions and a start-of-day
     * summary: its figures with each position's value moved by the price change of the most specific
     * condition of the test that applies to it (its stock, its industry group, the market), its risk
     * margin by that price change and the volatility change, and the lodged collateral by the market's
     * price change.
     */
    @SuppressWarnings("unchecked")
    private static void stress(final BackOfficeStore store, final EntityDescriptor test, final Object picture) {
        BrokerBackOfficeHandlers.byProperty(store.all(RESULT), "stressedRiskPictureId", picture).forEach(store::remove);
        final List<EntityDescriptor> conditions = new ArrayList<>(test.getProperties().get("conditions") == null ? List.of() : (List<EntityDescriptor>) test.getProperties().get("conditions"));
        // A margin parameter stresses its commodity as a stock condition: its price down by the PSR, its volatility up by the VSR.
        for (final EntityDescriptor parameter : test.getProperties().get("marginParameters") == null ? List.<EntityDescriptor>of() : (List<EntityDescriptor>) test.getProperties().get("marginParameters")) {
            final EntityDescriptor condition = new EntityDescriptor(RISK + "StressTestConditionBeanProxy");
            condition.getProperties().putAll(Map.of("level", "STOCK", "securityCode", parameter.getProperties().get("commodityCode"),
                    "priceChange", amount(parameter.getProperties().get("psr")).negate(), "volatilityChange", amount(parameter.getProperties().get("vsr"))));
            conditions.add(condition);
        }
        final Map<String, List<EntityDescriptor>> positions = new LinkedHashMap<>();
        for (final EntityDescriptor position : store.all(RISK + "RiskPositionProxy"))
            positions.computeIfAbsent(BackOfficeStore.accountNumber(position), account -> new ArrayList<>()).add(position);
        positions.forEach((account, held) -> {
            final EntityDescriptor sod = startOfDay(store, account);
            if (sod == null)
                return;
            final Map<String, Object> stressed = new LinkedHashMap<>(sod.getProperties());
            BigDecimal margin = amount(sod.getProperties().get("riskMargin"));
            for (final EntityDescriptor position : held) {
                final Map<String, Object> properties = position.getProperties();
                final EntityDescriptor condition = condition(store, conditions, properties.get("securityCode"));
                final BigDecimal price = change(condition, "priceChange");
                final Object multiplier = properties.get("contractMultiplier");
                final BigDecimal value = amount(properties.get("fullNetQuantity")).multiply(amount(properties.get("basePrice"))).multiply(multiplier == null ? BigDecimal.ONE : amount(multiplier));
                stressed.put("totalHoldings", amount(stressed.get("totalHoldings")).add(value.multiply(price)).setScale(2, RoundingMode.HALF_UP));
                margin = margin.add(amount(properties.get("riskMargin")).multiply(BigDecimal.ONE.add(price).multiply(BigDecimal.ONE.add(change(condition, "volatilityChange"))).subtract(BigDecimal.ONE)));
            }
            margin = margin.setScale(2, RoundingMode.HALF_UP);
            stressed.put("clearingHouseRequirement", amount(stressed.get("clearingHouseRequirement")).add(margin).subtract(amount(sod.getProperties().get("riskMargin"))));
            stressed.put("collateralLodgedValue", amount(stressed.get("collateralLodgedValue")).multiply(BigDecimal.ONE.add(change(condition(store, conditions, null), "priceChange")))
                    .setScale(2, RoundingMode.HALF_UP));
            final EntityDescriptor result = new EntityDescriptor(RESULT);
            for (final String name : new String[] { "accountId", "accountName", "branchId", "adviserCodeId" })
                result.getProperties().put(name, sod.getProperties().get(name));
            result.getProperties().put("pictureName", test.getProperties().get("name"));
            result.getProperties().put("stressedRiskPictureId", picture);
            for (final String figure : FIGURES) {
                final String name = Character.toUpperCase(figure.charAt(0)) + figure.substring(1);
                result.getProperties().put("sod" + name, sod.getProperties().get(figure));
                result.getProperties().put("stressed" + name, stressed.get(figure));
            }
            result.getProperties().put("stressedRiskMargin", margin);
            store.add(result);
        });
    }

    /** The account's start-of-day exposure summary with the stressed figures of its result of the picture, as a stress picture named after the test. */
    private static EntityDescriptor stressed(final BackOfficeStore store, final Object account, final Object picture) throws BackOfficeServices.Failure {
        final List<EntityDescriptor> results = BrokerBackOfficeHandlers.byProperty(
                BrokerBackOfficeHandlers.byProperty(store.all(RESULT), "accountId", account), "stressedRiskPictureId", picture);
        if (results.isEmpty())
            throw new BackOfficeServices.Failure("No stress result " + picture + " for account " + BackOfficeStore.accountNumber(account));
        final Map<String, Object> result = results.get(0).getProperties();
        final EntityDescriptor sod = startOfDay(store, BackOfficeStore.accountNumber(account));
        final EntityDescriptor stressed = copy(sod, sod.getType());
        result.forEach((name, value) -> {
            if (name.startsWith("stressed") && !name.equals("stressedRiskPictureId"))
                stressed.getProperties().put(Character.toLowerCase(name.charAt(8)) + name.substring(9), value);
        });
        stressed.getProperties().put("pictureType", "STRESS");
        stressed.getProperties().put("scenarioName", result.get("pictureName"));
        return stressed;
    }

    /** The account's start-of-day exposure summary, or null. */
    private static EntityDescriptor startOfDay(final BackOfficeStore store, final String account) {
        return store.all(RISK + "ExposureSummaryProxy").stream()
                .filter(summary -> Objects.equals(account, BackOfficeStore.accountNumber(summary)) && BackOfficeStore.same(summary.getProperties().get("pictureType"), "START_OF_DAY"))
                .findFirst().orElse(null);
    }

    /** The most specific of the conditions that applies to the stock (none given: the market's), or null. */
    private static EntityDescriptor condition(final BackOfficeStore store, final List<EntityDescriptor> conditions, final Object securityCode) {
        EntityDescriptor found = null;
        for (final EntityDescriptor condition : conditions) {
            final Map<String, Object> properties = condition.getProperties();
            final boolean applies = BackOfficeStore.same(properties.get("level"), "MARKET")
                    || securityCode != null && BackOfficeStore.same(properties.get("level"), "INDUSTRY_GROUP")
                            && BackOfficeStore.same(store.industryGroups.get(securityCode.toString()), properties.get("industryGroupName"))
                    || securityCode != null && BackOfficeStore.same(properties.get("level"), "STOCK") && BackOfficeStore.same(properties.get("securityCode"), securityCode);
            if (applies && (found == null || level(condition) > level(found)))
                found = condition;
        }
        return found;
    }

    private static int level(final EntityDescriptor condition) {
        return List.of("MARKET", "INDUSTRY_GROUP", "STOCK").indexOf(condition.getProperties().get("level").toString());
    }

    /** A condition's change in percent, as a fraction; none for no condition. */
    private static BigDecimal change(final EntityDescriptor condition, final String name) {
        return condition == null ? BigDecimal.ZERO : amount(condition.getProperties().get(name)).movePointLeft(2);
    }

    /** What a stressed account is worth: its ledger balance, holdings and lodged collateral less its clearing house requirement. */
    private static BigDecimal worth(final EntityDescriptor result) {
        final Map<String, Object> figures = result.getProperties();
        return amount(figures.get("stressedLedgerBalance")).add(amount(figures.get("stressedTotalHoldings"))).add(amount(figures.get("stressedCollateralLodgedValue")))
                .subtract(amount(figures.get("stressedClearingHouseRequirement")));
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
        final List<EntityDescriptor> found = BrokerBackOfficeHandlers.byProperty(store.all(TEST), "id", id);
        if (found.isEmpty())
            throw new BackOfficeServices.Failure("Unknown stress test " + id);
        return found.get(0);
    }
}
