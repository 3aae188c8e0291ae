/*
 * A VBox whose controls are injected from FXML when it is built. Getters expose the text fields,
 * labels and button that MarketInfoHelper fills and binds. setIsEmpty switches between an
 * empty-state message and the heading plus details sections.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo;

import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class MarketInfoWidget extends VBox
{
    @FXML
    private HBox emptyState;
    @FXML
    private Label emptyStateLabel;
    @FXML
    private HBox heading;
    @FXML
    private GridPane details;
    @FXML
    private Label instrumentDescription;
    @FXML
    private TextField bid;
    @FXML
    private TextField ask;
    @FXML
    private TextField last;
    @FXML
    private TextField status;
    @FXML
    private TextField bidVolume;
    @FXML
    private TextField askVolume;
    @FXML
    private TextField equilibriumPrice;
    @FXML
    private TextField surplusVolume;
    @FXML
    private Label theoreticalValueLabel;
    @FXML
    private TextField theoreticalValue;
    @FXML
    private Button quoteRequest;
    @FXML
    private TextField underlyingBid;
    @FXML
    private TextField underlyingAsk;
    @FXML
    private TextField underlyingLast;

    @FXML
    private Label currency;

    public MarketInfoWidget()
    {
        // Loads the FXML with this object as root and controller, so the @FXML fields are filled
        // only after this call.
        FXBinder.bindRootUi(this);
    }

    public TextField getAsk()
    {
        return ask;
    }

    public TextField getAskVolume()
    {
        return askVolume;
    }

    public TextField getBid()
    {
        return bid;
    }

    public TextField getBidVolume()
    {
        return bidVolume;
    }

    public TextField getEquilibriumPrice()
    {
        return equilibriumPrice;
    }

    public Label getInstrumentDescription()
    {
        return instrumentDescription;
    }

    public TextField getLast()
    {
        return last;
    }

    public TextField getStatus()
    {
        return status;
    }

    public TextField getSurplusVolume()
    {
        return surplusVolume;
    }

    public Button getQuoteRequest()
    {
        return quoteRequest;
    }

    public Label getTheoreticalValueLabel()
    {
        return theoreticalValueLabel;
    }

    public TextField getTheoreticalValue()
    {
        return theoreticalValue;
    }

    public TextField getUnderlyingBid()
    {
        return underlyingBid;
    }

    public TextField getUnderlyingAsk()
    {
        return underlyingAsk;
    }

    public TextField getUnderlyingLast()
    {
        return underlyingLast;
    }

    public Label getCurrency()
    {
        return currency;
    }

    /**
     * Sets managed as well as visible so hidden sections also give up their layout space; the
     * empty state is always the opposite of heading and details.
     */
    public void setIsEmpty(final boolean empty)
    {
        this.emptyState.visibleProperty().setValue(empty);
        this.emptyState.managedProperty().setValue(empty);
        this.heading.visibleProperty().setValue(!empty);
        this.heading.managedProperty().setValue(!empty);
        this.details.visibleProperty().setValue(!empty);
        this.details.managedProperty().setValue(!empty);
    }

    /**
     * Sets the message shown while the empty state is visible.
     */
    public void setEmptyText(final String text)
    {
        this.emptyStateLabel.setText(text);
    }
}
