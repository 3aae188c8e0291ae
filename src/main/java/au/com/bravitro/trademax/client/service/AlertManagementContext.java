/*
 * Declares requests, mapped to AlertManagementFacade, that list alerts and add, update, remove,
 * activate or deactivate one.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;

import java.util.List;

/**
 * RequestContext for alert management proxy operations.
 */
@ServiceMapping(value="AlertManagementFacade")
public interface AlertManagementContext extends RequestContext {
    Request<List<AlertProxy>> getAlerts();
    /**
     * Add and update pass the whole AlertProxy, while remove, activate and deactivate pass only
     * its Integer id; none returns a value.
     */
    Request<Void> addAlert(AlertProxy alert);
    Request<Void> updateAlert(AlertProxy alert);
    Request<Void> removeAlert(Integer id);
    Request<Void> activateAlert(Integer id);
    Request<Void> deactivateAlert(Integer id);
}
