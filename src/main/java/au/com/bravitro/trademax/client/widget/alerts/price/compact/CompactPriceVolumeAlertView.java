/*
 * Holds the form for a compact price/volume alert: an instrument field, a description, a single
 * ConditionRow and save/cancel buttons. setInstrument seeds the fields and the condition value,
 * and getAlert copies the form state into an AlertProxy. The button handlers forward to the
 * presenter, and saving is gated on the condition row validating.
 */
package au.com.bravitro.trademax.client.widget.alerts.price.compact;

import au.com.bravitro.trademax.client.domain.alerts.AlertConditionOperandTypeProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertConditionProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.domain.alerts.AlertTypeProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.alerts.price.ConditionRow;

import java.math.BigDecimal;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

public class CompactPriceVolumeAlertView extends AbstractFXView<CompactPriceVolumeAlertPresenter>
{
   public TextField instrumentTextField;

   public TextField descriptionTextField;

   public Button saveButton;

   public Button cancelButton;

   public Pane conditionRowContainer;

   /**
    * The only condition the alert ever gets; it is built in code and added to the container rather
    * than bound from the UI description.
    */
   private ConditionRow conditionRow;

   private AlertProxy alert;

   /**
    * Kept only so getAlert can copy it onto the alert; it stays null until setInstrument runs.
    */
   private Integer instrumentId;

   public CompactPriceVolumeAlertView()
   {
      // The public controls are filled in by this binding call, so conditionRowContainer can be
      // used only after it.
      initWidget(FXBinder.createAndBindUi(this));
      this.conditionRow = new ConditionRow();
      conditionRow.setSpacing(5.0);
      conditionRowContainer.getChildren().add(conditionRow);
   }

   public void setInstrument(Integer instrumentId, String securityAndExchange, BigDecimal lastPrice)
   {
      this.instrumentId = instrumentId;
      this.instrumentTextField.setText(securityAndExchange);
      // For a code such as "ABC" the default description becomes "ABC Price/Volume"; the user may
      // edit it before saving.
      this.descriptionTextField.setText(String.format("%s Price/Volume", securityAndExchange));
      this.conditionRow.setValue(lastPrice);
   }

   public AlertProxy getAlert()
   {
      // The proxy is created once and then reused, so repeated saves from the same dialog work on
      // the same object and keep any id it carries.
      if (alert == null)
      {
         alert = EntityProxy.createProxy(AlertProxy.class);
      }
      // Every call rewrites all fields: it forces the alert type, marks the alert active, clears
      // any time window and joins conditions with AND. It also replaces the condition list with a
      // fresh one-element list taken from the row.
      alert.alertTypeProperty().setValue(AlertTypeProxy.PRICE_VOLUME);
      alert.activeProperty().setValue(true);
      alert.instrumentIdProperty().setValue(instrumentId);
      alert.descriptionProperty().setValue(descriptionTextField.getText());
      alert.startTimeProperty().setValue(null);
      alert.endTimeProperty().setValue(null);
      alert.conditionOperandProperty().setValue(AlertConditionOperandTypeProxy.AND);
      ObservableList<AlertConditionProxy> conditionProxies = FXCollections.observableArrayList();
      conditionProxies.add(conditionRow.getAlertCondition());
      alert.conditionsProperty().setValue(conditionProxies);
      return alert;

   }

   public void onSave(ActionEvent actionEvent)
   {
      // When validation fails the method simply returns and no request is sent.
      if (conditionRow.validate())
      {
         getPresenter().doSave();
      }
   }

   public void onCancel(ActionEvent actionEvent)
   {
      getPresenter().doCancel();
   }
}
