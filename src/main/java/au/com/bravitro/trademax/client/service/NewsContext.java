package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.ris.AnnouncementProxy;

import java.util.Date;
import java.util.List;

/**
 * 
 * <code>{@link NewsContext}</code>
 * 
 * Provides access to news, such as company announcements.
 *
 */
@ServiceMapping("NewsFacade")
public interface NewsContext extends RequestContext {

    // Company News.

    /**
     * <code>getCompanyAnnouncements</code> returns the announcements for the specified company between the given dates.
     *
     * @param companyId     The company IDs to check.
     * @param startDate The start date of the search.
     * @param endDate   The end date of the search.
     * @return Company announcements.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<List<AnnouncementProxy>> getCompanyAnnouncements(final String companyId, final Date startDate, final Date endDate);

    /**
     * Returns a prefix String only, with no arguments.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<String> getMorningStarDocumentUrlPrefix();

    /**
     * newsItemId is a primitive int and cannot be null. The body comes back as one String.
     */
    @SuppressWarnings("AbstractClassNeverImplemented")
    Request<String> getNewsItemBody(int newsItemId);
}
