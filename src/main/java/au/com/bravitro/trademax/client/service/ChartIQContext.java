/*
 * Declares the chart layout calls on the mapped remote service: list, add, update and remove. Add
 * and update take a name and a data String, while update and remove address a layout by a boxed
 * Integer id.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.chartiq.ChartIQLayoutProxy;

import java.util.List;

@ServiceMapping("ChartIQService")
public interface ChartIQContext extends RequestContext {

    Request<List<ChartIQLayoutProxy>> getLayouts();
    Request<ChartIQLayoutProxy> addLayout(final String name, final String data);
    Request<ChartIQLayoutProxy> updateLayout(final Integer layoutId, final String name, final String data);
    Request<Boolean> removeLayout(final Integer layoutId);

}
