// Stand-in for the trading server's risk service: the calls of RiskContext that the generic answers
// of BackOfficeServices don't cover.
package au.com.bravitro.trademax.stubserver.backoffice;

import com.dionglobal.trademax.shared.EntityDescriptor;

import java.util.Date;
import java.util.List;

/** The stress tests by their type, running one, and running an account's reshape scenario. */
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
        // A reshape scenario is run against the current exposure of its account.
        services.handle(SERVICE, "runAccountReshapeScenario", 1, args -> {
            final List<EntityDescriptor> scenarios = BrokerBackOfficeHandlers.byProperty(store.all(RISK + "ReshapeScenarioProxy"), "id", args[0]);
            if (scenarios.isEmpty())
                throw new BackOfficeServices.Failure("Unknown reshape scenario " + args[0]);
            final Criteria criteria = new Criteria();
            criteria.accounts.add(BackOfficeStore.accountNumber(scenarios.get(0)));
            final EntityDescriptor exposure;
            try {
                exposure = services.compose(Class.forName(RISK + "CompleteAccountExposureProxy"), criteria, 0);
            } catch (final ClassNotFoundException e) {
                throw new BackOfficeServices.Failure(e.toString());
            }
            exposure.getProperties().put("reshapeTransactions", scenarios.get(0).getProperties().get("transactions"));
            return exposure;
        });
    }

    private static EntityDescriptor stressTest(final BackOfficeStore store, final Object id) throws BackOfficeServices.Failure {
        final List<EntityDescriptor> found = BrokerBackOfficeHandlers.byProperty(store.all(RISK + "StressTestBeanProxy"), "id", id);
        if (found.isEmpty())
            throw new BackOfficeServices.Failure("Unknown stress test " + id);
        return found.get(0);
    }
}
