package au.com.bravitro.trademax.client.domain.ris;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface DividendInfoProxy extends BaseEntityProxy {

}
