/*
 * Holds the quote request's values as JavaFX properties that the component binds to its controls
 * and checks through bean-validation annotations.
 */
package au.com.bravitro.trademax.client.widget.quote;

import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.marketdata.data.Side;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

public class QuoteRequestForm {
	
	
	@NotNull(message="Select a valid instrument")
    private ObjectProperty<InstrumentSearchResultProxy> instrument = new SimpleObjectProperty<>(this, "instrument");
    
	@NotNull
	@Min(0)
    private ObjectProperty<Long> quantity = new SimpleObjectProperty<>(this, "quantity", 10L);

    /**
     * Has no constraint because null is a valid choice, shown as Both.
     */
    private ObjectProperty<Side> side = new SimpleObjectProperty<>(this, "side");

	public ObjectProperty<InstrumentSearchResultProxy> instrumentProperty() {
		return instrument;
	}

	public ObjectProperty<Long> quantityProperty() {
		return quantity;
	}
	
	public ObjectProperty<Side> sideProperty() {
		return side;
	}
	
}
