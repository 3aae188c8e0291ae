package au.com.bravitro.trademax.client.widget.broker.maintenance;

/**
 *
 * This interface is to apply permissions to the different maintenance view screens.
 * 
 */

public interface IBrokerUpdate {
	/**
	 * Each maintenance screen enables or disables its own controls here.
	 */
	void applyPermissions();
}
