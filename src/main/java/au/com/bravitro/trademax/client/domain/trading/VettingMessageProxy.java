/*
 * Presents a vetting message read-only: its result type, the authorisation level it needs, a code
 * and a text.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.types.LevelTypeProxy;
import au.com.bravitro.trademax.client.domain.types.VettingResultTypeProxy;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringProperty;

public interface VettingMessageProxy extends BaseEntityProxy {
    /**
     * This one uses the generic ReadOnlyProperty while the others use the typed read-only classes.
     * All of them offer getValue and change listeners.
     */
    ReadOnlyProperty<VettingResultTypeProxy> typeProperty();

    ReadOnlyObjectProperty<LevelTypeProxy> authorisationLevelProperty();

    ReadOnlyStringProperty codeProperty();

    ReadOnlyStringProperty messageProperty();
}
