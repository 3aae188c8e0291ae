package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.support.cell.SideCellFactory;

/**
 * Renders the value of the cell using a colored label.
 * Values equal to {@link SideTypeProxy#BUY} are displayed in the buy style
 * and {@link SideTypeProxy#SELL} are displayed in the sell style.
 * Any other values are displayed in the default style.
 *
 * @param <S> the type of the TableView generic type
 */
public class SideTypeCellFactory<S> extends SideCellFactory<S, SideTypeProxy> {

    @Override
    protected boolean isBuy(SideTypeProxy sideTypeProxy) {
        // Null and every value other than BUY return false, so they get no buy styling.
        if (sideTypeProxy == SideTypeProxy.BUY) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected boolean isSell(SideTypeProxy sideTypeProxy) {
        // Null and every value other than SELL return false, so they get no sell styling.
        if (sideTypeProxy == SideTypeProxy.SELL) {
            return true;
        }
        else {
            return false;
        }
    }

}
