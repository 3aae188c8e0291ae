package au.com.bravitro.trademax.client.support.bind;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.value.ObservableValue;

/**
 * A date as text through a pattern; null shows as "".
 */
public class DateFormatBinding extends FormatBinding {

    public DateFormatBinding(ObservableValue<? extends Date> value, String pattern) {
        super(value, new SimpleDateFormat(pattern), "");
    }
}
