/*
 * Declares reading and updating of user settings under the UserSettingsFacade mapping, each
 * selected by a UserSettingsTypeProxy.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.UserSettingsProxy;
import au.com.bravitro.trademax.client.domain.types.UserSettingsTypeProxy;

@ServiceMapping("UserSettingsFacade")
public interface UserSettingsContext extends RequestContext {

    Request<UserSettingsProxy> getUserSettings(UserSettingsTypeProxy userSettingsType);

    /**
     * The update passes an int offset with the setting as a String and returns Void.
     */
    Request<Void> updateUserSettings(UserSettingsTypeProxy userSettingsType,
            int offset,
            String setting);

}
