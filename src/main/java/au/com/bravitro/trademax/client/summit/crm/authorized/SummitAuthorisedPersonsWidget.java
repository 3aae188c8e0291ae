/*
 * Lists the authorised agents, persons, representatives and traders of the selected Summit account
 * in a two-column table. keyDescriptionMap, filled in the constructor, is both the list of key
 * types to keep and the source of the description column's text. On account selection the table is
 * cleared and the account's keys are requested. A response that is still current is filtered to
 * the listed types before it replaces the table contents.
 */
package au.com.bravitro.trademax.client.summit.crm.authorized;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitKeyProxy;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class SummitAuthorisedPersonsWidget extends SummitAccountWidget {

    /**
     * Key type codes the table accepts; they are stored without padding because incoming key type
     * IDs are trimmed before lookup.
     */
    final static String AUTHORISED_AGENT_KEY = "AUTHAG";
    final static String AUTHORISED_PERSON_KEY = "AUTHPERS";
    final static String AUTHORISED_REPRESENTATIVE_KEY = "AUTHREP";
    final static String AUTHORISED_TRADER_KEY = "AUTHTR";

    /**
     * Maps each accepted key type code to its display label; it is written only in the constructor
     * and read by the filter and the description column.
     */
    private final Map<String, String> keyDescriptionMap = new HashMap<String, String>();

    @FXML
    private TableView<SummitKeyProxy> authorisedPersonsTable;

    @FXML
    private TableColumn<SummitKeyProxy, String> nameColumn;

    @FXML
    private TableColumn<SummitKeyProxy, String> descriptionColumn;

    @Inject
    public SummitAuthorisedPersonsWidget(@Named("SummitEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory, Provider<SummitContext> summitContextProvider) {
        super(eventBus, requestTokenFactory, summitContextProvider);

        setNode(FXBinder.createAndBindUi(this));

        configureColumns();

        // Filling the map after configureColumns works because the cell factories read it only
        // when rows are rendered.
        keyDescriptionMap.put(AUTHORISED_AGENT_KEY, "Authorised Agent");
        keyDescriptionMap.put(AUTHORISED_PERSON_KEY, "Authorised Person");
        keyDescriptionMap.put(AUTHORISED_REPRESENTATIVE_KEY, "Authorised Representative");
        keyDescriptionMap.put(AUTHORISED_TRADER_KEY, "Authorised Trader");
    }

    @Override
    protected void onAccountSelected() {
        final RequestToken token = token();
        final AccountIdProxy accountId = getAccountId();
        // Empties the table at once, so a previous account's keys never appear under a newly
        // selected or null account.
        authorisedPersonsTable.getItems().clear();
        if (accountId != null) {
            final SummitContext context = context();
            context.getKeys(accountId).fire(new AbstractReceiver<List<SummitKeyProxy>>(getWidgetProgress(), getNode()) {
                @Override
                public void onSuccess(List<SummitKeyProxy> response) {
                    if (token.isCurrent()) {
                        // only keep keys of the authorised types
                        authorisedPersonsTable.getItems().setAll(response.stream().filter(keyProxy -> keyDescriptionMap.containsKey(keyProxy.getKeyTypeID().trim())).collect(Collectors.toList()));
                    }
                }
            });
        }
    }

    private void configureColumns() {
        nameColumn.setCellValueFactory(new ObservableValueFactory<SummitKeyProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitKeyProxy value) {
                return value.keyValueProperty();
            }
        });
        descriptionColumn.setCellValueFactory(new ObservableValueFactory<SummitKeyProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitKeyProxy value) {
                // Uses the same trimmed lookup as the filter, so every displayed row has a label;
                // the new property is a fixed snapshot, not bound to the key.
                return new SimpleStringProperty(keyDescriptionMap.get(value.getKeyTypeID().trim()));
            }
        });
    }
}
