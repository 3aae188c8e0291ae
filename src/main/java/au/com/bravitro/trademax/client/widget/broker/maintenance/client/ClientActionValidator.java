/*
 * Validates the client-maintenance form before a save, reading the current selections from
 * ClientActionView and the entered values from the BrokerClientProxy. validateClientActionView
 * runs private checks in turn. A failing check clears the shared valid flag and shows an error,
 * either as fixed text or as a message fetched from the back-office context by numeric code. The
 * trade-relationship check can also ask the server for the user's default country. It then blocks
 * in a nested JavaFX event loop until that answer arrives, so validation has to be called on the
 * FX application thread.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.client;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerClientProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerWithHoldRateProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;

import com.google.common.base.Strings;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Map;

import javafx.application.Platform;

public class ClientActionValidator {
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    private final ClientActionView view;
    private final BrokerClientProxy clientProxy;
    /**
     * Starts true and is only ever set to false in this class, so after one failed validation
     * every later call on the same instance returns false at its first check.
     */
    private boolean valid = true;

    /**
     * Serves both as the user-parameter name sent to the server and as the key read back from the
     * returned map.
     */
    private static final String DEF_COUNTRY = "DEF_COUNTRY";

    public ClientActionValidator(Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                 ClientActionView view, BrokerClientProxy clientProxy) {
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.view = view;
        this.clientProxy = clientProxy;
    }

    /**
     * Checks run in order and stop at the first failure, so the user sees one message at a time.
     * Trade validation runs only for relationship code "TRD", in any case. Its withholding-tax
     * step waits for the server's answer, so that outcome is in the result.
     */
    public boolean validateClientActionView() {
        booleanCheckCurrentFlag();
        if (!valid) return false;

        checkClientType();
        if (!valid) return false;

        validateTFN();
        if (!valid) return false;

        BrokerCodeProxy relationshipType = view.relationshipTypeCombo.getSelectionModel().getSelectedItem();

        if (relationshipType != null && "TRD".equalsIgnoreCase(relationshipType.codeValueProperty().get())) {
            doTradeRelationshipValidation();
        }

        return valid;
    }

    private void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Skips validation when the text is empty or exactly "*". Otherwise the trimmed length must be
     * 8 or 9: "1234567" has length 7 and fails with code 2103, stopping there. The numeric test
     * then parses the untrimmed text, so "12345678 " passes the length test but fails with 3247.
     */
    private void validateTFN() {
        String tfn = view.tfn.textProperty().get();
        if (!Strings.isNullOrEmpty(tfn) && !tfn.equals("*")) {
            int tfnLength = tfn.trim().length();
            if (tfnLength < 8 || tfnLength > 9) {
                setValid(false);
                showErrorMessage(BigDecimal.valueOf(2103));
                return;
            }

            if (!isNumber(tfn)) {
                setValid(false);
                showErrorMessage(BigDecimal.valueOf(3247));
            }
        }
    }

    /**
     * Returns true only when Long.parseLong accepts the whole string. Empty text, spaces, decimals
     * and values beyond the long range throw NumberFormatException and give false.
     */
    private boolean isNumber(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (java.lang.NumberFormatException e) {
            return false;
        }
    }

    /**
     * A new client needs a chosen client type. Type "I" (exact case) needs both first and last
     * name on the proxy, and any other type needs an organisation name. Attaching an existing
     * client needs an account client number on the proxy and a selected relationship type. Names
     * are read from clientProxy, not from the view's text fields.
     */
    private void checkClientType() {
        if (isNew()) {
            BrokerCodeProxy clientTypeProxy = view.clientTypeCombo.getSelectionModel().getSelectedItem();
            if (clientTypeProxy == null) {
                setValid(false);
                showErrorMessage("A Client Type must be entered ");
            }
            else if ("I".equals(clientTypeProxy.codeValueProperty().get())) {
                if (Strings.isNullOrEmpty(clientProxy.lastNameProperty().get()) ||
                        Strings.isNullOrEmpty(clientProxy.firstNameProperty().get())) {
                    setValid(false);
                    showErrorMessage("For the Individual Client the Last Name and First Name must be Entered.");
                }
            }
            else if (Strings.isNullOrEmpty(clientProxy.orgNameProperty().get())) {
                setValid(false);
                showErrorMessage("For this Client the Organization Name must be Entered. ");
            }
        }
        else {
            if (clientProxy.accountClientNoProperty().get() == null
                    || view.relationshipTypeCombo.getSelectionModel().getSelectedItem() == null) {
                setValid(false);
                showErrorMessage("To attach an existing Client, please select a Client No and Relation Type. ");
            }
        }
    }

    /**
     * Returns at the first failure. Example: a TFN/ABN choice is made, ABN is "123", TFN is empty
     * and no investor type is selected. The first three tests pass and the outer condition holds
     * because a choice is made, but the inner one fails, so code 236 is shown. With ABN "123" and
     * no choice made, the outer condition is false and code 238 is shown.
     */
    private void doTradeRelationshipValidation() {
        BrokerCodeProxy tfnOrABN = view.tfnOrAbnCombo.getSelectionModel().getSelectedItem();
        if (Strings.isNullOrEmpty(clientProxy.ABNProperty().get())
                && Strings.isNullOrEmpty(clientProxy.taxFileNoProperty().get()) && tfnOrABN != null) {

            setValid(false);
            showErrorMessage("Neither ABN nor TFN was not entered");
            return;
        }

        if (tfnOrABN != null && "A".equalsIgnoreCase(tfnOrABN.codeValueProperty().get()) &&
                Strings.isNullOrEmpty(clientProxy.ABNProperty().get())) {

            setValid(false);
            showErrorMessage(BigDecimal.valueOf(239));
            return;
        }

        if (Strings.isNullOrEmpty(clientProxy.taxFileNoProperty().get()) &&
                tfnOrABN != null && "T".equalsIgnoreCase(tfnOrABN.codeValueProperty().get()) &&
                Strings.isNullOrEmpty(clientProxy.ABNProperty().get())) {

            setValid(false);
            showErrorMessage(BigDecimal.valueOf(240));
            return;
        }

        if ((Strings.isNullOrEmpty(clientProxy.ABNProperty().get()) && Strings.isNullOrEmpty(clientProxy.taxFileNoProperty().get())) || tfnOrABN != null) {
            BrokerCodeProxy investorType = view.investorTypeCombo.getSelectionModel().getSelectedItem();
            if ((Strings.isNullOrEmpty(clientProxy.ABNProperty().get()) && Strings.isNullOrEmpty(clientProxy.taxFileNoProperty().get())) ||
                    investorType != null) {

                BrokerCodeProxy tfnExemptCodeProxy = view.tfnExptExpiryCombo.getSelectionModel().getSelectedItem();
                // An exemption type chosen without an expiry date on the proxy fails with 3009
                // before any server call is made.
                if (tfnExemptCodeProxy != null && Strings.isNullOrEmpty(clientProxy.tfnExemptExpiryDateProperty().get())) {
                    setValid(false);
                    showErrorMessage(BigDecimal.valueOf(3009));
                    return;
                }

                // The withholding tax check depends on the user's default country. A nested event
                // loop waits for the answer, so a failed check is in the flag before it is returned.
                final Object defaultCountryAnswered = new Object();
                // Fires the request. onSuccess fails validation only when the map is non-empty,
                // the country is exactly "AU" and a withholding rate is selected.
                brokerBackOfficeContextProvider.get().findUserParameters(DEF_COUNTRY).fire(new AbstractReceiver<Map<String,String>>() {
                    @Override
                    public void onSuccess(Map<String, String> response) {
                        if (!response.isEmpty()) {
                            String countryCode = response.get(DEF_COUNTRY);
                            if ("AU".equals(countryCode)) {
                                BrokerWithHoldRateProxy withHoldRateProxy = view.withHoldTaxCombo.getSelectionModel().getSelectedItem();
                                if (withHoldRateProxy != null) {
                                    setValid(false);
                                    showErrorMessage(BigDecimal.valueOf(3193));
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Ends the wait started below; the key must be the same object that was
                        // passed to enterNestedEventLoop.
                        Platform.exitNestedEventLoop(defaultCountryAnswered, null);
                    }
                });
                // Keeps processing other FX events while waiting, and returns only after
                // onComplete exits the loop with the same key.
                Platform.enterNestedEventLoop(defaultCountryAnswered);
            }
            else {
                setValid(false);
                showErrorMessage(BigDecimal.valueOf(236));
            }
        }
        else {
            setValid(false);
            showErrorMessage(BigDecimal.valueOf(238));
        }
    }

    /**
     * A new client must have the current-client box ticked; existing clients skip this check.
     */
    private void booleanCheckCurrentFlag() {
        if (isNew() && !view.currentClientFlag.isSelected()) {
            setValid(false);
            showErrorMessage(BigDecimal.valueOf(4095));
        }
    }

    private void showErrorMessage(String message) {
        new MessageBox().showMessage(view.asNode(), "Error:", message);
    }

    /**
     * Returns before any dialog appears, because the text arrives from the server by code. It is
     * shown as status code, then message, only in onSuccess, which is why each caller sets the
     * valid flag itself.
     */
    private void showErrorMessage(BigDecimal messageCode) {
        brokerBackOfficeContextProvider.get().getErrorCodeMessage(messageCode).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                new MessageBox().showMessage(view.asNode(), "Error:",
                        String.format("%s %s ", response.statusCodeProperty().get(), response.messageProperty().get()));
            }
        });
    }

    /**
     * True when the proxy's mode equals the NEW mode value; any other mode counts as attaching an
     * existing client.
     */
    private boolean isNew(){
        if (BrokerDBCallMode.NEW.getModeValue() ==  clientProxy.modeProperty().get()){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
