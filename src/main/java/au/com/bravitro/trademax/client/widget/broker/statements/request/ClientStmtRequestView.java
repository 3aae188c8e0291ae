/*
 * Adds from and to date fields, both shown as dd/MM/yyyy, to the statement request view. The to
 * date defaults to today and the from date to three months earlier. It passes the client and
 * specific destination views to its parent view.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.request;

import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.cnotes.reprint.ReprintButtonView;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.ClientDestinationView;
import au.com.bravitro.trademax.client.widget.broker.statements.destination.SpecificDestinationView;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.fxml.FXML;

public class ClientStmtRequestView extends StmtRequestView implements ReprintButtonView {

    /**
     * Negative month count passed to Calendar.add; when the target month is shorter, the day is
     * clamped, so the 31st goes back to that month's last day.
     */
    public static final int BACK_3_MONTHS = -3;

    @FXML
    DateTextField fromDate;
    @FXML
    DateTextField toDate;

    @Inject
    public ClientStmtRequestView(ClientDestinationView clientDestinationView, SpecificDestinationView specificDestinationView) {
        super(clientDestinationView, specificDestinationView);
        // Must run before the date fields below are touched, since it builds the UI that fills
        // them in.
        initWidget(FXBinder.createAndBindUi(this));

        Calendar cal = Calendar.getInstance();
        toDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        toDate.setDateValue(cal.getTime());

        // The same Calendar is moved back only after toDate has taken the current time, so this
        // order keeps the to date at today.
        cal.add(Calendar.MONTH, BACK_3_MONTHS);
        fromDate.setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        fromDate.setDateValue(cal.getTime());
    }
}
