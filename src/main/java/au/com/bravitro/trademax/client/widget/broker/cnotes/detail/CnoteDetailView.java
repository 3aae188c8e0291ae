/*
 * Holds the text fields of the contract note detail dialog, filled from FXML by field name, and
 * passes the close action on to its presenter. The presenter writes to these package-private
 * fields directly, so renaming one here also needs the matching change in the presenter and in the
 * FXML fx:id.
 */
package au.com.bravitro.trademax.client.widget.broker.cnotes.detail;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

public class CnoteDetailView extends AbstractFXView<CnoteDetailPresenter> {

    @FXML
    TextField accountNumber;

    @FXML
    TextField accountName;

    @FXML
    TextField cnoteNumber;

    @FXML
    TextField cnoteStatusCode;

    @FXML
    TextField cnoteStatusDescr;

    @FXML
    TextField asAtDate;

    @FXML
    TextField cancelledDate;

    @FXML
    TextField createdDate;

    @FXML
    TextField effectiveRevDate;

    @FXML
    TextField adviserCode;

    @FXML
    TextField adviserName;

    @FXML
    TextField securityCode;

    /**
     * The presenter shown writes the exchange into securityCode and never sets this field.
     */
    @FXML
    TextField exchCode;

    @FXML
    TextField securityType;

    @FXML
    TextField issuerName;

    @FXML
    TextField settmentSource;

    @FXML
    TextField confirmRef;

    @FXML
    TextField forCond;

    @FXML
    TextField buySellCode;

    @FXML
    TextField units;

    @FXML
    TextField tradeFx;

    @FXML
    TextField consideration;

    @FXML
    TextField averagePrice;

    @FXML
    TextField showNett;

    @FXML
    TextField orderNo1;

    @FXML
    TextField orderNo2;

    @FXML
    TextField settlementDate;

    @FXML
    TextField settlementTime;

    @FXML
    TextField clientOrderNumber;

    @FXML
    TextField outstandingUnits;

    @FXML
    TextField branch;

    @FXML
    TextField department;

    @FXML
    TextField settlementFx;

    @FXML
    TextField settlementFxRate;

    @FXML
    TextField brokerage;

    @FXML
    TextField applicationMoney;

    @FXML
    TextField adminFee;

    @FXML
    TextField nettValue;

    @FXML
    TextField gst;

    @FXML
    TextField asPrinicipal;

    @FXML
    TextField asPrinicipalDescr;

    @FXML
    TextField gstType;

    @FXML
    TextField showOutstanding;

    @FXML
    TextField basisOfQuote;

    @FXML
    Button closeButton;

    /**
     * The presenter's writes to the fields depend on this binding having run first, which is why
     * it happens in the constructor.
     */
    public CnoteDetailView() {
        initWidget(FXBinder.createAndBindUi(this));

    }

    /**
     * Leaves closing to the presenter, which dismisses the dialog.
     */
    public void handleClose() {
        getPresenter().onClose();
    }

}
