// Stand-in for the trading server's PIMS service: the calls of PimsContext that the generic answers
// of BackOfficeServices don't cover.
package au.com.bravitro.trademax.stubserver.backoffice;

import com.dionglobal.trademax.shared.EntityDescriptor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An account's bank account transactions, grouped by the bank account they were posted to, and its
 * contract note statistics, totalled from its monthly ones.
 */
final class PimsHandlers {

    private static final String PIMS = BackOfficeStore.DOMAIN + ".pims.";

    private PimsHandlers() {
    }

    static void register(final BackOfficeServices services) {
        services.handle("PimsFacade", "findBankAccountTransactions", 3, args -> {
            final Criteria criteria = Criteria.of(new Class<?>[] { Object.class, java.util.Date.class, java.util.Date.class }, args);
            final Map<String, EntityDescriptor> bankAccounts = new LinkedHashMap<>();
            final Map<EntityDescriptor, List<EntityDescriptor>> byAccount = new LinkedHashMap<>();
            for (final EntityDescriptor transaction : services.find(PIMS + "PimsBankAccountTransactionProxy", criteria)) {
                final EntityDescriptor bankAccount = (EntityDescriptor) transaction.getProperties().get("bankAccount");
                final EntityDescriptor key = bankAccounts.computeIfAbsent(bankAccount.getProperties().get("bsb") + "/" + bankAccount.getProperties().get("accountNumber"),
                        k -> bankAccount);
                byAccount.computeIfAbsent(key, k -> new ArrayList<>()).add(transaction);
            }
            final EntityDescriptor transactions = new EntityDescriptor(PIMS + "PimsBankAccountTransactionsProxy");
            transactions.getProperties().put("transactionsByAccount", byAccount);
            return transactions;
        });
        // Last year's, this year's and this month's totals of the account's months, and this year's months.
        services.handle("PimsFacade", "findCnoteStatistics", 1, args -> {
            final Calendar now = Calendar.getInstance();
            final EntityDescriptor statistics = new EntityDescriptor(PIMS + "PimsCnoteStatisticsProxy");
            final List<EntityDescriptor> yearToDate = new ArrayList<>();
            final EntityDescriptor[] totals = { total(), total(), total() };
            for (final EntityDescriptor month : services.find(PIMS + "PimsCnoteStatisticProxy", Criteria.of(new Class<?>[] { Object.class }, args))) {
                final Calendar at = Calendar.getInstance();
                at.setTime((Date) month.getProperties().get("month"));
                if (at.get(Calendar.YEAR) == now.get(Calendar.YEAR) - 1)
                    add(totals[0], month);
                if (at.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                    yearToDate.add(month);
                    add(totals[1], month);
                    if (at.get(Calendar.MONTH) == now.get(Calendar.MONTH))
                        add(totals[2], month);
                }
            }
            yearToDate.sort(Comparator.comparing(month -> (Date) month.getProperties().get("month")));
            statistics.getProperties().put("lastYearTotal", totals[0]);
            statistics.getProperties().put("yearToDateTotal", totals[1]);
            statistics.getProperties().put("monthToDateTotal", totals[2]);
            statistics.getProperties().put("yearToDateMonthly", yearToDate);
            return statistics;
        });
    }

    private static EntityDescriptor total() {
        final EntityDescriptor total = new EntityDescriptor(PIMS + "PimsCnoteStatisticProxy");
        total.getProperties().put("numberOfContracts", 0);
        total.getProperties().put("totalBrokerage", BigDecimal.ZERO);
        return total;
    }

    private static void add(final EntityDescriptor total, final EntityDescriptor month) {
        final Map<String, Object> sum = total.getProperties();
        sum.put("numberOfContracts", (Integer) sum.get("numberOfContracts") + ((Number) month.getProperties().get("numberOfContracts")).intValue());
        sum.put("totalBrokerage", ((BigDecimal) sum.get("totalBrokerage")).add(new BigDecimal(month.getProperties().get("totalBrokerage").toString())));
    }
}
