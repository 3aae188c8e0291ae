/*
 * Builds a new, empty WidgetContextImpl on every call.
 */
package au.com.bravitro.trademax.client.widget;

public class WidgetContextFactoryImpl implements WidgetContextFactory
{
	@Override
	public WidgetContext getWidgetContext()
	{
		return new WidgetContextImpl();
	}
}
