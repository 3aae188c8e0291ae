/*
 * Inverts an on-market flag, except that a null flag yields false rather than true.
 */
package au.com.bravitro.trademax.client.widget.orders;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;

public class NotInMarketBinding extends BooleanBinding{
    
    private final ObservableValue<Boolean> inMarket;

    public NotInMarketBinding(ObservableValue<Boolean> inMarket) {
        bind(inMarket);
        this.inMarket = inMarket;
    }

    @Override
    public void dispose() {
        unbind(inMarket);
    }    
    
    @Override
    protected boolean computeValue() {
        // The null check must come first: comparing a null Boolean with false unboxes it and
        // throws.
        if(inMarket.getValue() != null && inMarket.getValue() == false){
            return true;
        }else{
            return false;
        }
    }
}
