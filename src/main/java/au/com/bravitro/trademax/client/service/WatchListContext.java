/*
 * Declares watch-list management under the WatchListService mapping. Lists are addressed by boxed
 * Integer ids and their entries are InstrumentCodeProxy values, and a parameterless call returns
 * SecurityCodeGroupProxy groups.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.domain.SecurityCodeGroupProxy;
import au.com.bravitro.trademax.client.domain.WatchListProxy;

import java.util.List;

@ServiceMapping("WatchListService")
public interface WatchListContext extends RequestContext {
    Request<List<WatchListProxy>> findWatchLists();

    /**
     * Takes a List of InstrumentCodeProxy and returns a List of the same type.
     */
    Request<List<InstrumentCodeProxy>> addInstrumentCodesToWatchList(Integer watchListId, List<InstrumentCodeProxy> instrumentCodes);
    
    /**
     * Takes one InstrumentCodeProxy, not a list, unlike addInstrumentCodesToWatchList above.
     */
    Request<Void> removeInstrumentCodesFromWatchList(Integer watchListId, InstrumentCodeProxy instrumentCode);
    
    Request<WatchListProxy> createWatchList(String watchListName, List<InstrumentCodeProxy> instrumentCodes);
    
    /**
     * Remove, rename and clear each take the boxed list id and return Void.
     */
    Request<Void> removeWatchList(Integer watchListId);
    
    Request<Void> renameWatchList(Integer watchListId, String newName);
    
    Request<Void> clearWatchList(Integer watchListId);

    Request<List<SecurityCodeGroupProxy>> getSecurityCodeGroups();
}
