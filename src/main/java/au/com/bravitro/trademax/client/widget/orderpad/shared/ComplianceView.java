/*
 * Contract for a view that records who took an order and who placed it, and when. The presenter
 * supplies suggest-box search categories for both fields and reads or sets the taken-by user.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared;

import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;

import java.util.List;

import javafx.scene.control.TextField;

public interface ComplianceView {

    void setTakenBySearches(List<SuggestBoxSearchCategory<UserProxy>> suggestBoxSeachCategories);

    void setPlacerSearches(List<SuggestBoxSearchCategory<String>> suggestBoxSeachCategories);

    UserProxy getTakenBy();

    void setTakenBy(UserProxy takenBy);

    TextField getPlacer();

    DateTextField getPlacedDateTime();

}
