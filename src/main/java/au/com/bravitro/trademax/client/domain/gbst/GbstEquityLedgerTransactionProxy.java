package au.com.bravitro.trademax.client.domain.gbst;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;

public interface GbstEquityLedgerTransactionProxy extends BaseEntityProxy {

}
