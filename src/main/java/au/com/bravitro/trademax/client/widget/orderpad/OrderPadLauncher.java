/*
 * Holds the controls that open order entry dialogs: buy and sell buttons, shown only when the
 * current security subject may enter orders, and a menu button that stays hidden until setMenu
 * supplies items. init must run before anything else, since it adds both parts to this box.
 * clearMenu and setMenu swap the menu's contents as the available dialogs change.
 */
package au.com.bravitro.trademax.client.widget.orderpad;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.actions.ActionFactory;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;

import com.google.inject.Inject;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;

import javax.annotation.Nonnull;

import org.apache.shiro.SecurityUtils;

/**
 * Encapsulates everything needed to start one of the order entry dialogs.
 */
public class OrderPadLauncher extends HBox {

    private final ActionFactory actionFactory;

    private final MenuButton menuButton = new MenuButton();

    @Inject
    public OrderPadLauncher(ActionFactory actionFactory) {
        this.actionFactory = actionFactory;
    }

    public void init(final TradeMaxWindow tradeMaxWindow) {
        getStyleClass().add("order-pad-launcher");

        // Without this permission the box holds only the menu button.
        if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)) {

            // Create button group for BUY & SELL buttons.
            final HBox buyAndSellButtons = new HBox();
            buyAndSellButtons.getStyleClass().add("buttons");

            final Button buy = new Button("BUY");
            buy.getStyleClass().add("buy");
            buy.setPrefWidth(48);
            // Both buttons use the same action factory call, differing only in side.
            buy.setOnAction(actionFactory.accountsOrderPadAction(tradeMaxWindow, SideTypeProxy.BUY));

            final Button sell = new Button("SELL");
            sell.getStyleClass().add("sell");
            sell.setPrefWidth(48);
            sell.setOnAction(actionFactory.accountsOrderPadAction(tradeMaxWindow, SideTypeProxy.SELL));

            buyAndSellButtons.getChildren().addAll(buy, sell);
            getChildren().add(buyAndSellButtons);
        }

        // Create popup menu button to hold everything else.
        menuButton.setVisible(false);
        // Unmanaged as well as invisible, so the hidden button takes no layout space until setMenu
        // shows it.
        menuButton.setManaged(false);

        menuButton.setText("Order Entry");
        getChildren().add(menuButton);

    }

    /**
     * Removes each item's accelerator from the scene before dropping the items; getScene is called
     * only when an item has an accelerator, so this needs the box to be in a scene in that case.
     */
    public void clearMenu() {
        for (MenuItem menuItem : menuButton.getItems()) {
            KeyCombination accelerator = menuItem.getAccelerator();
            if (accelerator != null) {
                getScene().getAccelerators().remove(accelerator);
            }
        }
        menuButton.getItems().clear();
        menuButton.setVisible(false);
        menuButton.setManaged(false);
    }

    public void setMenu(@Nonnull List<MenuItem> menuItems) {
        // Items are appended, so callers replacing the menu should call clearMenu first; an empty
        // list leaves visibility unchanged.
        menuButton.getItems().addAll(menuItems);

        if (!menuItems.isEmpty()) {
            menuButton.setVisible(true);
            menuButton.setManaged(true);
        }
    }

}
