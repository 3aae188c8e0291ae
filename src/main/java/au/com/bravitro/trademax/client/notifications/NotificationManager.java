/*
 * Decides whether order and trade notifications reach the user, and if they do, posts a
 * ShowNotificationEvent on the shared EventBus. The order and trade methods apply the same filter,
 * shouldNotify. It reads the display setting from ClientSettings and compares the supplied user id
 * with the current user from AppContext. The three-argument overloads pass a null user id.
 */
package au.com.bravitro.trademax.client.notifications;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.widget.settings.components.ClientSettingsOrders;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Objects;

/** Manages individual notification features. */
@Singleton
public class NotificationManager {


	private final EventBus eventBus;
	private final ClientSettings clientSettings;
	private final AppContext appContext;

	@Inject
	public NotificationManager(final EventBus eventBus, final ClientSettings clientSettings, final AppContext appContext) {
		this.eventBus = eventBus;
		this.clientSettings = clientSettings;
		this.appContext = appContext;
	}

	/**
	 * Returns true for ALL_ORDERS. For MY_ORDERS it returns true only when the ids are equal under
	 * Objects.equals, so a null userId matches only a null current id. Any other setting value
	 * returns false.
	 */
	private boolean shouldNotify(final Integer userId) {
		// ALL_ORDERS' value is passed to the settings lookup as its default argument.
		final ClientSettingsOrders.DisplayNotification value = ClientSettingsOrders.DisplayNotification.fromValue(
				clientSettings.get(ClientSetting.DISPLAY_ORDER_TRADE_NOTIFICATIONS,
						ClientSettingsOrders.DisplayNotification.ALL_ORDERS.getValue() ));
		boolean retVal = false;

		if( value == ClientSettingsOrders.DisplayNotification.ALL_ORDERS ) {
			retVal = true;
		} else if( value == ClientSettingsOrders.DisplayNotification.MY_ORDERS ) {
			retVal = Objects.equals(appContext.getUserId().getId(), userId );
		}

		return retVal;
	}

	public void showOrderNotification(final String heading, final String message, final String eventId, final Integer userId ) {
		if( shouldNotify(userId)) {
			eventBus.post(new ShowNotificationEvent(heading, message, eventId));
		}
	}

	public void showOrderNotification(final String heading, final String message, final String eventId ) {
		showOrderNotification(heading, message, eventId, null);
	}

	/**
	 * Filters exactly like showOrderNotification and posts the same event type.
	 */
	public void showTradeNotification(final String heading, final String message, final String eventId, final Integer userId ) {
		if( shouldNotify(userId)) {
			eventBus.post(new ShowNotificationEvent(heading, message, eventId));
		}
	}

	public void showTradeNotification(final String heading, final String message, final String eventId) {
		showTradeNotification( heading, message, eventId, null );
	}

}
