// Stand-in for the trading server's PIMS service: the calls of PimsContext that the generic answers
// of BackOfficeServices don't cover.
package au.com.bravitro.trademax.stubserver.backoffice;

import com.dionglobal.trademax.shared.EntityDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An account's bank account transactions, grouped by the bank account they were posted to. */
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
    }
}
