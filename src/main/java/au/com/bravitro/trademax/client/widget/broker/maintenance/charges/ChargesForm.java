/*
 * Holds the two custom charge amounts as BigDecimal properties. ChargesPresenter binds them,
 * through a string converter, to the view's free-text fields so that its FormValidator can check
 * they are numbers. The type strings are exposed the same way, as a property plus a getter.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.charges;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ChargesForm {
    /**
     * Each property takes this form as its bean and its field name as its name, so an error raised
     * on a property can be traced back to this form.
     */
    private ObjectProperty<BigDecimal> customAdminFee = new SimpleObjectProperty<BigDecimal>(this, "customAdminFee");
    private ObjectProperty<BigDecimal> customBrokerage = new SimpleObjectProperty<BigDecimal>(this, "customBrokerage");
    private StringProperty adminFeeType = new SimpleStringProperty(this, "adminFeeType");
    private StringProperty brokerageType = new SimpleStringProperty(this, "brokerageType");

    public ObjectProperty<BigDecimal> customAdminFeeProperty() {
        return customAdminFee;
    }

    public ObjectProperty<BigDecimal> customBrokerageProperty() { return customBrokerage;}

    public BigDecimal getCustomAdminFee() {
        return customAdminFee.get();
    }

    public BigDecimal getCustomBrokerage() {
        return customBrokerage.get();
    }

    public StringProperty adminFeeTypeProperty() {
        return adminFeeType;
    }

    public StringProperty brokerageTypeProperty() { return brokerageType;}

    public String getAdminFeeType() {
        return adminFeeType.get();
    }

    public String getBrokerageType() {
        return brokerageType.get();
    }
}
