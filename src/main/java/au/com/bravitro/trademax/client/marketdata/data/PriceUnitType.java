/*
 * Client-side price unit enumeration whose constants match the pushed protocol's price units one
 * to one, with fromPush turning a pushed protocol value into the same-named constant.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.MDPInstrumentCodeValue;

public enum PriceUnitType {
	PRICE,
	YIELD,
	POINTS,
	YIELD_DIFFERENCE,
	IMM_INDEX,
	BASIS_POINTS,
	INVERTED_YIELD,
	PERCENTAGE_OF_NOMINAL,
	DIRTY_PRICE;

	public static PriceUnitType fromPush(MDPInstrumentCodeValue.MDPPriceUnit priceUnit) {
		if (priceUnit == null) {
			return null;
		}

		switch (priceUnit) {
			case PRICE:                  return PRICE;
			case YIELD:                  return YIELD;
			case POINTS:                 return POINTS;
			case YIELD_DIFFERENCE:       return YIELD_DIFFERENCE;
			case IMM_INDEX:              return IMM_INDEX;
			case BASIS_POINTS:           return BASIS_POINTS;
			case INVERTED_YIELD:         return INVERTED_YIELD;
			case PERCENTAGE_OF_NOMINAL:  return PERCENTAGE_OF_NOMINAL;
			case DIRTY_PRICE:            return DIRTY_PRICE;
		}

		// Reached only when the pushed value matches none of the cases above, so callers get null,
		// the same result as for a null input.
		return null;
	}
}
