/*
 * Computes, once per injector singleton, which order types the current security subject may use
 * for each order destination and exchange market. Permission checks are done on the first getData
 * call. The permitted exchange markets and the ordered destinations are derived from that result,
 * and all three are kept in an immutable Data snapshot. Every later call returns that same
 * snapshot, so permission changes after the first call are not reflected.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.orders.Order.ClientOrderType;
import au.com.bravitro.trademax.client.security.ClientOrderTypePermission;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.rules.OrderPadFieldRules;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

@Singleton
public class PermittedOrderTypesCache {
	private final AppContext appContext;
	private final OrderPadFieldRules orderPadFieldRules;
	private Data cachedData;

	@Inject
	public PermittedOrderTypesCache(AppContext appContext, OrderPadFieldRules orderPadFieldRules) {
		this.appContext = appContext;
		this.orderPadFieldRules = orderPadFieldRules;
	}

	public Data getData() {
		// Built lazily on first access, so the subject's permissions are read at that moment.
		if (cachedData == null) {
			// Need to iterate over the order destinations and exchange markets
			// and check whether the user is permitted to see them
			ListMultimap<OrderDestinationAndExchangeMarket, ClientOrderType> permittedOrderTypes = buildPermittedOrderTypes();

			cachedData = new Data(buildPermittedExchangeMarkets(permittedOrderTypes), permittedOrderTypes,
					buildPermittedOrderDestinations(permittedOrderTypes));
		}

		return cachedData;
	}

	private ListMultimap<OrderDestinationAndExchangeMarket, ClientOrderType> buildPermittedOrderTypes() {
		Subject subject = SecurityUtils.getSubject();

		// The 3 and 10 are sizing hints only: expected keys and values per key.
		ListMultimap<OrderDestinationAndExchangeMarket, ClientOrderType> permittedOrderTypes = ArrayListMultimap.create(3, 10);

		// Checks every destination, each of its tradeable markets, and each order type the field
		// rules support there. Only pairs with at least one permitted type become keys, and each
		// key's values stay in the order the rules return them.
		for (OrderDestinationTypeProxy destination : OrderDestinationTypeProxy.values()) {
			for (ExchangeMarket exchangeMarket : destination.getTradeableExchangeMarkets()) {
				for (ClientOrderType clientOrderType : orderPadFieldRules.getSupportedOrderTypes(destination, exchangeMarket)) {
					ClientOrderTypePermission permissionToCheck = new ClientOrderTypePermission(exchangeMarket, destination, clientOrderType);
					if (subject.isPermitted(permissionToCheck)) {
						OrderDestinationAndExchangeMarket destAndMarket = new OrderDestinationAndExchangeMarket(destination, exchangeMarket);
						permittedOrderTypes.put(destAndMarket, clientOrderType);
					}
				}
			}
		}
		return Multimaps.unmodifiableListMultimap(permittedOrderTypes);
	}

	private Set<ExchangeMarket> buildPermittedExchangeMarkets(ListMultimap<OrderDestinationAndExchangeMarket, ClientOrderType> permittedOrderTypes) {
		// Holds each market with at least one permitted type; the set's iteration order is
		// unspecified.
		Set<ExchangeMarket> result = new HashSet<>();
		for (OrderDestinationAndExchangeMarket key : permittedOrderTypes.keySet()) {
			result.add(key.getExchangeMarket());
		}

		return result;
	}

	private List<OrderDestinationTypeProxy> buildPermittedOrderDestinations(
			ListMultimap<OrderDestinationAndExchangeMarket, ClientOrderType> permittedOrderTypes) {
		List<OrderDestinationTypeProxy> permittedOrderDestinations = new ArrayList<>();
		// Output follows the app context's priority order, and a destination is added once it has
		// any permitted market; the break stops repeat adds. Permitted destinations missing from
		// the priority list are left out.
		for (OrderDestinationTypeProxy destination : appContext.getOrderDestinationPriorities()) {
			for (OrderDestinationAndExchangeMarket orderDestinationAndExchangeMarket : permittedOrderTypes.keySet()) {
				if (orderDestinationAndExchangeMarket.getOrderDestination() == destination) {
					permittedOrderDestinations.add(destination);
					break;
				}
			}
		}

		return Collections.unmodifiableList(permittedOrderDestinations);
	}

	/**
	 * Snapshot of permitted markets, order types per destination and market pair, and destinations
	 * in priority order. Its multimap and destination list are unmodifiable views.
	 */
	public static class Data {
		private final Set<ExchangeMarket> permittedExchangeMarkets;
		private final ListMultimap<OrderDestinationAndExchangeMarket, ClientOrderType> permittedOrderTypes;
		private final List<OrderDestinationTypeProxy> permittedOrderDestinations;

		private Data(Set<ExchangeMarket> permittedExchangeMarkets,
				ListMultimap<OrderDestinationAndExchangeMarket, ClientOrderType> permittedOrderTypes,
				List<OrderDestinationTypeProxy> permittedOrderDestinations) {
			this.permittedExchangeMarkets = permittedExchangeMarkets;
			this.permittedOrderTypes = permittedOrderTypes;
			this.permittedOrderDestinations = permittedOrderDestinations;
		}

		public Set<ExchangeMarket> getPermittedExchangeMarkets() {
			return permittedExchangeMarkets;
		}

		public ListMultimap<OrderDestinationAndExchangeMarket, ClientOrderType> getPermittedOrderTypes() {
			return permittedOrderTypes;
		}

		public List<OrderDestinationTypeProxy> getPermittedOrderDestinations() {
			return permittedOrderDestinations;
		}

		/**
		 * Keeps only the given types permitted for the pair, in argument order, and a repeated
		 * argument appears twice. An unknown pair gets an empty list from the multimap, so the
		 * result is empty. For example, if the pair permits A and B and the request is (B, C), the
		 * result is [B].
		 */
		public List<ClientOrderType> onlyPermitted(OrderDestinationTypeProxy orderDestination, ExchangeMarket exchangeMarket,
				ClientOrderType... clientOrderTypes) {

			List<ClientOrderType> permitted = new ArrayList<>(clientOrderTypes.length);
			List<ClientOrderType> permittedForDestination = permittedOrderTypes
					.get(new OrderDestinationAndExchangeMarket(orderDestination, exchangeMarket));

			for (ClientOrderType clientOrderType : clientOrderTypes) {
				if (permittedForDestination.contains(clientOrderType)) {
					permitted.add(clientOrderType);
				}
			}

			return permitted;
		}
	}
}
