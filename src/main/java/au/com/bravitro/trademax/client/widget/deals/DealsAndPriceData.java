/*
 * Pairs an instrument's price data with its deals as one subscription result.
 */
package au.com.bravitro.trademax.client.widget.deals;

import au.com.bravitro.trademax.client.marketdata.Deals;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.support.Disposable;

public class DealsAndPriceData implements Disposable
{
	private final InstrumentPriceData priceData;
	private final Deals deals;

	public DealsAndPriceData(InstrumentPriceData priceData, Deals deals)
	{
		this.priceData = priceData;
		this.deals = deals;
	}

	public InstrumentPriceData getPriceData()
	{
		return priceData;
	}

	public Deals getDeals()
	{
		return deals;
	}

	/**
	 * Intentionally empty, so disposing the pair leaves both held objects untouched.
	 */
	@Override
	public void dispose()
	{
		//The held price data and deals are not disposed here
	}
}
