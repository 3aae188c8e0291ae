/*
 * A portfolio statement request form that adds a portfolio id, a valuation date and five option
 * check boxes to the shared destination handling of StmtRequestView. The constructor passes both
 * destination sub-views to the base class, binds the FXML layout through FXBinder, and then
 * prefills the valuation date with the current time.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.request;

import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.cnotes.reprint.ReprintButtonView;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.ClientDestinationView;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.SpecificDestinationView;

import com.google.inject.Inject;

import java.util.Calendar;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.util.converter.DateStringConverter;

public class PortfolioStmtRequestView extends StmtRequestView implements ReprintButtonView {
  @FXML
  TextField portfolioId;

  @FXML
  TextField valuationDate;

  @FXML
  CheckBox includeCharge;

  @FXML
  CheckBox supressCost;

  @FXML
  CheckBox industryGrpSummary;

  @FXML
  CheckBox industryGrpSecurity;

  @FXML
  CheckBox securitySummary;

  @Inject
  public PortfolioStmtRequestView(ClientDestinationView clientDestinationView,
      SpecificDestinationView specificDestinationView) {
    super(clientDestinationView, specificDestinationView);
    // Binding must happen before the valuation date is set below, because binding fills the @FXML
    // fields. The no-argument DateStringConverter formats the date in the default locale's date
    // style.
    initWidget(FXBinder.createAndBindUi(this));
    //Set the valuation date to now
    valuationDate.textProperty().set(new DateStringConverter().toString(currentCalendar().getTime()));
  }

  //The Calendar.getInstance() call is advised by TimeProviderAspect to apply the server time offset
  private Calendar currentCalendar() {
    return Calendar.getInstance();
  }
}
