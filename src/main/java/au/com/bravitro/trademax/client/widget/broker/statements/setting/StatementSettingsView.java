/*
 * Holds the statement settings dialog's controls and turns user actions into presenter calls. The
 * constructor builds and binds the FXML controls through FXBinder, shows codes in the combo
 * through BrokerCodeStringConverter, and forwards every change of the combo value to the
 * presenter's updateNextStmtDate. Save passes the selected code and the date text to onSave,
 * Cancel calls onCancel, and the today button fills the date field with the current date supplied
 * by TimeProviderAspect. The presenter writes into these package-private fields directly.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.setting;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.util.converter.DateStringConverter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class StatementSettingsView extends AbstractFXView<StatementSettingsPresenter> {

    @FXML
    TextField value;
    @FXML
    Label idLabel;
    @FXML
    ComboBox<BrokerCodeProxy> frequencyCombo;
    @FXML
    TextField nextStmtDate;

    @FXML
    Button saveButton;

    @FXML
    Button cancelButton;

    @FXML
    Button todaysDateButton;

    public StatementSettingsView() {
        this.initWidget(FXBinder.createAndBindUi(this));
        this.frequencyCombo.setConverter(new BrokerCodeStringConverter());
        this.frequencyCombo.valueProperty().addListener(new ChangeListener<BrokerCodeProxy>() {

            @Override
            public void changed(final ObservableValue<? extends BrokerCodeProxy> observableValue, final BrokerCodeProxy brokerCodeProxy,
                    final BrokerCodeProxy brokerCodeProxy1) {
                // The new value can be null, for instance when the selection is cleared, and is
                // passed on unchanged.
                StatementSettingsView.this.getPresenter().updateNextStmtDate(brokerCodeProxy1);
            }
        });
    }

    @FXML
    public void handleSave(final ActionEvent event) {
        this.getPresenter().onSave(this.frequencyCombo.getSelectionModel().getSelectedItem(), this.nextStmtDate.textProperty().get());
    }

    @FXML
    public void handleCancel(final ActionEvent event) {
        this.getPresenter().onCancel();
    }

    @FXML
    public void resetDateToToday(final ActionEvent event) {
        // The closure's state must hold this and then the join point, matching the casts in its
        // run method.
        final JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
        // today's date is obtained through the aspect so that the server time offset applies
        this.nextStmtDate.textProperty().set(new DateStringConverter().toString((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
                new StatementSettingsView$NewDateClosure(new Object[] { this, point }).linkClosureAndJoinPoint(4096))));

    }

    // Original body of the new Date() call, invoked by TimeProviderAspect through the closure
    static final Date newDate(final StatementSettingsView view, final JoinPoint jp) {
        return new Date();
    }

    /**
     * Builds the static join-point part for the new Date() call in resetDateToToday; the static
     * block below runs it when the class loads.
     */
    private static void ajc$preClinit() {
        final Factory factory = new Factory("StatementSettingsView.java", StatementSettingsView.class);
        ajc$tjp_0 = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 66);
    }

    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        ajc$preClinit();
    }

}
