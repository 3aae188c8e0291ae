package au.com.bravitro.trademax.client.widget.companydetails.yearrange;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;

import java.util.Calendar;

import javafx.beans.property.ObjectProperty;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

import javax.validation.ValidatorFactory;
import javax.validation.groups.Default;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Simple widget composed from two text fields for specifying year range. All the logic of setting UI elements to the
 * bean and validation are also provided.
 * 
 * 
 */
public class YearRangeWidget extends Region {

	@FXML
	TextField fromYearTextField;

	@FXML
	TextField toYearTextField;

	/**
	 * Backing bean for both text fields. toProperty and fromProperty hand out its own properties.
	 */
	private YearRange yearRange = new YearRange();

	private FormValidator<YearRange> formValidator;

	private static JoinPoint.StaticPart calendarLookup;

	static {
		initJoinPoints();
	}

	/**
	 * Instantiates a new year range widget.
	 */
	public YearRangeWidget() {
		// init must be called after construction. It binds the text fields and creates
		// formValidator, which validate needs.
		Parent ui = FXBinder.createAndBindUi(this);

		getChildren().add(ui);
	}

	/**
	 * Initializes the widget.
	 * 
	 * @param validatorFactory
	 *            the validator factory
	 */
	public void init(final ValidatorFactory validatorFactory) {
		StringConverter<Integer> integerStringConverter = new StringConverter<Integer>() {

			@Override
			public String toString(final Integer object) {
				return String.valueOf(object);
			}

			@Override
			public Integer fromString(final String string) {
				// Integer.valueOf throws NumberFormatException for empty or non-numeric text.
				return Integer.valueOf(string);
			}
		};

		formValidator = new FormValidator<>(validatorFactory, yearRange)
				.bindBidirectional(fromYearTextField.textProperty(), yearRange.fromProperty(), integerStringConverter)
				.bindBidirectional(toYearTextField.textProperty(), yearRange.toProperty(), integerStringConverter);

		// Each error is shown two ways: CSS styling on the field and a popup below it.
		new CompositeErrorVisualizer(new CssErrorVisualizer(), new ErrorInfoPopupVisualizer(Side.BOTTOM))
				.addMapping(yearRange.fromProperty(), fromYearTextField)
				.addMapping(yearRange.toProperty(), toYearTextField)
				.addPathMapping("fromBeforeTo", "from") // show the range error on the from year text field
				.attachTo(formValidator);

		// generate default values based on current calendar year:
		// to-year is the current year and from-year is the year before

		// Calendar.getInstance() goes through TimeProviderAspect.serverTimeOffsetCalendar
		JoinPoint point = Factory.makeJP(calendarLookup, this, null);
		Object[] state = new Object[] { this, point };
		// The current year comes from TimeProviderAspect's calendar, the same source
		// YearNotInFutureValidator uses. So the defaulted to-year passes the not-in-future check.
		int currentYear = ((Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(
				new YearRangeWidgetClosure(state).linkClosureAndJoinPoint(4096))).get(Calendar.YEAR);

		fromYearTextField.setText(Integer.toString(currentYear - 1));
		toYearTextField.setText(Integer.toString(currentYear));
	}

	/**
	 * The call the closure runs when the advice proceeds. Neither parameter is used.
	 */
	static final Calendar currentCalendar(final YearRangeWidget widget, final JoinPoint point) {
		return Calendar.getInstance();
	}

	/**
	 * Validates whether corresponding property values are valid year values. If no arguments are specified then the
	 * default group '<code>Default</code>' is used.
	 * 
	 * @param validationGroups
	 *            the validation groups to be used when validating bean
	 * @return true, if form was valid and false otherwise
	 */
	public boolean validate(Class<?>... validationGroups) {
		// An empty varargs array means no groups were passed. Default is substituted so the
		// standard constraints still run.
		if (validationGroups.length == 0) {
			validationGroups = new Class[] { Default.class };
		}
		return formValidator.validate(validationGroups);
	}

	/**
	 * <p>
	 * Gets the object property pointing directly to <code>to</code> year value property of backing bean.
	 * </p>
	 * 
	 * {@link YearRange#toProperty()}
	 * 
	 * @return the object property pointing to <code>to</code> year value property of backing bean.
	 */
	public ObjectProperty<Integer> toProperty() {
		return yearRange.toProperty();
	}

	/**
	 * <p>
	 * Gets the object property pointing directly to <code>from</code> year value property of backing bean.
	 * </p>
	 * 
	 * {@link YearRange#fromProperty()}
	 * 
	 * @return the object property pointing to <code>from</code> year value property of backing bean.
	 */
	public ObjectProperty<Integer> fromProperty() {
		return yearRange.fromProperty();
	}

	/**
	 * Runs once from the static initializer. init relies on calendarLookup being set.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("YearRangeWidget.java", YearRangeWidget.class);
		calendarLookup = factory.makeSJP("method-call",
				factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 63);
	}
}
