/*
 * Drives the statement settings dialog for one broker statement. It loads the statement frequency
 * codes from the back office, fills the view from the statement proxy, recomputes the next
 * statement date when the view reports a new frequency, and sends the edited statement back. Data
 * flows from the findCodes reply into fillView, from the view's combo listener into
 * updateNextStmtDate, and from the Save button through onSave to updateStatementDate. The
 * statement proxy is shared state: its next statement date is bound to the view's text field, so
 * dates written by updateNextStmtDate reach the proxy too. Current time comes from
 * TimeProviderAspect through a closure rather than straight from Calendar.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.setting;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerStatementProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerStatementTypeProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.statements.BrokerStatementPresenter;
import au.com.bravitro.trademax.client.widget.broker.util.CodeTableFieldTypeProxy;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.Calendar;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.util.converter.DateStringConverter;

import javax.annotation.Nullable;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class StatementSettingsPresenter extends AbstractDialogFXPresenter<StatementSettingsView> {

    /**
     * Frequency codes the dialog knows, each with a display description. Constant names must equal
     * the code values from the back office, because updateNextStmtDate maps codes with valueOf and
     * fillView compares against R by name.
     */
    public static enum FrequencyCodeTypes {
        D("Daily"), F("Fortnightly"), H("Half-Yearly"), M("Monthly"), N("Nightly"), Q("Quarterly"), R("On Request"), W("Weekly"), Y("Yearly");

        private String desc;

        private FrequencyCodeTypes(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * get() is called anew for each request, so each request uses whatever context the provider
     * returns at that moment.
     */
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    private final BrokerContext brokerContext;
    /**
     * The statement being edited: fillView reads it, and onSave and the date binding write into it
     * in place.
     */
    private final BrokerStatementProxy statementProxy;
    /**
     * Used only by onCancel, to ask the statements list to refresh.
     */
    private final BrokerStatementPresenter.BrokerStatementCallback brokerStatementCallback;
    private final EventBus eventBus;

    @Inject
    public StatementSettingsPresenter(final StatementSettingsView view, final SceneFactory sceneFactory, final BrokerContext brokerContext,
            final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
            @Assisted @Nullable final BrokerStatementProxy statementProxy,
            @Assisted @Nullable final BrokerStatementPresenter.BrokerStatementCallback brokerStatementCallback, final EventBus eventBus) {

        super(view, sceneFactory);
        this.statementProxy = statementProxy;
        this.brokerContext = brokerContext;
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.brokerStatementCallback = brokerStatementCallback;
        this.eventBus = eventBus;
    }

    @Override
    public void start(final Node parent) {
        // The view is filled only in the success callback of this request, so the combo stays
        // empty until the codes arrive.
        this.brokerBackOfficeContextProvider.get().findCodes(CodeTableFieldTypeProxy.STMT_FREQ_CODE.toString()).fire(new AbstractReceiver<List<BrokerCodeProxy>>() {

            @Override
            public void onSuccess(final List<BrokerCodeProxy> response) {

                StatementSettingsPresenter.this.fillView(response);
            }
        });
        super.start(parent);
    }

    @Override
    protected void configureDialogStage(final Stage stage) {
        stage.setTitle("Statement settings");
    }

    private void fillView(final List<BrokerCodeProxy> response) {
        final BrokerStatementTypeProxy type = BrokerStatementTypeProxy.valueOf(this.statementProxy.typeProperty().get());
        final String code = this.statementProxy.frequencyProperty().get();

        // Null when no code matches, which includes a statement with no frequency.
        final BrokerCodeProxy selected = this.getCode(response, code);

        this.getView().frequencyCombo.getItems().addAll(response);
        // Selecting fires the view's combo listener, which runs updateNextStmtDate and writes a
        // computed date into the text field.
        this.getView().frequencyCombo.getSelectionModel().select(selected);
        // On Request statements have no scheduled date, so the today button is disabled for R.
        this.getView().todaysDateButton.setDisable(code != null && FrequencyCodeTypes.R.toString().equals(code));
        // bindBidirectional first copies the proxy's stored date into the field, so the stored
        // date replaces the one the selection just computed; after this, text edits are parsed
        // back into the proxy.
        this.getView().nextStmtDate.textProperty().bindBidirectional(this.statementProxy.nextStatementDateProperty(), new DateStringConverter());

        this.getView().idLabel.setVisible(true);
        this.getView().value.setVisible(true);
        // PORTFOLIO shows the portfolio id and SPONSORED the HIN, while CLIENT hides both label
        // and value; any other type leaves the label and value text unchanged but visible.
        switch (type) {
        case PORTFOLIO:
            this.getView().idLabel.setText("Portfolio Id");
            this.getView().value.textProperty().set(this.statementProxy.portfolioIdProperty().get());
            break;
        case CLIENT:
            this.getView().idLabel.setVisible(false);
            this.getView().value.setVisible(false);
            break;
        case SPONSORED:
            this.getView().idLabel.setText("HIN");
            this.getView().value.textProperty().set(this.statementProxy.HINProperty().get());
            break;
        default:
            break;
        }
    }

    /**
     * Closes without saving, then asks the statements list to refresh, so the callback must be
     * non-null here.
     */
    public void onCancel() {

        this.dismiss();
        this.brokerStatementCallback.refreshView();

    }

    /**
     * Copies the chosen code's value and description and the current account number onto the
     * proxy, then sends it; the next statement date is already on the proxy through the text
     * binding.
     */
    public void onSave(final BrokerCodeProxy selectedItem, final String nextStmtDateStr) {

        this.statementProxy.frequencyProperty().set(selectedItem.codeValueProperty().get());
        this.statementProxy.accountNumberProperty().set(this.brokerContext.getAccountNumber());
        this.statementProxy.frequencyDescrProperty().set(selectedItem.descriptionProperty().get());
        this.brokerBackOfficeContextProvider.get().updateStatementDate(this.statementProxy).fire(new AbstractReceiver<Integer>() {

            @Override
            public void onSuccess(final Integer response) {
                // A null or negative count is treated as failure and leaves the dialog open behind
                // an error box; zero or more counts as success, closes the dialog and posts a
                // notification on the event bus.
                if (response == null || response < 0) {
                    String message = "";
                    message = response == null ? "Nothing update" : String.format("Updated %d settings", response);
                    new MessageBox().showMessage(getView().asNode(), "Error", message, new MessageBox.ButtonDescriptor[0]);
                } else {
                    StatementSettingsPresenter.this.dismiss();
                    eventBus.post(new ShowNotificationEvent("Statement settings updated."));
                }
            }
        });
    }

    /**
     * Linear search returning the first item whose code value equals code, or null; a null code
     * never matches because equals is called on the item's value.
     */
    protected BrokerCodeProxy getCode(final List<BrokerCodeProxy> items, final String code) {

        for (final BrokerCodeProxy brokerCode : items) {
            if (brokerCode.codeValueProperty().get().equals(code)) {
                return brokerCode;
            }
        }
        return null;
    }

    // Original body of the Calendar.getInstance() call, invoked by TimeProviderAspect through the closure
    static final Calendar currentCalendar(final StatementSettingsPresenter presenter, final JoinPoint jp) {

        return Calendar.getInstance();
    }

    /**
     * Computes the next statement date from the server-adjusted current time plus one period of
     * the chosen frequency and writes it into the text field, which also updates the proxy through
     * the binding. valueOf throws IllegalArgumentException for a code with no matching constant.
     */
    public void updateNextStmtDate(final BrokerCodeProxy frequencyCode) {

        final FrequencyCodeTypes codeTypes = FrequencyCodeTypes.valueOf(frequencyCode.codeValueProperty().get());
        // The closure's state array must hold this and then the join point, the order in which its
        // run method casts them back.
        final JoinPoint point = Factory.makeJP(ajc$tjp_0, this, null);
        // the current calendar is obtained through the aspect so that the server time offset applies
        Calendar cal = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(
                new StatementSettingsPresenter$CurrentCalendarClosure(new Object[] { this, point }).linkClosureAndJoinPoint(4096));
        final BrokerStatementTypeProxy type = BrokerStatementTypeProxy.valueOf(this.statementProxy.typeProperty().get());

        // Enabled by default; only the R case turns it off again.
        this.getView().todaysDateButton.setDisable(false);

        switch (codeTypes) {
        case D:
            cal.add(Calendar.DATE, 1);
            break;
        case W:
            cal.add(Calendar.DATE, 7);
            break;
        case F:
            cal.add(Calendar.DATE, 14);
            break;
        // Calendar.add clamps the day, so the 31st plus one month lands on the last day of a
        // 30-day month; CLIENT statements then move to the 1st, so from the 15th they go to the
        // 1st of the next month.
        case M:
            cal.add(Calendar.MONTH, 1);
            if (BrokerStatementTypeProxy.CLIENT == type) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
            }
            break;
        case Q:
            cal.add(Calendar.MONTH, 3);
            break;
        case H:
            cal.add(Calendar.MONTH, 6);
            break;
        case Y:
            cal.add(Calendar.YEAR, 1);
            break;
        case N:
            cal.add(Calendar.DATE, 1);
            break;
        // No date applies, so the field is cleared and cal is set to null so that nothing is
        // written below.
        case R:
            cal = null;
            this.getView().todaysDateButton.setDisable(true);
            this.getView().nextStmtDate.textProperty().set("");
            break;
        default:
            cal.add(Calendar.DATE, 1);
            break;
        }
        if (cal != null) {
            this.getView().nextStmtDate.textProperty().setValue(new DateStringConverter().toString(cal.getTime()));
        }
    }

    /**
     * Builds the static join-point part describing the Calendar.getInstance call that
     * updateNextStmtDate hands to the aspect.
     */
    private static void ajc$preClinit() {
        final Factory factory = new Factory("StatementSettingsPresenter.java", StatementSettingsPresenter.class);
        ajc$tjp_0 = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 139);
    }

    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        // Runs when the class loads, so ajc$tjp_0 is set before any updateNextStmtDate call reads
        // it.
        ajc$preClinit();
    }

}
