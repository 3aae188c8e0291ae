/*
 * Joins a deal's buy and sell cross references into one observable string that recomputes whenever
 * either reference changes.
 */
package au.com.bravitro.trademax.client.widget.deals;

import au.com.bravitro.trademax.client.marketdata.data.Deal;

import com.google.common.base.Strings;

import javafx.beans.Observable;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableValue;

public class DealCrossRefBinding extends StringBinding
{
	private final ObservableValue<String> buyXRef;
	private final ObservableValue<String> sellXRef;
	
	public DealCrossRefBinding(final Deal dealData)
	{
		this.buyXRef = dealData.buyCrossReferenceProperty();
		this.sellXRef = dealData.sellCrossReferenceProperty();
		this.bind(this.buyXRef, this.sellXRef);
	}
	
	@Override
    protected String computeValue()
    {
		final StringBuilder builder = new StringBuilder();
		final String buyCrossRefString = this.buyXRef.getValue();
		final String sellCrossRefString = this.sellXRef.getValue();
		if(!Strings.isNullOrEmpty(buyCrossRefString))
		{
			builder.append(buyCrossRefString);
		}
		// The separator appears only when both are non-empty: buy "A1" and sell "B2" give "A1:B2",
		// only sell "B2" gives "B2", and both null or empty give "".
		if(!Strings.isNullOrEmpty(buyCrossRefString) && !Strings.isNullOrEmpty(sellCrossRefString))
		{
			builder.append(":");
		}
		if(!Strings.isNullOrEmpty(sellCrossRefString))
		{
			builder.append(sellCrossRefString);
		}
	    return builder.toString();
    }

}
