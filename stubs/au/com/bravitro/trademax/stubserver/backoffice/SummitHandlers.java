// Stand-in for the trading server's Summit back-office service: the calls of SummitContext that the
// generic answers of BackOfficeServices don't cover.
package au.com.bravitro.trademax.stubserver.backoffice;

import com.dionglobal.trademax.shared.EntityDescriptor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An account's parent and children (accounts of the store whose "parentAccount" names the other's
 * number), its ledger in a currency (its transactions in that currency: credits and debits summed,
 * the balance their difference), and the scans, whose source names the back office that this one store stands for.
 */
final class SummitHandlers {

    private static final String SERVICE = "SummitBackOfficeService";

    private SummitHandlers() {
    }

    static void register(final BackOfficeServices services) {
        final BackOfficeStore store = services.store;
        services.handle(SERVICE, "getChildrenAccounts", 1, args -> {
            final List<EntityDescriptor> children = new ArrayList<>();
            for (final EntityDescriptor account : store.all(BackOfficeStore.ACCOUNT))
                if (BackOfficeStore.same(account.getProperties().get("parentAccount"), BackOfficeStore.accountNumber(args[0])))
                    children.add(account);
            return children;
        });
        services.handle(SERVICE, "getParentAccount", 1, args -> {
            final Object parent = store.all(BackOfficeStore.ACCOUNT).stream()
                    .filter(account -> BackOfficeStore.accountNumber(args[0]).equals(BackOfficeStore.accountNumber(account))).findFirst()
                    .map(account -> account.getProperties().get("parentAccount")).orElse(null);
            return store.all(BackOfficeStore.ACCOUNT).stream().filter(account -> parent != null && parent.toString().equals(BackOfficeStore.accountNumber(account)))
                    .findFirst().orElse(null);
        });
        services.handle(SERVICE, "getLedgerBalanceForCurrency", 2, args -> {
            BigDecimal credit = BigDecimal.ZERO;
            BigDecimal debit = BigDecimal.ZERO;
            for (final EntityDescriptor transaction : store.all(BackOfficeStore.DOMAIN + ".summit.SummitTransactionProxy"))
                if (Objects.equals(BackOfficeStore.accountNumber(args[0]), BackOfficeStore.accountNumber(transaction))
                        && String.valueOf(args[1]).equalsIgnoreCase(String.valueOf(transaction.getProperties().get("currency")))) {
                    final BigDecimal amount = new BigDecimal(String.valueOf(transaction.getProperties().get("amount")));
                    if (amount.signum() < 0)
                        debit = debit.subtract(amount);
                    else
                        credit = credit.add(amount);
                }
            final EntityDescriptor ledger = new EntityDescriptor(BackOfficeStore.DOMAIN + ".summit.SummitCurrencyLedgerBalanceProxy");
            ledger.getProperties().put("totalCredit", credit);
            ledger.getProperties().put("totalDebit", debit);
            ledger.getProperties().put("totalBalance", credit.subtract(debit));
            return ledger;
        });
        final String[][] scans = { { "scanContractNotes", "16" }, { "scanOrders", "16" }, { "scanHoldings", "12" }, { "scanOpenPositions", "14" },
                { "scanInterestRates", "12" }, { "scanWarrants", "14" } };
        for (final String[] scan : scans)
            services.handle(SERVICE, scan[0], Integer.parseInt(scan[1]), args -> {
                final Object[] selecting = args.clone();
                selecting[0] = null;
                return services.answer(SERVICE, scan[0], selecting);
            });
    }
}
