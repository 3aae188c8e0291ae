package au.com.bravitro.trademax.client.orders;

import au.com.bravitro.trademax.client.support.date.DateUtil;

import com.dionglobal.trademax.client.protocol.TCOrderFillData;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Contains package-private method to support the {@link Order} class.
 */
class OrderUtil {

	/**
	 * Sums the units of fills traded on the same day as the current time. An empty list gives
	 * zero. For example, 100 units today, 50 yesterday, and 30 today but cancelled gives 100.
	 */
	static BigDecimal computeFillsToday(List<TCOrderFillData> fills) {
		BigDecimal totalFilledToday = BigDecimal.ZERO;
		// the call is woven by TimeProviderAspect to return the server time
		Date currentDate = new Date(System.currentTimeMillis());

		for (TCOrderFillData fill : fills) {
			// Fills without a trade date are not counted.
			// If the fill is cancelled then it shouldn't be counted.
			if (!fill.hasTradeDate() || fill.hasCancelDate()) {
				continue;
			}

			// Count the units of fills traded today.
			Date tradeDate = DataTypeUtils.decodeDate(fill.getTradeDate());
			if (DateUtil.isSameDay(tradeDate, currentDate)) {
				totalFilledToday = totalFilledToday.add(DataTypeUtils.decodeBigDecimal(fill.getUnits()));
			}
		}
		return totalFilledToday;
	}
}
