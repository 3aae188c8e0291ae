/*
 * Fills an options settings form of three text fields and four check boxes from an options
 * settings proxy. Each property's value is copied once rather than bound, so later proxy changes
 * need another call, and null blanks every control.
 */
package au.com.bravitro.trademax.client.widget.pims.crm.settings;

import au.com.bravitro.trademax.client.domain.pims.PimsAccountOptionSettingsProxy;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

public class PimsOptionSettingsWidget extends StackPane {

   @FXML
   private TextField brokerage;

   @FXML
   private TextField contractEmail;

   @FXML
   private TextField marginMultiplier;

   @FXML
   private CheckBox optionsAgreement;

   @FXML
   private CheckBox specificCover;

   @FXML
   private CheckBox autoExercise;

   @FXML
   private CheckBox autoMatchOut;

   public PimsOptionSettingsWidget() {
      FXBinder.bindRootUi(this);
   }

   public void setAccountSettings(final PimsAccountOptionSettingsProxy settings) {
      if (settings == null) {
         brokerage.setText(null);
         contractEmail.setText(null);
         marginMultiplier.setText(null);
         optionsAgreement.setSelected(false);
         specificCover.setSelected(false);
         autoExercise.setSelected(false);
         autoMatchOut.setSelected(false);
      } else {
         // Brokerage shows only the schedule description, unlike the equity widget, which joins
         // code and description. A null description leaves the field empty.
         brokerage.setText(settings.brokScheduleDescProperty().getValue());
         contractEmail.setText(settings.contractEmailProperty().getValue());
         // The margin multiplier arrives as a string and is shown exactly as given, with no number
         // formatting.
         marginMultiplier.setText(settings.marginMultiplierProperty().getValue());
         optionsAgreement.setSelected(settings.optionAgreementProperty().get());
         specificCover.setSelected(settings.specificCoverProperty().get());
         autoExercise.setSelected(settings.autoExerciseProperty().get());
         autoMatchOut.setSelected(settings.autoMatchOutProperty().get());
      }
   }
}
