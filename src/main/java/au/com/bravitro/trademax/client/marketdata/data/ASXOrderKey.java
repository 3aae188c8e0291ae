/*
 * Identifies an ASX order by series, order number and side, all fixed at construction, so it can
 * serve as a hash key and a sort key. Equality and the hash use all three fields, and hashCode
 * fails if any of them is null. Ordering goes by order number, then side, then series, so keys
 * that share an order number but differ in side sort next to each other.
 */
package au.com.bravitro.trademax.client.marketdata.data;

public class ASXOrderKey implements Comparable<ASXOrderKey>{
	private final Series series;
	private final String orderNumber;
	private final Side side;
	
	public ASXOrderKey( Series series, String orderNumber,Side side){
		this.series = series;
		this.orderNumber = orderNumber;
		this.side = side;
	}
	
	public Series getSeries() {
		return series;
	}
	
	public String getOrderNumber() {
		return orderNumber;
	}
	
	public Side getSide() {
		return side;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		ASXOrderKey that = (ASXOrderKey) o;
		
		if (!orderNumber.equals(that.orderNumber))
			return false;
		if (!series.equals(that.series))
			return false;
		if (side != that.side)
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		int result = series.hashCode();
		result = 31 * result + orderNumber.hashCode();
		result = 31 * result + side.hashCode();
		return result;
	}
	
	@Override
	public int compareTo(ASXOrderKey that) {
		if (that == this) return 0;
		int comp = this.orderNumber.compareTo(that.orderNumber);
		if (comp != 0) return comp;
		comp = this.side.compareTo(that.side);
		if (comp != 0) return comp;
		return this.series.compareTo(that.series);
	}
}
