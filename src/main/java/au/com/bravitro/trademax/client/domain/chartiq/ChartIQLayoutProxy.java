/*
 * Plain getters for a chart layout's id, name and layout string.
 */
package au.com.bravitro.trademax.client.domain.chartiq;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface ChartIQLayoutProxy extends BaseEntityProxy {
    Integer getId();
    String getName();
    String getLayout();
}
