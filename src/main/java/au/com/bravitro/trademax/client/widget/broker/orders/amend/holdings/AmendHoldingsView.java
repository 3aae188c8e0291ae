/*
 * Declares the text fields and two choice boxes of the holdings section of an order amendment,
 * bound through FXML, and sets how each box labels its entries: a nominee account by its nominee
 * id and a portfolio by its name.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.holdings;

import au.com.bravitro.trademax.client.domain.broker.BrokerNomineeAccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubView;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * The holdings part of a broker order amendment: HIN, PIN, SBN, SRN, TETR, nominee and portfolio.
 */
public class AmendHoldingsView extends AmendOrderSubView<AmendHoldingsController>
{
    @FXML
    TextField hin;
    @FXML
    TextField pin;
    @FXML
    TextField sbn;
    @FXML
    TextField srn;
    @FXML
    TextField tetr;

    @FXML
    ComboBox<BrokerNomineeAccountProxy> nominee;
    @FXML
    ComboBox<BrokerPortfolioProxy> portfolio;

    public AmendHoldingsView()
    {
        nominee.setConverter(new ComboBoxStringConverter<BrokerNomineeAccountProxy>()
        {
            @Override
            public String toString(BrokerNomineeAccountProxy nomineeAccount)
            {
                // A null entry, such as an empty selection, shows as blank text instead of
                // failing.
                return nomineeAccount == null ? "" : nomineeAccount.nomineeIdProperty().get();
            }
        });
        portfolio.setConverter(new ComboBoxStringConverter<BrokerPortfolioProxy>()
        {
            @Override
            public String toString(BrokerPortfolioProxy brokerPortfolio)
            {
                return brokerPortfolio == null ? "" : brokerPortfolio.nameProperty().get();
            }
        });
    }
}
