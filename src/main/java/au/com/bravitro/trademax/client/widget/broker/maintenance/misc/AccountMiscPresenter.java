/*
 * Drives the account miscellaneous-settings screen. It loads code lists and the account's misc
 * record from the back-office context, fills the view's combo boxes and field table, and saves
 * edits back. fetchAll queues the lookups, then fires them; the fire callback builds form
 * validation from whatever misc proxy is held at that point. The same miscProxy field serves both
 * loading and saving, so its mode flag is switched between SELECT and UPDATE before each call.
 * onMiscChange uses formValidator, which is assigned only in that fire callback.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.misc;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountMiscProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.geometry.Side;

import javax.validation.ValidatorFactory;

import org.apache.shiro.SecurityUtils;

public class AccountMiscPresenter extends BrokerPresenter<AccountMiscView> {

    private final EventBus eventBus;
    private final Provider<IssuerResidencyPresenter> issuerResidencyPresenterProvider;
    private final ValidatorFactory validatorFactory;

    /**
     * Rebuilt by initFormValidation after each load, and null until the first load's fire callback
     * has run.
     */
    private FormValidator<AccountMiscForm> formValidator;
    /**
     * Starts as a request template; after any findAccountMisc response it holds that response, and
     * this same instance is sent by saveAccountMisc.
     */
    private BrokerAccountMiscProxy miscProxy = null;

    @Inject
    public AccountMiscPresenter(AccountMiscView view,
                                BrokerContext brokerContext,
                                Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                EventBus eventBus,
                                Provider<IssuerResidencyPresenter> issuerResidencyPresenterProvider,
                                ValidatorFactory validatorFactory) {
        super(view, brokerContext, brokerBackOfficeContextProvider);
        this.eventBus = eventBus;
        this.issuerResidencyPresenterProvider = issuerResidencyPresenterProvider;
        this.validatorFactory = validatorFactory;

        // Created in SELECT mode so the first findAccountMisc call reads the record.
        this.miscProxy = EntityProxy.createProxy(BrokerAccountMiscProxy.class);
        this.miscProxy.modeProperty().set(BrokerDBCallMode.SELECT.getModeValue());
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        viewDisplay.display(getView());
        // Data is loaded only after the view has been handed to the display.
        fetchAll(getAccountId());
    }

    @Override
    protected void reloadPresenterData() {
        fetchAll(getAccountId());
    }

    private void fetchAll(AccountIdProxy accountId) {
        final BrokerBackOfficeContext backOfficeContext = getBackOfficeContext();
        // Three code tables are requested in one call, and the response map is keyed by the same
        // field types.
        backOfficeContext.findCodes(Arrays.asList(CodeTableFieldTypeProxy.GL_CAT_CODE, CodeTableFieldTypeProxy.RESIDENCY, CodeTableFieldTypeProxy.PUBLN_CODE))
            .to(new AbstractReceiver<Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>>>() {

                @Override
                public void onSuccess(Map<CodeTableFieldTypeProxy, List<BrokerCodeProxy>> response) {
                    // Each list is cleared before it is refilled, so a reload does not duplicate
                    // entries.
                    getView().glCategoryTypes.getItems().clear();
                    getView().glCategoryTypes.getItems().addAll(response.get(CodeTableFieldTypeProxy.GL_CAT_CODE));
                    getView().defaultResidencyTypes.getItems().clear();
                    getView().defaultResidencyTypes.getItems().addAll(response.get(CodeTableFieldTypeProxy.RESIDENCY));
                    getView().publicationTypes.getItems().clear();
                    getView().publicationTypes.getItems().addAll(response.get(CodeTableFieldTypeProxy.PUBLN_CODE));
                }
            });

        // With no account id, only the code lists load, and the form is later built from whatever
        // proxy is currently held.
        if (null != accountId) {
            // The mode is reset because a previous save leaves this shared proxy in UPDATE mode.
            miscProxy.modeProperty().set(BrokerDBCallMode.SELECT.getModeValue());
            miscProxy.accountNumberProperty().set(accountId.getAccountNumber());
            backOfficeContext.findAccountMisc(miscProxy).to(new AbstractReceiver<BrokerAccountMiscProxy>() {

                @Override
                public void onSuccess(BrokerAccountMiscProxy response) {
                    BrokerCallStatusProxy callStatusProxy = response.callStatusProperty().get();
                    // The response replaces the held proxy even when the call failed, so later
                    // validation and saves work from it.
                    miscProxy = response;
                    if (callStatusProxy.successProperty().get()) {
                        // Selection matches by code value against the items already in each combo
                        // box, so a list that has not been filled yet gets no selection.
                        getView().selectChoiceBoxValue(getView().defaultResidencyTypes,
                            response.residencyProperty().get());
                        getView().selectChoiceBoxValue(getView().glCategoryTypes,
                            response.glCategoryCodeProperty().get());
                        getView().selectChoiceBoxValue(getView().publicationTypes,
                            response.publicationsProperty().get());
                        getView().accountMiscTableView.getItems().clear();
                        getView().accountMiscTableView.getItems().addAll(response.fieldsProperty().get());
                    }
                    else {
                        // The dialog text is the status code, a space, then the message; for
                        // example, code 12 with message "not found" gives "12 not found ".
                        new MessageBox().showMessage(getView().asNode(),
                            "Error",
                            String.format("%s %s ",
                                callStatusProxy.statusCodeProperty().get(),
                                callStatusProxy.messageProperty().get()));
                    }
                }
            });
        }
        // Validation is set up once all queued requests have returned, so the form sees the loaded values
        backOfficeContext.fire(new AbstractReceiver<Void>(getWidgetProgress(), getView().asNode()) {
            @Override
            public void onSuccess(Void response) {
                initFormValidation(validatorFactory);
            }
        });
    }

    private void initFormValidation(final ValidatorFactory validatorFactory) {
        // The form copies the held proxy's category and residency, so it has to be built after the
        // misc response has replaced miscProxy.
        final AccountMiscForm accountMiscForm = new AccountMiscForm(miscProxy);
        // Each combo box's selected code is bound to a form string. A null selection converts to
        // null, which fails the form's not-null and not-blank checks and reports the message given
        // here.
        formValidator = new FormValidator<>(validatorFactory, accountMiscForm)
            .bindBidirectionalToString(getView().glCategoryTypes.valueProperty(),
                accountMiscForm.categoryTypeProperty(),
                new ComboBoxStringConverter<BrokerCodeProxy>() {
                    @Override
                    public String toString(BrokerCodeProxy categoryProxy) {
                        return categoryProxy != null ? categoryProxy.codeValueProperty().get() : null;
                    }
                },
                "Category is required.")
            .bindBidirectionalToString(getView().defaultResidencyTypes.valueProperty(),
                accountMiscForm.residencyTypeProperty(),
                new ComboBoxStringConverter<BrokerCodeProxy>() {
                    @Override
                    public String toString(BrokerCodeProxy residencyType) {
                        return residencyType != null ? residencyType.codeValueProperty().get() : null;
                    }
                },
                "Residency is required.");

        // An error on either form property is shown on its combo box both by CSS styling and by a
        // popup placed to the right.
        new CompositeErrorVisualizer(
            new CssErrorVisualizer(),
            new ErrorInfoPopupVisualizer(Side.RIGHT))
            .addMapping(accountMiscForm.categoryTypeProperty(), getView().glCategoryTypes)
            .addMapping(accountMiscForm.residencyTypeProperty(), getView().defaultResidencyTypes)
            .attachTo(formValidator);
    }

    public void onIssuerResidency() {
        // A fresh issuer-residency presenter is obtained on every call and started against this
        // view's node.
        issuerResidencyPresenterProvider.get().start(getView().asNode());
    }

    public void onMiscChange() {
        // Nothing is saved while category or residency is missing; formValidator must already
        // exist when this runs.
        if (!formValidator.validate()) {
            return;
        }
        // The shared proxy is switched to UPDATE so that the save call writes instead of reads.
        miscProxy.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
        miscProxy.creationSourceProperty().set("GUIACC");
        // The selected category and residency code values are copied into the proxy; these are the
        // two fields the validator requires.
        miscProxy.glCategoryCodeProperty().set(getView().glCategoryTypes.valueProperty().get().codeValueProperty().get());
        miscProxy.residencyProperty().set(getView().defaultResidencyTypes.valueProperty().get().codeValueProperty().get());
        // Publication is optional; with no selection, the proxy keeps the value it was loaded
        // with.
        if (getView().publicationTypes.getValue() != null) {
            miscProxy.publicationsProperty().set(getView().publicationTypes.getValue().codeValueProperty().get());;
        }
        getBackOfficeContext().saveAccountMisc(miscProxy).fire(new AbstractReceiver<BrokerCallStatusProxy>() {

            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                // On success a notification is posted on the event bus; on failure a dialog shows
                // the status code and message.
                if (response.successProperty().get()) {
                    eventBus.post(new ShowNotificationEvent("Misc changes saved."));
                }
                else {
                    new MessageBox().showMessage(getView().asNode(),
                        "Error",
                        String.format("%s %s ",
                            response.statusCodeProperty().get(),
                            response.messageProperty().get()));
                }
            }
        });
    }

    @Override
    public void applyPermissions() {
        // The save button stays disabled unless the current Shiro subject has the edit-misc
        // permission.
        getView().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted(
            ClientPermission.ACCOUNT_EDIT_MISC));
    }
}
