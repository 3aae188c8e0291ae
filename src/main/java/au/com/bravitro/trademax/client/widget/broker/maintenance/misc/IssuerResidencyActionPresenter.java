/*
 * Drives a dialog that either adds an issuer residency record or edits an existing one for the
 * account held in the broker context. The constructor fixes the mode: with no record it builds a
 * fresh proxy marked NEW, otherwise it marks the given record UPDATE, and it stamps the account
 * number in both cases. On start it attaches receivers for the residency codes and, in add mode
 * only, the full issuer list, then calls the context's fire with a receiver that runs
 * setViewValues to fill the fields from an existing record. On save the validated selections are
 * copied onto the proxy and sent to the back office; on success the callback is told and the
 * dialog closes.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.misc;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerIssuerResidencyProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoFlagType;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import javafx.beans.property.Property;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;
import javax.validation.ValidatorFactory;

/**
 * {@link IssuerResidencyActionPresenter} is the presenter for adding/updating a Issuer Residency ISSUER CODE,RESIDENCY.
 */
public class IssuerResidencyActionPresenter extends AbstractDialogFXPresenter<IssuerResidencyActionView> {


    /**
     * A context is taken from the provider in each start and each save rather than held across
     * calls.
     */
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    private final IssuerResidencyPresenter.IssuerResidencyCallback callback;
    /**
     * The record the dialog edits and saves. Its mode property, set once in the constructor, is
     * what isUpdateMode reads to choose between add and edit behaviour.
     */
    private final BrokerIssuerResidencyProxy residencyProxy;
    private final EventBus eventBus;
    /**
     * Assigned in initFormValidation during construction, so onSave can rely on it being present.
     */
    private FormValidator<IssuerResidencyActionForm> formValidator;

    /**
     * Formatted by configureDialogStage, giving for example "Update Issuer Residency" or "Add New
     * Issuer Residency".
     */
    private static final String SCREEN_TITLE = "%s Issuer Residency";

    @Inject
    public IssuerResidencyActionPresenter(IssuerResidencyActionView view,
                                          SceneFactory sceneFactory,
                                          BrokerContext brokerContext,
                                          Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                          final @Assisted @Nullable BrokerIssuerResidencyProxy residencyProxy,
                                          final @Assisted @Nullable IssuerResidencyPresenter.IssuerResidencyCallback callback,
                                          EventBus eventBus,
                                          ValidatorFactory validatorFactory) {
        super(view, sceneFactory);
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;

        // A null record means the dialog is adding a new row.
        if (residencyProxy == null) {
            this.residencyProxy = EntityProxy.createProxy(BrokerIssuerResidencyProxy.class);
            this.residencyProxy.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
        } else {
            this.residencyProxy = residencyProxy;
            this.residencyProxy.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
        }

        // Runs in both modes, so an edited record always carries the context's current account
        // number and any value it came with is overwritten.
        this.residencyProxy.accountNumberProperty().set(brokerContext.getAccountNumber());
        this.callback = callback;
        this.eventBus = eventBus;
        // Must run after residencyProxy is assigned, because the validation form wraps that proxy.
        initFormValidation(validatorFactory);
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();
        // Residency codes are loaded in both modes, because edit mode selects the stored residency
        // from this list.
        backOfficeContext.findCodes(CodeTableFieldTypeProxy.RESIDENCY.toString()).to(new AbstractReceiver<List<BrokerCodeProxy>>() {
            @Override
            public void onSuccess(List<BrokerCodeProxy> response) {
                getView().residencyTypes.getItems().clear();
                getView().residencyTypes.getItems().addAll(response);
            }

        });

        // The issuer list is only needed when adding; in edit mode setViewValues replaces the
        // items with the record itself.
        if (!isUpdateMode()) {
            backOfficeContext.findAllIssuers().to(new AbstractReceiver<List<BrokerIssuerResidencyProxy>>() {
                @Override
                public void onSuccess(List<BrokerIssuerResidencyProxy> response) {
                    getView().issuerTypes.getItems().clear();
                    getView().issuerTypes.getItems().addAll(response);
                }
            });
        }
        // setViewValues is run from this receiver rather than directly, because
        // selectResidencyTypesValue can only match items already in the residency list.
        backOfficeContext.fire(new AbstractReceiver<Void>() {
            @Override
            public void onSuccess(Void response) {
                setViewValues();
            }
        });
    }

    /**
     * In add mode this does nothing and the form stays blank. In edit mode the issuer box holds
     * only the record being edited, selected and disabled so the issuer cannot change. The
     * residency and current flag are then restored from the record.
     */
    private void setViewValues() {
        if (isUpdateMode()) {
            getView().issuerTypes.getItems().clear();
            getView().issuerTypes.getItems().addAll(residencyProxy);
            getView().issuerTypes.getSelectionModel().selectFirst();
            getView().issuerTypes.setDisable(true);

            // The stored value is matched case-insensitively against code descriptions; if nothing
            // matches, no residency is selected.
            getView().selectResidencyTypesValue(residencyProxy.residencyProperty().get());
            getView().currentFlag.selectedProperty().set(YesNoFlagType.valueForFlag(residencyProxy.currentFlagProperty().get()));
        }
    }


    /**
     * True only when the constructor was given an existing record, because that is the only place
     * the mode is set to UPDATE.
     */
    private boolean isUpdateMode() {
        if (BrokerDBCallMode.UPDATE.getModeValue() == residencyProxy.modeProperty().get()) {
            return true;
        }
        return false;
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle(String.format(SCREEN_TITLE, (isUpdateMode() ? "Update" : "Add New")));
    }

    public void onCancel() {
        dismiss();
    }

    /**
     * A failed validation returns with the dialog still open; the visualizers attached in
     * initFormValidation mark the empty boxes.
     */
    public void onSave() {
        if (!formValidator.validate()) {
            return;
        }
        // Reads the selected items directly, so it depends on the validator's required checks
        // having passed. The issuer code and the residency code value, not the display text, are
        // what get stored.
        residencyProxy.issuerCodeProperty().set(getView().issuerTypes.getSelectionModel().getSelectedItem().issuerCodeProperty().get());
        residencyProxy.residencyProperty().set(getView().residencyTypes.getSelectionModel().getSelectedItem().codeValueProperty().get());
        residencyProxy.currentFlagProperty().set(YesNoFlagType.flagForValue(getView().currentFlag.isSelected()));

        BrokerBackOfficeContext backOfficeContext = brokerBackOfficeContextProvider.get();
        // One call serves both add and edit; the proxy carries the mode set in the constructor.
        backOfficeContext.addOrIssuerResidency(residencyProxy).fire(new AbstractReceiver<BrokerCallStatusProxy>() {
            @Override
            public void onSuccess(BrokerCallStatusProxy response) {
                // On success the user is notified, the caller reloads through the callback if one
                // was given, and the dialog closes.
                if (response.successProperty().get()) {
                    eventBus.post(new ShowNotificationEvent("Residency Updated."));
                    if (callback != null) {
                        callback.issuerResidencyChanged(residencyProxy);
                    }
                    dismiss();
                } else {
                    // A failed status keeps the dialog open and shows the status code and message
                    // joined by a space.
                    new MessageBox().showMessage(getView().asNode(), "Error", String.format("%s %s ", response.statusCodeProperty().get(), response.messageProperty().get()));
                }
            }
        });

    }

    /**
     * Each combo box is bound both ways to a string property of the form. The converter reduces
     * the selection to its issuer code or code value, and the validator checks those strings with
     * the given messages. The composite visualizer then styles the matching combo box and shows a
     * popup to its right when a property fails.
     */
    private void initFormValidation(ValidatorFactory validatorFactory) {
        IssuerResidencyActionForm residencyActionForm = new IssuerResidencyActionForm(residencyProxy);
        formValidator = new FormValidator<>(validatorFactory, residencyActionForm)
                .bindBidirectionalToString(getView().issuerTypes.valueProperty(),
                        residencyActionForm.issuerTypeProperty(), new ComboBoxStringConverter<BrokerIssuerResidencyProxy>() {
                            @Override
                            public String toString(BrokerIssuerResidencyProxy issuerResidencyProxy) {
                                // No selection converts to null, which is the case the "Issuer is
                                // required." rule reports.
                                return issuerResidencyProxy != null ? issuerResidencyProxy.issuerCodeProperty().get() : null;
                            }
                        }, "Issuer is required.")
                .bindBidirectionalToString(getView().residencyTypes.valueProperty(),
                        residencyActionForm.residencyTypeProperty(), new ComboBoxStringConverter<BrokerCodeProxy>() {
                            @Override
                            public String toString(BrokerCodeProxy residencyType) {
                                // No selection converts to null, which is the case the "Residency
                                // is required." rule reports.
                                return residencyType != null ? residencyType.codeValueProperty().get() : null;
                            }
                        }, "Residency is required.");

        new CompositeErrorVisualizer(
                new CssErrorVisualizer(),
                new ErrorInfoPopupVisualizer(Side.RIGHT))
                .addMapping(residencyActionForm.issuerTypeProperty(), getView().issuerTypes)
                .addMapping(residencyActionForm.residencyTypeProperty(), getView().residencyTypes)
                .attachTo(formValidator);
    }
}
