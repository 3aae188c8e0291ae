/*
 * Shows one account's contract notes over a date range, using either the Summit table or the PIMS
 * option table depending on the account's back office. setAccountId clears both tables and keeps
 * only the matching table inside tableContainer. refresh then requests notes from the matching
 * context for the from/to dates and fills that table when the response arrives. The dates start as
 * the last 30 days, and an account must be set before refresh loads anything.
 */
package au.com.bravitro.trademax.client.widget.risk.account;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.pims.PimsOptionCnoteProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitContractNoteProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.summit.contract.SummitContractNotesTable;
import au.com.bravitro.trademax.client.support.HasNode;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.date.TimeBehaviour;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.pims.cnotes.table.PimsOptionCnoteTable;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * Sub tab for displaying contract notes for a specific account during a risk calculation
 */
public class AccountContractsSubTab implements HasNode {

    private final Logger logger = Logger.getLogger(AccountContractsSubTab.class.getName());

    /**
     * Holds whichever of the two contract tables fits the current account; setAccountId adds and
     * removes them.
     */
    @FXML
    public VBox tableContainer;
    @FXML
    private DateTextField from;
    @FXML
    private DateTextField to;

    @FXML
    private SummitContractNotesTable summitContractsTable;

    @FXML
    private PimsOptionCnoteTable pimsContractsTable;

    private final Node node;

    /**
     * A context is taken from the matching provider at each refresh rather than once in the
     * constructor.
     */
    private final Provider<PimsContext> pimsContextProvider;
    private final Provider<SummitContext> summitContextProvider;

    /**
     * Null until an account is set; refresh does nothing while it is null.
     */
    private AccountIdProxy accountId;

    @Inject
    public AccountContractsSubTab(Provider<PimsContext> pimsContextProvider, Provider<SummitContext> summitContextProvider)
    {
        this.pimsContextProvider = pimsContextProvider;
        this.summitContextProvider = summitContextProvider;
        // The date fields and tables are read by resetFromTo and setAccountId just below, so the
        // UI must be bound first.
        this.node = FXBinder.createAndBindUi(this);
        resetFromTo();
        // Starting with no account clears both tables and only logs a warning, leaving
        // tableContainer as the markup built it.
        setAccountId(null);
    }

    /**
     * Sets from and to date to to = now and from = 30 days ago.
     * The created dates are shifted to server time by the TimeProviderAspect.
     */
    public void resetFromTo()
    {
        from.setTimeBehaviour(TimeBehaviour.START_OF_DAY);
        from.dateValueProperty().setValue(DateUtil.addDays(new Date(), -30));
        to.setTimeBehaviour(TimeBehaviour.END_OF_DAY);
        to.dateValueProperty().setValue(new Date());
    }

    /**
     * Update the account and update the Back office of the account
     * @param accountId account
     */
    public void setAccountId(AccountIdProxy accountId)
    {
        this.accountId = accountId;
        // Rows of the previous account are cleared from both tables before the new source is
        // checked, even if no refresh follows.
        summitContractsTable.getItems().clear();
        pimsContractsTable.getItems().clear();

        AccountSourceProxy type = accountId != null ? accountId.getAccountSource() : null;
        if (type == AccountSourceProxy.SUMMIT)
        {
            // The other back office's table is removed, and this one is put back if an earlier
            // account removed it.
            tableContainer.getChildren().remove(pimsContractsTable);
            if (!tableContainer.getChildren().contains(summitContractsTable))
                tableContainer.getChildren().add(summitContractsTable);
        }
        else if (type == AccountSourceProxy.PIMS_SHARES || type == AccountSourceProxy.PIMS_DCA)
        {
            // Both PIMS sources share the option contract-note table.
            tableContainer.getChildren().remove(summitContractsTable);
            if (!tableContainer.getChildren().contains(pimsContractsTable))
                tableContainer.getChildren().add(pimsContractsTable);
        }
        else
        {
            // A null or unsupported source leaves the container as the last account set it, with
            // both tables empty.
            logger.log(Level.WARNING, String.format("Back office %s not supported for risk contracts", type));
        }
    }

    /**
     * Loads the contract notes of the account's back office for the selected date range
     */
    @FXML
    public void refresh(ActionEvent e)
    {
        // Without an account there is nothing to query, so the action does nothing.
        if (accountId == null) return;

        AccountSourceProxy type = accountId.getAccountSource();
        if (type == AccountSourceProxy.SUMMIT)
        {
            SummitContext context = summitContextProvider.get();
            // The table is filled only when onSuccess runs, replacing any rows from an earlier
            // refresh.
            context.getContractNotesRisk(accountId, from.getDateValue(), to.getDateValue())
                    .fire(new AbstractReceiver<List<SummitContractNoteProxy>>()
                    {
                        @Override
                        public void onSuccess(List<SummitContractNoteProxy> response)
                        {
                            summitContractsTable.getItems().setAll(response);
                        }
                    });
        }
        else if (type == AccountSourceProxy.PIMS_SHARES || type == AccountSourceProxy.PIMS_DCA)
        {
            PimsContext context = pimsContextProvider.get();
            // Only the account and the date range are given; the three middle arguments are passed
            // as null.
            context.findOptionCnotes(accountId, null, null, null, from.getDateValue(), to.getDateValue())
                    .fire(new AbstractReceiver<List<PimsOptionCnoteProxy>>()
                    {
                        @Override
                        public void onSuccess(List<PimsOptionCnoteProxy> response)
                        {
                            pimsContractsTable.getItems().setAll(response);
                        }
                    });
        }
    }

    @Override
    public Node getNode() {
        return node;
    }
}
