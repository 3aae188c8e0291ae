/*
 * Declares requests, mapped to the AdviceFacade service, that fetch an organisation's advice
 * reference lists and record advice given against an account. The four list lookups and the
 * default-flag lookup take only an OrganisationIdProxy, while recording needs account-level data.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.NatureOfContactProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;

import java.util.Date;
import java.util.List;

/**
 * RequestContext for advice proxy operations.
 */
@ServiceMapping(value="AdviceFacade")
public interface AdviceContext extends RequestContext
{
    Request<List<PersonalAdviceCategoryProxy>> getPersonalAdviceCategories(OrganisationIdProxy organisationId);
    Request<List<GeneralAdviceCategoryProxy>> getGeneralAdviceCategories(OrganisationIdProxy organisationId);
    Request<List<DisclosureCategoryProxy>> getDisclosureCategories(OrganisationIdProxy organisationId);
    Request<List<NatureOfContactProxy>> getActiveNaturesOfContact(OrganisationIdProxy organisationId);
    /**
     * natureOfContactId is passed as a bare Integer rather than as one of the NatureOfContactProxy
     * objects the lookup above returns, and the Void result carries nothing back.
     */
    Request<Void> recordAdvice(
        AccountIdProxy accountId, String note, Integer natureOfContactId, Date contactDate, AdviceBeanProxy advice);
    /**
     * Answers with a single Boolean for the organisation, unlike the list lookups above.
     */
    Request<Boolean> getDefaultNoAdviceGiven(OrganisationIdProxy organisationId);
}
