/*
 * Backs an FXML layout that shows a settlement's charges, allocation and settlement details on
 * three tabs of one tab pane. The constructor builds the layout and binds the @FXML fields by
 * name. The presenter picks the visible tab through setSelectedTab. The close action is handed
 * straight to the presenter's cancel handler.
 */
package au.com.bravitro.trademax.client.widget.broker.settlement;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.inject.Inject;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class SettlementDetailView extends AbstractFXView<SettlementDetailPresenter> {

    @FXML
    TextField   considerationText;
    @FXML
    TextField   paidValueText;
    @FXML
    TextField   stampDutyText;
    @FXML
    TextField   bkgeText;
    @FXML
    TextField   adminFeeText;
    @FXML
    TextField   totalGSTText;
    @FXML
    CheckBox    sendTFNCheckbox;
    @FXML
    CheckBox    partSettCheckbox;
    @FXML
    TextField   settSourceText;
    @FXML
    TextField   finSettlementText;
    @FXML
    TextArea    regAddrTextArea;
    @FXML
    TextField   allocatedUnitsText;
    @FXML
    TextField   contraUnitsText;
    @FXML
    TextField   openUnitsText;
    @FXML
    TextField   unitsText;
    @FXML
    TabPane     settDetailTabPanel;
    @FXML
    Tab         chargesTab;
    @FXML
    Tab         allocationTab;
    @FXML
    Tab         settlementTab;

    @Inject
    public SettlementDetailView() {
        // Fields marked @FXML are referenced elsewhere in this class, and the binder call that
        // builds the layout is the only step here that sets them.
        this.initWidget(FXBinder.createAndBindUi(this));
    }

    @FXML
    public void onClose(ActionEvent event) {
        // The view holds no closing logic of its own; closing goes through the presenter's
        // onCancel.
        presenter.onCancel();
    }

    public void setSelectedTab(ActionType actionType) {
        // Charges is the default, so an ActionType that matches neither SETTLEMENT nor ALLOCATION
        // leaves the charges tab selected. A null actionType makes the switch throw
        // NullPointerException before any tab is selected.
        Tab selTab = chargesTab;
        switch (actionType) {
            case SETTLEMENT:
                selTab = settlementTab;
                break;
            case ALLOCATION:
                selTab = allocationTab;
                break;
        }
        settDetailTabPanel.getSelectionModel().select(selTab);
    }
}
