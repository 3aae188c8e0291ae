/*
 * Drives the dialog that creates or edits stress-test margin parameters for one commodity. The
 * constructor works on a clone of the given parameters, or on a new proxy when none is given, and
 * prepares the view's instrument search. start fills the view only when the parameters already
 * have an id. onSubmit writes the entered values back and saves them through the risk context.
 * Once the save succeeds, it closes the dialog and hands the saved result to the callback.
 */
package au.com.bravitro.trademax.client.widget.risk.stress;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestMarginParametersBeanProxy;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;

import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;

public class EditMarginParametersPresenter extends AbstractDialogFXPresenter<EditMarginParametersView> {

    private final Provider<RiskContext> riskContextProvider;
    private final MarginParametersUpdatedCallback callback;
    private final StressTestMarginParametersBeanProxy marginParameters;

    @Inject
    public EditMarginParametersPresenter(EditMarginParametersView view,
                                         SceneFactory sceneFactory,
                                         Provider<ClientContext> clientContextProvider,
                                         Provider<RiskContext> riskContextProvider,
                                         @Assisted @Nullable final StressTestMarginParametersBeanProxy marginParameters,
                                         @Assisted final MarginParametersUpdatedCallback callback) {
        super(view, sceneFactory);

        this.riskContextProvider = riskContextProvider;

        // A null argument means a new record; otherwise the view's edits are applied to the clone
        // returned by makeClone, not to the passed object.
        if(marginParameters != null) {
            this.marginParameters = EntityProxy.makeClone(marginParameters);
        }
        else {
            this.marginParameters = EntityProxy.createProxy(StressTestMarginParametersBeanProxy.class);
        }

        this.callback = callback;

        getView().init(clientContextProvider);
    }

    @Override
    protected void configureDialogStage(final Stage stage) {
        stage.setTitle("Edit Margin Parameters");
        stage.setResizable(false);
    }

    @Override
    public void start(Node parent) {
        // An id marks a saved record, so the form is filled before the dialog is shown.
        if(marginParameters.idProperty().getValue() != null){
            getView().editExisting(marginParameters);
        }

        super.start(parent);
    }

    public void cancel(){
        dismiss();
    }

    public void onSubmit(InstrumentSearchResultProxy commodity, BigDecimal psr, BigDecimal vsr){
        // Only new records take the commodity code from the selection; an existing record keeps
        // its code, and the view locks that field.
        if(marginParameters.idProperty().getValue() == null) {
            marginParameters.commodityCodeProperty().setValue(commodity.getSecurityCode());
        }

        marginParameters.psrProperty().setValue(psr);
        marginParameters.vsrProperty().setValue(vsr);

        riskContextProvider.get().saveMarginParameters(marginParameters)
                .fire(new AbstractReceiver<StressTestMarginParametersBeanProxy>() {
                    @Override
                    public void onSuccess(StressTestMarginParametersBeanProxy response) {
                        // The callback receives the response of the save rather than the local
                        // proxy.
                        dismiss();
                        callback.onSaved(response);
                    }
                });
    }


    public interface MarginParametersUpdatedCallback{
        void onSaved(StressTestMarginParametersBeanProxy response);
    }
}
