/*
 * A shareholder of a company, with the date of the holding, its percentage and the share figures
 * as observable properties.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import java.util.Date;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface ShareHolderProxy extends BaseEntityProxy {
    ObjectProperty<Date> heldDateProperty();
    ObjectProperty<BigDecimal> holdingPercentageProperty();
    /**
     * holdingSize and numberShares are strings while shareNumber is a long, so they cannot be used
     * as matching numeric fields.
     */
    StringProperty holdingSizeProperty();
    StringProperty nameProperty();
    StringProperty numberSharesProperty();
    LongProperty shareNumberProperty();
}
