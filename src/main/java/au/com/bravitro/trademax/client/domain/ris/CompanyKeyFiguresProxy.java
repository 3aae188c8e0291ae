/*
 * Declares plain getters only, so under EntityProxy each value sits in an object property, and
 * list elements arriving as descriptors become CompanyKeyFigureProxy instances.
 */
package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.util.List;

public interface CompanyKeyFiguresProxy extends BaseEntityProxy {
    List<CompanyKeyFigureProxy> getKeyFigures();
    String getPeriodHeader1();
    String getPeriodHeader2();
    List<CompanyKeyFigureProxy> getYields();
}
