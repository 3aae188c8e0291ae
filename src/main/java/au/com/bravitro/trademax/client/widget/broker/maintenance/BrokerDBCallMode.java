package au.com.bravitro.trademax.client.widget.broker.maintenance;

/**
 * 
 * this enum is to differentiate the mode of broker db calls.
 *
 */
public enum BrokerDBCallMode {
	NEW(2),
	UPDATE(3), 
	SELECT(1);
	
	/**
	 * The mode numbers are not in declaration order, so use getModeValue, never ordinal().
	 */
	private final int modeValue;

	BrokerDBCallMode(final int mode){
		this.modeValue=mode;
	}
	
	public int getModeValue(){
		return modeValue;
	}

}
