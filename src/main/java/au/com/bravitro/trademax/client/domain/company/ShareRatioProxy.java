/*
 * Groups ShareRatioItemProxy rows with two period labels; the rows come as a plain, unobservable
 * List.
 */
package au.com.bravitro.trademax.client.domain.company;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;
import javafx.beans.property.StringProperty;

public interface ShareRatioProxy extends BaseEntityProxy {
    StringProperty period1Property();
    StringProperty period2Property();
    List<ShareRatioItemProxy> getShareRatioItemList();
}
