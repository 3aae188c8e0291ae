/*
 * Declares the order-pad calls under the OrderPadFacade mapping. They cover account details,
 * cross-reference and account defaults, regulatory and allocation defaults, brokerage and
 * admin-fee scales, brokerage estimates, taken-by user lookups and organisation-level defaults
 * such as order style, order validity and the copy-placer flag. Each method returns a Request
 * typed to the proxy in its signature. The interface only declares signatures, holds no shared
 * state and sets no order between its calls.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstoFastCodeProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderAllocationsDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadAccountDetailsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadAdminFeeScaleProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageCalculationProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageScaleProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadDefaultsRequestParamProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.RegulatoryDataProxy;
import au.com.bravitro.trademax.client.domain.types.OrderStyleTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderValidityProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;

import java.math.BigDecimal;
import java.util.List;

@ServiceMapping("OrderPadFacade")
public interface OrderPadContext extends RequestContext {
    /**
     * Keyed by AccountIdProxy, like the other account-scoped calls here; the organisation-level
     * defaults below take an OrganisationIdProxy instead.
     */
    Request<OrderPadAccountDetailsProxy> getAccountDetails(AccountIdProxy accountId);

    /**
     * Exchange and instrument are passed as plain String codes beside the account, not as typed
     * proxies.
     */
    Request<RegulatoryDataProxy> getDefaultRegulatoryData(AccountIdProxy accountId,
            String exchangeCode,
            String instrumentCode);

    Request<String> getDefaultCrossReference(AccountIdProxy accountId);
    
    Request<AccountProxy> getDefaultAccount();

    /**
     * This four-argument form passes the market, account, order legs and side separately.
     */
    Request<OrderPadDefaultsProxy> getDefaults(ExchangeMarket exchangeMarket, AccountIdProxy accountId, List<OrderLegProxy> orderLegs, SideTypeProxy orderSide);

    /**
     * This overload takes all of its input in one OrderPadDefaultsRequestParamProxy and yields the
     * same OrderPadDefaultsProxy type as the four-argument form.
     */
    Request<OrderPadDefaultsProxy> getDefaults(OrderPadDefaultsRequestParamProxy openingOrderDetailsRequest);

    Request<OrderAllocationsDefaultsProxy> getAllocationDefaults(AccountIdProxy accountId,
            String instrumentCode,
            Exchange exchange,
            SideTypeProxy side);

    Request<List<OrderPadBrokerageScaleProxy>> getBrokerageCodes(OrganisationIdProxy defaultOrganisationId);

    Request<List<OrderPadAdminFeeScaleProxy>> getAdminFeeCodes(OrganisationIdProxy defaultOrganisationId);

    /**
     * delta and refPrice are BigDecimal, so decimal values pass without binary floating-point
     * rounding; the leg's brokerage settings travel as one OrderLegBrokerageBeanProxy.
     */
    Request<OrderPadBrokerageCalculationProxy> getBrokerageEstimate(AccountIdProxy accountId,
            SideTypeProxy orderSide,
            String instrumentCode,
            BigDecimal delta,
            BigDecimal refPrice,
            OrderLegBrokerageBeanProxy orderLegBrokerage);

    /**
     * The id is a boxed Integer, so the signature admits null; the plural variant below searches
     * by a String name instead.
     */
    Request<UserProxy> findTakenByUser(Integer takenByUserId);

    /**
     * limit is a primitive int, so every call must supply a value.
     */
    Request<List<UserProxy>> findTakenByUsers(String name, int limit);

    Request<List<String>> getPlacersForAccount(AccountIdProxy account);

    Request<OrderStyleTypeProxy> getTMCDefaultOrderStyle(OrganisationIdProxy defaultOrganisationId);

    Request<Boolean> getCopyOrderPlacer(OrganisationIdProxy defaultOrganisationId);

    Request<List<InstoFastCodeProxy>> getInstoFastCodes();

    Request<OrderValidityProxy> getDefaultOrderValidityType(OrganisationIdProxy viewerOrganisationId);
}
