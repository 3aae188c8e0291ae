/*
 * Exposes a menu entry as two string properties: its name and its URL.
 */
package au.com.bravitro.trademax.client.domain;

import javafx.beans.property.StringProperty;

public interface CompanyMenuItemProxy extends BaseEntityProxy {
    StringProperty menuNameProperty();
    StringProperty menuUrlProperty();
}
