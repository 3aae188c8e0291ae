/*
 * Dialog view for editing an account's interest text, capped at 500 characters. A text listener
 * keeps a label showing the cap and the remaining count, and cuts longer text back to 500. Save
 * and cancel go to the presenter. setAccountId disables save only for broker-sourced accounts when
 * the subject lacks the interest-edit permission.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm.interest;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.inject.Inject;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import org.apache.shiro.SecurityUtils;

public class AccountInterestView extends AbstractFXView<AccountInterestPresenter> {

    @FXML TextArea interest;
    @FXML Label maxCharsMessage;
    @FXML Button saveButton, cancelButton;

    private static final String MAX_CHAR_MESSAGE = "maximum %s characters, remaining %s";
    private static final int MAX_INTEREST_TEXT_LENGTH = 500;

    @Inject
    public AccountInterestView() {
        initWidget(FXBinder.createAndBindUi(this));
        this.interest.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                // Null text counts as zero length. With 120 characters the label reads "maximum
                // 500 characters, remaining 380".
                final int remaining = MAX_INTEREST_TEXT_LENGTH - (newValue != null?newValue.length():0);
                maxCharsMessage.setText(String.format(MAX_CHAR_MESSAGE, MAX_INTEREST_TEXT_LENGTH, remaining));

                // Pasting 520 characters first shows remaining -20. Cutting the text to 500 fires
                // this listener again, which shows remaining 0 and sets an equal string, so no
                // further change is reported.
                if (interest.textProperty().get() != null && interest.textProperty().get().length() >= MAX_INTEREST_TEXT_LENGTH) {
                    interest.textProperty().set(interest.textProperty().get().substring(0, MAX_INTEREST_TEXT_LENGTH));
                }
            }
        });
    }

    @FXML public void handleSave(ActionEvent event) {
        getPresenter().saveInterest(interest.textProperty().get());
    }

    @FXML public void handleCancel(ActionEvent event) {
        getPresenter().onClose();
    }

    public void setAccountId(AccountIdProxy accountId) {
        // Save starts enabled; null ids and non-broker sources keep it enabled whatever the
        // permissions.
        boolean disableSave = false;
        if (accountId != null && accountId.getAccountSource() == AccountSourceProxy.BROKER) {
            if (!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_CLIENT_INTERESTS)) {
                disableSave = true;
            }
        }

        saveButton.setDisable(disableSave);
    }
}
