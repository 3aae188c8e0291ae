/*
 * Builds the default client record that goes with a new account, filled from the account data and
 * from the choices made on the maintenance view.
 */
package au.com.bravitro.trademax.client.widget.broker.account.maintenance;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;

public class AccountClient {

    public static final String DEFAULT_CLIENT_RELATIONSHIP = "TRD";
    public static final String YES_FLAG = "Y";

    /**
     * Returns null when the default-client checkbox is unchecked, so callers must handle a missing
     * client.
     */
    public static BrokerClientProxy createDefaultClient(BrokerAccountDataProxy accountData, AccountMaintenanceView view, BrokerAccountDataProxy data) {
        if (view.defaultClientCheckbox.isSelected()) {
            BrokerClientProxy brokerClient = EntityProxy.createProxy(BrokerClientProxy.class);
            brokerClient.accountNumberProperty().set(accountData.accountNumberProperty().get());
            // The client gets the NEW mode value, Y for both the current and current-relationship
            // flags, and relationship type TRD.
            brokerClient.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
            brokerClient.currentFlagProperty().set(YES_FLAG);
            brokerClient.relationshipTypeProperty().set(DEFAULT_CLIENT_RELATIONSHIP);
            brokerClient.currentRelProperty().set(YES_FLAG);

            // This overwrites the account number set from accountData above, so the returned
            // client carries the number from data.
            brokerClient.accountNumberProperty().set(data.accountNumberProperty().get());
            if (view.individualRadio.selectedProperty().get()) {
                brokerClient.clientTypeProperty().set("I");
                brokerClient.salutationProperty().set(accountData.salutationProperty().get());
                brokerClient.firstNameProperty().set(accountData.givenNameProperty().get());
                brokerClient.lastNameProperty().set(accountData.surnameProperty().get());
            } else {
                brokerClient.clientTypeProperty().set("O");
                brokerClient.orgNameProperty().set(accountData.accountNameProperty().get());
            }
            brokerClient.clientCommentsProperty().set("Created on opening of account");
            return brokerClient;
        }
        return null;
    }
}
