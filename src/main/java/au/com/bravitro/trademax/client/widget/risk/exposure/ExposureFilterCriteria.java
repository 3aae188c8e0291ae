/*
 * Holds the filter for an exposure query: one organisation id, lists of branch ids and adviser
 * code ids, and one account id, each set once in the constructor and returned as is by its getter.
 */
package au.com.bravitro.trademax.client.widget.risk.exposure;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.BranchIdProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;

import java.util.List;

public class ExposureFilterCriteria {
    private final OrganisationIdProxy organisationId;
    private final List<BranchIdProxy> branchId;
    private final List<AdviserCodeIdProxy> adviserCode;
    private final AccountIdProxy accountId;

    /**
     * No argument is checked, so any of them may be null, and both lists are stored as passed
     * rather than copied, so changes the caller makes to them later show through the getters.
     */
    public ExposureFilterCriteria(OrganisationIdProxy organisationId,
                                  List<BranchIdProxy> branchId,
                                  List<AdviserCodeIdProxy> adviserCode,
                                  AccountIdProxy accountId) {
        this.organisationId = organisationId;
        this.branchId = branchId;
        this.adviserCode = adviserCode;
        this.accountId = accountId;
    }

    public OrganisationIdProxy getOrganisationId() {
        return organisationId;
    }

    public List<BranchIdProxy> getBranchId() {
        return branchId;
    }

    public List<AdviserCodeIdProxy> getAdviserCode() {
        return adviserCode;
    }

    public AccountIdProxy getAccountId() {
        return accountId;
    }
}
