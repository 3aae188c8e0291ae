/*
 * Shows a company's overview and history text for the selected security, fetched through the
 * company context each time the security code changes. Each change clears the view, cancels the
 * previous request's handle, and fires a new request. Its success handler adds a heading and a
 * wrapping label for each text that is present. The request handle is the only state carried from
 * one call to the next.
 */
package au.com.bravitro.trademax.client.widget.companydetails.companydescription;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.ris.CompanyDescriptionProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class CompanyDescriptionTabWidget extends AbstractSubWidget {

    /**
     * Asked for a context on every request rather than holding one instance.
     */
    private final Provider<CompanyContext> companyContextProvider;

    @FXML
    private VBox mainView;

    /**
     * Handle of the latest description request, kept so the next code change can cancel it before
     * firing another.
     */
    @SuppressWarnings("UnusedDeclaration")
    private RequestHandle requestHandle;

    @Inject
    public CompanyDescriptionTabWidget(final Provider<CompanyContext> companyContextProvider) {
        this.companyContextProvider = companyContextProvider;
        VBox.setVgrow(mainView, Priority.ALWAYS);
    }

    @Override
    protected void onSecurityCodeChanged(final String securityCode, final InstrumentId instrumentId) {
        updateDescription(securityCode);
    }

    private void updateDescription(final String securityCode) {
        // Cleared even when the code is null, so clearing the selection leaves an empty view.
        mainView.getChildren().clear();

        if (securityCode != null) {
            if (requestHandle != null) {
                requestHandle.cancel();
            }
            requestHandle = companyContextProvider.get().getCompanyDescription(securityCode).fire(
                    new AbstractRisReceiver<CompanyDescriptionProxy>(getWidgetProgress(), asNode()) {

                        @Override
                        public void onSuccess(final CompanyDescriptionProxy companyDescription) {
                            // Wrap the text to the narrower of the view and the scene, less a margin; the view
                            // of a tab not shown has no scene until it is shown
                            NumberBinding currentWidth = Bindings.subtract(
                                    Bindings.min(mainView.widthProperty(), Bindings.selectDouble(mainView.sceneProperty(), "width")), 30);
                            // A null or empty overview gets neither heading nor label. If the
                            // history is also missing, the view stays empty.
                            if (!Strings.isNullOrEmpty(companyDescription.descriptionProperty().get())) {
                                mainView.getChildren().add(createHeading("Overview"));
                                Label description = new Label(companyDescription.descriptionProperty().get());
                                description.maxWidthProperty().bind(currentWidth);
                                description.setWrapText(true);
                                mainView.getChildren().add(description);
                            }

                            // Both labels bind to the same width binding, so overview and history
                            // wrap at one shared width.
                            if (!Strings.isNullOrEmpty(companyDescription.historyProperty().get())) {
                                mainView.getChildren().add(createHeading("History"));
                                Label history = new Label(companyDescription.historyProperty().get());
                                history.maxWidthProperty().bind(currentWidth);
                                history.setWrapText(true);
                                mainView.getChildren().add(history);
                            }
                        }
                    });
        }
    }

    /**
     * The style class lets the stylesheet set headings apart from the body labels.
     */
    private static Label createHeading(String overview) {
        Label heading = new Label(overview);
        heading.getStyleClass().add("company-description-heading");
        return heading;
    }

}
