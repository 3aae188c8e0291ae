/*
 * Declares the factory through which callers create the client's action handlers. Every method
 * except the last takes the window that the action will act on. Two methods also take the widget
 * type to show, and one also takes an order side. For each action class shown, its @Assisted
 * constructor parameters match the arguments of its method here, and its other dependencies come
 * from the injector.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.widget.WidgetType;

/**
 * Callers supply only the per-use values; services such as presenter providers and contexts never
 * appear in these signatures.
 */
public interface ActionFactory {

    HelpAction helpAction(TradeMaxWindow tradeMaxWindow);

    ShowShortcutKeysAction showShortcutKeysAction(TradeMaxWindow tradeMaxWindow);

    WindowCloseAction windowCloseAction(TradeMaxWindow tradeMaxWindow);

    WindowNewAction windowNewAction(TradeMaxWindow tradeMaxWindow);

    WindowSaveAction windowSaveAction(TradeMaxWindow tradeMaxWindow);

    WindowRestoreAction windowRestoreAction(TradeMaxWindow tradeMaxWindow);

    WindowExitAction windowExitAction(TradeMaxWindow tradeMaxWindow);

    /**
     * Returns a handler for ActionEvent, so it suits menu items and buttons.
     */
    DisplayWidgetAction displayWidgetAction(TradeMaxWindow tradeMaxWindow, WidgetType widgetType);

    /**
     * Returns a handler for InputEvent rather than ActionEvent, so it can be attached to mouse or
     * key event handlers.
     */
    DisplayWidgetOnDesktopAction displayWidgetOnDesktopAction(TradeMaxWindow tradeMaxWindow, WidgetType widgetType);

    OrderPadAction orderPadAction(TradeMaxWindow tradeMaxWindow);

    ConditionalOrderPadAction conditionalOrderPadAction(TradeMaxWindow tradeMaxWindow);

    QuickSubmitAction quickSubmitAction(TradeMaxWindow tradeMaxWindow);

    TMCOrderPadAction TMCOrderPadAction(TradeMaxWindow tradeMaxWindow);

    RecordAdviceAction recordAdviceAction(TradeMaxWindow tradeMaxWindow);

    QuoteRequestAction quoteRequestAction(TradeMaxWindow tradeMaxWindow);

    EnterTradesAction enterTradesAction(TradeMaxWindow tradeMaxWindow);

    CrossingsAction crossingsAction(TradeMaxWindow tradeMaxWindow);

    CrossWithBookAction crossWithBookAction(TradeMaxWindow tradeMaxWindow);

    /**
     * The side may be null; AccountsOrderPadAction accepts that and opens the pad with no
     * preselected side.
     */
    AccountsOrderPadAction accountsOrderPadAction(TradeMaxWindow tradeMaxWindow,
                                                  SideTypeProxy side);

    ChangePasswordAction changePasswordAction(TradeMaxWindow tradeMaxWindow);

    MFASetupAction mfaSetupAction(TradeMaxWindow tradeMaxWindow);

    AlertsAction alertsAction(TradeMaxWindow tradeMaxWindow);

    ScreenShotAction screenShotAction(TradeMaxWindow tradeMaxWindow);

    MarketDirectOrderPadAction marketDirectOrderPadAction(TradeMaxWindow tradeMaxWindow);

    OptionValuationToolAction optionValuationToolAction(TradeMaxWindow tradeMaxWindow);

    /**
     * This is the only factory method that takes no window argument.
     */
    ShowLogFilesAction showLogFilesAction();

}
