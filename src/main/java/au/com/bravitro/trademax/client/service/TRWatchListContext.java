/*
 * Declares watch-list management under the TRWatchListService mapping, addressing lists by a boxed
 * Integer id and their entries as plain Strings.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.TRWatchListProxy;

import java.util.List;

@ServiceMapping("TRWatchListService")
public interface TRWatchListContext extends RequestContext {
  Request<List<TRWatchListProxy>> findWatchLists();
  
  /**
   * Returns a List of String.
   */
  Request<List<String>> addRICsToWatchList(Integer watchListId, List<String> rics);
  
  /**
   * The entry is passed as one String rather than a list, unlike addRICsToWatchList.
   */
  Request<Void> removeRICFromWatchList(Integer watchListId, String RICs);
  
  Request<TRWatchListProxy> createWatchList(String watchListName, List<String> assetCodes);
  
  Request<Void> removeWatchList(Integer watchListId);
  
  Request<Void> renameWatchList(Integer watchListId, String newName);
  
  Request<Void> clearWatchList(Integer watchListId);
}
