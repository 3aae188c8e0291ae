package au.com.bravitro.trademax.client.widget.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import au.com.bravitro.trademax.client.SignedInClient;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.desktop.Desktop;
import au.com.bravitro.trademax.client.desktop.DesktopWidgetNode;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.TradingResultProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetContextImpl;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.WidgetTypeMapper;

import com.google.inject.Injector;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Orders widget as a desktop shows it, signed in to the stand-in server: the selected order
 * through its updates, and new orders once its desktop was left and shown again.
 */
class OrdersWidgetTest {

    private static SignedInClient client;
    private static Injector injector;

    @BeforeAll
    static void signIn() throws Exception {
        client = SignedInClient.signIn();
        injector = client.injector;
        SignedInClient.onFx(() -> {
            injector.getInstance(MarketData.class).init();
            injector.getInstance(OrdersData.class).init();
            return null;
        });
    }

    @AfterAll
    static void stop() {
        client.stop();
    }

    /** An Orders widget in a desktop's widget node, shown in a window. */
    private static DesktopWidgetNode showOrders() throws Exception {
        return SignedInClient.onFx(() -> {
            final WidgetContextImpl context = new WidgetContextImpl();
            context.setInstrumentCode(new InstrumentCode(InstrumentId.forId(101), ExchangeMarket.ASX, "AUD"));
            final DesktopWidgetNode node = new DesktopWidgetNode(context);
            node.setDesktop(injector.getInstance(Desktop.class));
            node.setWidget(injector.getInstance(WidgetTypeMapper.class).getWidget(WidgetType.WIDGET_ORDERS), true);
            final Stage stage = new Stage();
            stage.setScene(new Scene(new BorderPane(node.getNode()), 1200, 800));
            stage.show();
            return node;
        });
    }

    @SuppressWarnings("unchecked")
    private static TableView<Object> table(final Widget widget) {
        return (TableView<Object>) widget.getNode().lookup(".table-view");
    }

    private static <T> T await(final Callable<T> read, final java.util.function.Predicate<T> passes) throws Exception {
        T value = null;
        for (int i = 0; i < 50; i++) {
            value = SignedInClient.onFx(read);
            if (passes.test(value))
                return value;
            Thread.sleep(100);
        }
        return value;
    }

    /** Ticked up as the Tick up pad sends it, the selected order is updated and keeps its row selected. */
    @Test
    void theSelectedOrderStaysSelectedThroughItsUpdate() throws Exception {
        final Widget orders = showOrders().getWidget();
        final ClientHandler clientHandler = injector.getInstance(ClientHandler.class);
        for (int i = 0; i < 3; i++)
            SignedInClient.buyBhp(clientHandler, "40.0" + i, 100 + i);
        await(() -> table(orders).getItems().size(), n -> n > 3);
        final Order selected = SignedInClient.onFx(() -> {
            table(orders).getSelectionModel().select(2);
            return (Order) table(orders).getSelectionModel().getSelectedItem();
        });
        final BigDecimal price = selected.priceProperty().get();
        SignedInClient.onFx(() -> {
            injector.getInstance(AdviserTradingContext.class).tickOrderUp(selected.getVersionedEntityId(), null, null, null, null, null, null, null)
                    .fire(AbstractReceiver.<TradingResultProxy>create(null, null));
            return null;
        });
        await(() -> selected.priceProperty().get(), ticked -> ticked.compareTo(price) > 0);
        assertSame(selected, SignedInClient.onFx(() -> table(orders).getSelectionModel().getSelectedItem()));
    }

    /** Its desktop left and shown again, the widget lays out the rows of orders placed after. */
    @Test
    void anOrderPlacedAfterADesktopSwitchIsListed() throws Exception {
        final DesktopWidgetNode node = showOrders();
        final Widget orders = node.getWidget();
        final int before = await(() -> table(orders).getItems().size(), n -> n > 0);
        SignedInClient.onFx(() -> {
            node.viewWillHide();
            node.viewDidHide();
            node.viewWillShow();
            node.viewDidShow();
            return null;
        });
        Thread.sleep(500);
        SignedInClient.buyBhp(injector.getInstance(ClientHandler.class), "39.00", 300);
        final int items = await(() -> table(orders).getItems().size(), n -> n > before);
        assertEquals(items, (int) await(() -> ((VirtualFlow<?>) table(orders).lookup(".virtual-flow")).getCellCount(), n -> n == items));
    }
}
