/*
 * Variant of the compliance contract in which taken-by is only shown as a display name rather than
 * chosen as a user.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared;

import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import java.util.List;

import javafx.scene.control.TextField;

public interface OperatorComplianceView {

    void setPlacerSearches(List<SuggestBoxSearchCategory<String>> suggestBoxSeachCategories);

    void setTakenByDisplayName(String displayName);

    TextField getPlacer();

    DateTextField getPlacedDateTime();

}
