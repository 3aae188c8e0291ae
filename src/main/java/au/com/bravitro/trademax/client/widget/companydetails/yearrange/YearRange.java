package au.com.bravitro.trademax.client.widget.companydetails.yearrange;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * Plain value object which holds year range values. It is used as a backing bean for {@link YearRangeWidget}. It also
 * provides the year range validation logic.
 * 
 */
public class YearRange {

	/**
	 * Each year must be set, at least 2000 and not after the current year. The same rules apply to
	 * "to".
	 */
	@NotNull
	@Min(2000)
	@YearNotInFuture
	private final SimpleObjectProperty<Integer> from = new SimpleObjectProperty<Integer>(this, "from");

	public ObjectProperty<Integer> fromProperty() {
		return from;
	}

	public void setFrom(final int value) {
		from.set(value);
	}

	public int getFrom() {
		return from.get();
	}

	@NotNull
	@Min(2000)
	@YearNotInFuture
	private final SimpleObjectProperty<Integer> to = new SimpleObjectProperty<Integer>(this, "to");

	public ObjectProperty<Integer> toProperty() {
		return to;
	}

	public void setTo(final int value) {
		to.set(value);
	}

	public int getTo() {
		return to.get();
	}

	@AssertTrue(message = "'From' year must be before 'to' year")
	public boolean isFromBeforeTo() {
		if (from.get() == null || to.get() == null) {
			return true;
		}
		return (from.get() <= to.get());
	}

}
