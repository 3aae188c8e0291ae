/*
 * Hands out widget contexts; Guice binds it to WidgetContextFactoryImpl by default.
 */
package au.com.bravitro.trademax.client.widget;

import com.google.inject.ImplementedBy;

@ImplementedBy(WidgetContextFactoryImpl.class)
public interface WidgetContextFactory
{
	WidgetContext getWidgetContext();
}
