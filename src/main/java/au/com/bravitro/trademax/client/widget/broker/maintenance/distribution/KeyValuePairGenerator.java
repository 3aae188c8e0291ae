/*
 * Turns lists of broker proxy objects into lists of KeyValuePair for use as choice data. Each
 * method reads one property of every element as the key and another as the display value, and
 * keeps the input order. The methods share no state. Each one sizes a new list to the input
 * length, so an empty input gives an empty list, and a null list fails on size() with a
 * NullPointerException before the loop starts.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.distribution;

import au.com.bravitro.trademax.client.domain.broker.BrokerBranchProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCommunicationProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerDistributionServerProxy;
import au.com.bravitro.trademax.client.domain.broker.CommunicationDestRefProxy;

import com.google.common.collect.Lists;

import java.util.List;

public class KeyValuePairGenerator {
	/**
	 * Key is the distribution server's value property and the value is its description.
	 */
	public static List<KeyValuePair> toKeyValuePairForDistServer(
			List<BrokerDistributionServerProxy> response) {
		List<KeyValuePair> keyValuePairs = Lists.newArrayListWithExpectedSize(response
				.size());
		for (BrokerDistributionServerProxy distServerProxy : response) {
			keyValuePairs.add(new KeyValuePair(distServerProxy.valueProperty()
					.get(), distServerProxy.descriptionProperty().get()));
		}
		return keyValuePairs;
	}

	/**
	 * Key is the branch code and the value is the branch name.
	 */
	public static List<KeyValuePair> toKeyValuePairForBranch(
			List<BrokerBranchProxy> response) {
		List<KeyValuePair> keyValuePairs = Lists.newArrayListWithExpectedSize(response
				.size());
		for (BrokerBranchProxy branchProxy : response) {
			keyValuePairs.add(new KeyValuePair(branchProxy.branchProperty()
					.get(), branchProxy.nameProperty().get()));
		}
		return keyValuePairs;
	}

	/**
	 * Key is the code value of each address-type code row and the value is its description.
	 */
	public static List<KeyValuePair> toKeyValuePairForAddress(
			List<BrokerCodeProxy> addressTypes) {
		List<KeyValuePair> keyValuePairs = Lists.newArrayListWithExpectedSize(addressTypes
				.size());
		for (BrokerCodeProxy addressType : addressTypes) {
			keyValuePairs.add(new KeyValuePair(addressType.codeValueProperty()
					.get(), addressType.descriptionProperty().get()));
		}
		return keyValuePairs;
	}

	/**
	 * Key is the communication destination reference and the value is the relationship
	 * description.
	 */
	public static List<KeyValuePair> toKeyValuePairForDestinationRef(
			List<CommunicationDestRefProxy> destRefProxies) {
		List<KeyValuePair> keyValuePairs = Lists.newArrayListWithExpectedSize(destRefProxies
				.size());
		for (CommunicationDestRefProxy destRefProxy : destRefProxies) {
			keyValuePairs
					.add(new KeyValuePair(destRefProxy.commDestRefProperty()
							.get(), destRefProxy.relationshipDescProperty()
							.get()));
		}
		return keyValuePairs;
	}

	/**
	 * Key is the communication type and the value is its description.
	 */
	public static List<KeyValuePair> toKeyValuePairForCommCodes(
			List<BrokerCommunicationProxy> communicationProxies) {
		List<KeyValuePair> keyValuePairs = Lists.newArrayListWithExpectedSize(communicationProxies
				.size());
		for (BrokerCommunicationProxy communicationProxy : communicationProxies) {
			keyValuePairs.add(new KeyValuePair(communicationProxy
					.typeProperty().get(), communicationProxy
					.descriptionProperty().get()));
		}
		return keyValuePairs;
	}
}
