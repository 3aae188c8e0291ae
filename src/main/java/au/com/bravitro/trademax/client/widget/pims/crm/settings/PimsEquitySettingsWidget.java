/*
 * Fills a form of six text fields and three check boxes from an equity settings proxy. The
 * constructor's binder call supplies the @FXML controls. setAccountSettings then copies each
 * property's current value into them once rather than binding, so later proxy changes need another
 * call. Brokerage schedule and account class are shown as a joined code and description built by
 * codeAndDescription. Passing null blanks the whole form.
 */
package au.com.bravitro.trademax.client.widget.pims.crm.settings;

import au.com.bravitro.trademax.client.domain.pims.PimsAccountEquitySettingsProxy;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Strings;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

public class PimsEquitySettingsWidget extends StackPane {

   @FXML
   private TextField brokerage;

   @FXML
   private TextField contractEmail;

   @FXML
   private TextField accountClass;

   @FXML
   private TextField hin;

   @FXML
   private TextField pid;

   @FXML
   private TextField abn;

   @FXML
   private CheckBox moneyMarketAuthority;

   @FXML
   private CheckBox warrantAgreement;

   @FXML
   private CheckBox partlyPaidSecuritiesAgreement;

   public PimsEquitySettingsWidget() {
      FXBinder.bindRootUi(this);
   }

   public void setAccountSettings(final PimsAccountEquitySettingsProxy settings) {
      // Null resets every control, so values from a previously shown account do not linger.
      if (settings == null) {
         brokerage.setText(null);
         contractEmail.setText(null);
         accountClass.setText(null);
         hin.setText(null);
         pid.setText(null);
         abn.setText(null);
         moneyMarketAuthority.setSelected(false);
         warrantAgreement.setSelected(false);
         partlyPaidSecuritiesAgreement.setSelected(false);
      } else {
         brokerage.setText(codeAndDescription(settings.brokScheduleCodeProperty(), settings.brokScheduleDescProperty()));
         contractEmail.setText(settings.contractEmailProperty().getValue());
         accountClass.setText(codeAndDescription(settings.accountClassProperty(), settings.accountClassDescriptionProperty()));
         hin.setText(settings.hinProperty().getValue());
         pid.setText(settings.pidProperty().getValue());
         abn.setText(settings.abnProperty().getValue());
         moneyMarketAuthority.setSelected(settings.moneyMarketAuthorityProperty().get());
         warrantAgreement.setSelected(settings.warrantAgreementProperty().get());
         partlyPaidSecuritiesAgreement.setSelected(settings.partlyPaidSecuritiesAgreementProperty().get());
      }
   }

   /**
    * Joins code and description with " - " only when both are non-empty. Traced: code A1 and desc
    * Standard give "A1 - Standard"; A1 and null give "A1"; null and Standard give "Standard"; null
    * and null give null, which leaves the field empty.
    */
   private static String codeAndDescription(final ReadOnlyStringProperty codeProperty, final ReadOnlyStringProperty descriptionProperty) {
      final StringBuilder sb = new StringBuilder();
      final String code = codeProperty.getValue();
      final String desc = descriptionProperty.getValue();
      // Only both null returns null. An empty code with a null description falls through and
      // returns an empty string instead.
      if (code == null && desc == null) {
         return null;
      }
      final boolean hasDesc = !Strings.isNullOrEmpty(desc);
      if (!Strings.isNullOrEmpty(code)) {
         sb.append(code);
         if (hasDesc) {
            sb.append(" - ");
         }
      }
      if (hasDesc) {
         sb.append(desc);
      }
      return sb.toString();
   }
}
