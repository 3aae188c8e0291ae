/*
 * Settings panel that lets the user choose a sound for each of five attention types, preview it
 * and save the choices. The constructor binds the FXML UI, then fills each combo box with a
 * leading null "None" entry followed by every Sound constant and preselects the sound the
 * SoundManager currently holds for that type. The test handlers post a PlaySoundPathEvent on the
 * EventBus for the chosen sound. Choices reach the SoundManager only when applySettings copies
 * each combo box value back to its attention type.
 */
package au.com.bravitro.trademax.client.widget.settings.components;

import au.com.bravitro.trademax.client.attention.UserAttentionType;
import au.com.bravitro.trademax.client.sound.PlaySoundPathEvent;
import au.com.bravitro.trademax.client.sound.SoundManager;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.settings.ClientSettingsComponent;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

public class ClientSettingsSounds extends StackPane implements ClientSettingsComponent {

    private final EventBus eventBus;
    private final SoundManager soundManager;

    @FXML
    private ComboBox<SoundManager.Sound> operatorComboBox;

    @FXML
    private ComboBox<SoundManager.Sound> claimedComboBox;
    @FXML
    private ComboBox<SoundManager.Sound> claimedAllComboBox;
    @FXML
    private ComboBox<SoundManager.Sound> unclaimedComboBox;
    @FXML
    private ComboBox<SoundManager.Sound> managerComboBox;

    @Inject
    public ClientSettingsSounds(EventBus eventBus, SoundManager soundManager) {
        this.eventBus = eventBus;
        this.soundManager = soundManager;
        // Binding must come before the configureComboBox calls, because nothing in this class
        // assigns the @FXML combo boxes and they would still be null.
        FXBinder.bindRootUi(this);

        configureComboBox(operatorComboBox, UserAttentionType.OPERATOR);
        configureComboBox(claimedComboBox, UserAttentionType.OPERATOR_WORKING_CLAIMED);
        configureComboBox(claimedAllComboBox, UserAttentionType.OPERATOR_WORKING_CLAIMED_ALL);
        configureComboBox(unclaimedComboBox, UserAttentionType.OPERATOR_WORKING_UNCLAIMED);
        configureComboBox(managerComboBox, UserAttentionType.AUTHORISER);
    }

    /**
     * Each call appends to the existing items, so running it twice on one combo box would list
     * every sound twice.
     */
    private void configureComboBox(ComboBox<SoundManager.Sound> soundComboBox,
                                   UserAttentionType userAttentionType) {
        soundComboBox.getItems().add(null); // Add "no sound" entry, shown via the toString of null
        soundComboBox.getItems().addAll(SoundManager.Sound.values());
        // The converter only turns a Sound into its label; turning text back into a Sound throws
        // UnsupportedOperationException.
        soundComboBox.setConverter(new StringConverter<SoundManager.Sound>() {
            @Override
            public String toString(SoundManager.Sound sound) {
                if (sound == null) {
                    return "None"; // Label for the no sound selection
                }
                return sound.getDisplayName();
            }

            @Override
            public SoundManager.Sound fromString(String s) {
                throw new UnsupportedOperationException();
            }
        });

        // When the manager has no sound for this type and returns null, the value matches the
        // leading null item, so "None" is shown.
        SoundManager.Sound sound = soundManager.getSound(userAttentionType);
        soundComboBox.setValue(sound);
    }

    @FXML
    public void onTestOperator(ActionEvent event) {
        test(operatorComboBox);
    }

    @FXML
    public void onTestClaimed(ActionEvent event) {
        test(claimedComboBox);
    }

    @FXML
    public void onTestClaimedAll(ActionEvent event) {
        test(claimedAllComboBox);
    }

    @FXML
    public void onTestUnclaimed(ActionEvent event) {
        test(unclaimedComboBox);
    }

    @FXML
    public void onTestManager(ActionEvent event) {
        test(managerComboBox);
    }

    /**
     * When "None" is selected the value is null and nothing is posted; otherwise only the audio
     * path goes onto the EventBus, and playback is left to its subscribers.
     */
    private void test(ComboBox<SoundManager.Sound> comboBox) {
        SoundManager.Sound value = comboBox.getValue();
        if (value != null) {
            eventBus.post(new PlaySoundPathEvent(value.getAudioPath()));
        }
    }

    @Override
    public String getName() {
        return "Sounds";
    }

    @Override
    public Node getNode() {
        return this;
    }

    /**
     * Null values from "None" selections are passed to setSound unchanged, one call per attention
     * type, in the same pairing used in the constructor.
     */
    @Override
    public void applySettings() {
        soundManager.setSound(operatorComboBox.getValue(), UserAttentionType.OPERATOR);

        soundManager.setSound(claimedComboBox.getValue(), UserAttentionType.OPERATOR_WORKING_CLAIMED);
        soundManager.setSound(claimedAllComboBox.getValue(), UserAttentionType.OPERATOR_WORKING_CLAIMED_ALL);
        soundManager.setSound(unclaimedComboBox.getValue(), UserAttentionType.OPERATOR_WORKING_UNCLAIMED);
        soundManager.setSound(managerComboBox.getValue(), UserAttentionType.AUTHORISER);
    }
}
