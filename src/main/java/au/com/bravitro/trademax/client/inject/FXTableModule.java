/*
 * Guice module that registers one shared TableColumnOrderManager, injected under the name
 * DefaultTableColumnOrderManager; configure binds nothing, so this provider method is the module's
 * only contribution.
 */
package au.com.bravitro.trademax.client.inject;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.widget.dividends.DividendsTableConfig;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;

public class FXTableModule extends AbstractModule {
    @Override
    protected void configure() {
    }

    // FX tables

    @Provides
    @Singleton
    @Named("DefaultTableColumnOrderManager")
    TableColumnOrderManager defaultTableColumnOrderManager() {
        // The manager is built from this list, and the single add below means it is given exactly
        // one key, the dividends table's ordering key.
        List<String> tableColumnOrderKeys = new ArrayList<String>();
        tableColumnOrderKeys.add(DividendsTableConfig.DIVIDENDS_TABLE_ORDERING_KEY.getValue());
        return new TableColumnOrderManager(tableColumnOrderKeys);
    }
}
