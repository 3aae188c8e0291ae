package au.com.bravitro.trademax.client.widget.orderpad.operator.working.deleteline;
