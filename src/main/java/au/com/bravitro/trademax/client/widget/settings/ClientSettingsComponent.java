/*
 * Contract for one settings tab: its title, content node and save step.
 */
package au.com.bravitro.trademax.client.widget.settings;

import javafx.scene.Node;

public interface ClientSettingsComponent {

    String getName();

    Node getNode();

    void applySettings();
}
