/*
 * Shows one contract note's details in a dialog by fetching them from the back office for the
 * broker account currently selected, then writing each field as text into the view. On start it
 * listens to the broker context's account property and loads once; each later account change
 * reloads the same note number under the new account, until onStop removes the listener. Each load
 * first binds the account number and name, then queues a findCnoteDetail request and fires the
 * request context; the response fills the remaining text fields.
 */
package au.com.bravitro.trademax.client.widget.broker.cnotes.detail;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.util.converter.BigDecimalStringConverter;
import javafx.util.converter.DateStringConverter;
import javafx.util.converter.IntegerStringConverter;

public class CnoteDetailPresenter extends AbstractDialogFXPresenter<CnoteDetailView> {

    private final BrokerContext brokerContext;
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    /**
     * Supplied through assisted injection; only its note number is read, as the key for every
     * lookup.
     */
    private final BrokerCnoteProxy cnoteProxy;

    /**
     * Held in a field so the same instance can be removed in onStop; every reload it triggers
     * passes a null completion callback.
     */
    private final ChangeListener<AccountProxy> changeListener = new ChangeListener<AccountProxy>() {
        @Override
        public void changed(ObservableValue<? extends AccountProxy> accountProperty, AccountProxy oldAccount, AccountProxy account) {
            loadCnoteDetail(account, null);
        }
    };

    @Inject
    public CnoteDetailPresenter(CnoteDetailView view, SceneFactory sceneFactory, BrokerContext brokerContext,
                                Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                                @Assisted BrokerCnoteProxy cnoteProxy) {
        super(view, sceneFactory);
        this.brokerContext = brokerContext;
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.cnoteProxy = cnoteProxy;
    }

    @Override
    public void start(Node parent) {
        super.start(parent);
        // Registered before the first load, so any account change from now on reloads the detail.
        brokerContext.accountProperty().addListener(changeListener);
        // The current account may be null; the lookup is then sent with a null account id, and the
        // account fields are left as they were.
        loadCnoteDetail(brokerContext.getAccount(), null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the same listener instance stops account changes from reloading this presenter
        // after it has stopped.
        brokerContext.accountProperty().removeListener(changeListener);
    }

    @Override
    protected void configureDialogStage(Stage stage) {
        stage.setTitle("Contract Note Details");
    }

    private void loadCnoteDetail(final AccountProxy account, final Runnable completionCallback) {
        AccountIdProxy accountId = account != null ? account.getAccountId() : null;
        // Account fields are bound before the request goes out, so they show the new account while
        // the detail is still pending.
        setAccountDetails(account);
        // find details
        BrokerBackOfficeContext brokerBackOfficeContext = brokerBackOfficeContextProvider.get();
        // The request is only attached to its receiver here; it is sent by the fire call on the
        // same context below, and its receiver then fills the view.
        brokerBackOfficeContext.findCnoteDetail(cnoteProxy.cnoteNumberProperty().getValue(), accountId).to(
                new AbstractReceiver<BrokerCnoteDetailProxy>() {
                    @Override
                    public void onSuccess(BrokerCnoteDetailProxy cnoteDetail) {
                        bindCnoteDetail(cnoteDetail);
                    }
                });
        // The completion callback runs once the whole context has been sent; both callers in this
        // class pass null, so nothing runs here today.
        brokerBackOfficeContext.fire(new AbstractReceiver<Void>() {
            @Override
            public void onSuccess(Void response) {
                if (completionCallback != null) {
                    completionCallback.run();
                }
            }
        });
    }

    /**
     * Writes plain text values rather than bindings, so the fields keep these values until the
     * next successful load replaces them.
     */
    private void bindCnoteDetail(final BrokerCnoteDetailProxy cnoteDetail) {
        // The JavaFX converters return an empty string for null, so a missing date, number or
        // amount shows as an empty field.
        DateStringConverter dsc = new DateStringConverter(new SimpleDateFormat("dd-MM-yyyy"));
        IntegerStringConverter isC = new IntegerStringConverter();
        BigDecimalStringConverter bsC = new BigDecimalStringConverter();
        CnoteDetailView view = getView();
        // An Integer note number is turned into text by the integer converter, with no grouping
        // separators.
        view.cnoteNumber.textProperty().set(isC.toString(cnoteDetail.cnoteNumberProperty().getValue()));
        view.asAtDate.textProperty().set(dsc.toString(cnoteDetail.asAtDateProperty().get()));
        view.createdDate.textProperty().set(dsc.toString(cnoteDetail.cnoteDateProperty().get()));
        view.adviserCode.textProperty().set(cnoteDetail.adviserCodeProperty().get());
        view.adviserName.textProperty().set(cnoteDetail.adviserCodeAccountNameProperty().get());
        view.effectiveRevDate.textProperty().set(dsc.toString(cnoteDetail.effectiveRevDateProperty().get()));
        view.cancelledDate.textProperty().set(dsc.toString(cnoteDetail.cancelledDateProperty().get()));
        view.cnoteStatusCode.textProperty().set(cnoteDetail.statusCodeProperty().get());
        view.cnoteStatusDescr.textProperty().set(cnoteDetail.statusDescrProperty().get());
        // String.valueOf and StringBuilder.append both turn null into the text null, so security
        // ABC on exchange XYZ shows ABC.XYZ, and a missing exchange shows ABC.null.
        String secExchange = new StringBuilder(String.valueOf(cnoteDetail.securityCodeProperty().get()))
                .append(".").append(cnoteDetail.exchCodeProperty().get()).toString();
        // The exchange travels inside securityCode; the view's separate exchCode field is not
        // written here.
        view.securityCode.textProperty().set(secExchange);
        view.securityType.textProperty().set(cnoteDetail.securityFullDescrProperty().get());
        view.issuerName.textProperty().set(cnoteDetail.issueNameProperty().get());
        view.confirmRef.textProperty().set(cnoteDetail.confirmationRefNoProperty().get());
        view.buySellCode.textProperty().set(cnoteDetail.buySellCodeProperty().get());
        view.units.textProperty().set(isC.toString(cnoteDetail.unitsProperty().getValue()));
        view.tradeFx.textProperty().set(cnoteDetail.tradeFXCodeProperty().get());
        view.consideration.textProperty().set(bsC.toString(cnoteDetail.considerationProperty().get()));
        view.averagePrice.textProperty().set(bsC.toString(cnoteDetail.averagePriceProperty().get()));
        view.showNett.textProperty().set(cnoteDetail.showNettFlagProperty().get());
        // The order number and its revision number go into two adjacent fields.
        view.orderNo1.textProperty().set(isC.toString(cnoteDetail.orderNumberProperty().get()));
        view.orderNo2.textProperty().set(isC.toString(cnoteDetail.orderRevNoProperty().get()));
        view.clientOrderNumber.textProperty().set(cnoteDetail.clientOrderNumberProperty().get());
        view.outstandingUnits.textProperty().set(isC.toString(cnoteDetail.orderOSUnitsProperty().get()));
        view.department.textProperty().set(cnoteDetail.departmentProperty().get());
        view.settmentSource.textProperty().set(cnoteDetail.settlementSourceProperty().get());
        view.forCond.textProperty().set(cnoteDetail.forCondProperty().get());
        view.settlementFx.textProperty().set(cnoteDetail.settlementFXCodeProperty().get());
        view.settlementFxRate.textProperty().set(bsC.toString(cnoteDetail.settlementFXRateProperty().get()));
        view.settlementDate.textProperty().set(dsc.toString(cnoteDetail.settlementDateProperty().get()));
        view.settlementTime.textProperty().set(cnoteDetail.settlementTimeProperty().get());
        view.brokerage.textProperty().set(bsC.toString(cnoteDetail.brokerageProperty().get()));
        view.applicationMoney.textProperty().set(cnoteDetail.applicationMoneyProperty().get());
        view.adminFee.textProperty().set(bsC.toString(cnoteDetail.adminFeeProperty().get()));
        view.nettValue.textProperty().set(bsC.toString(cnoteDetail.netValueProperty().get()));
        view.gst.textProperty().set(bsC.toString(cnoteDetail.gstProperty().get()));
        view.gstType.textProperty().set(cnoteDetail.gstTypeProperty().get());
        view.asPrinicipal.textProperty().set(cnoteDetail.asPrincipalFlagProperty().get());
        view.asPrinicipalDescr.textProperty().set(cnoteDetail.asPrincipalFlagDescrProperty().get());
        view.showOutstanding.textProperty().set(cnoteDetail.showOutstandingFlagProperty().get());
        view.basisOfQuote.textProperty().set(cnoteDetail.basisOfQuotationProperty().get());
        view.branch.textProperty().set(cnoteDetail.cnoteBranchProperty().get());
    }

    private void setAccountDetails(AccountProxy account) {
        CnoteDetailView view = getView();
        if (account != null) {
            // Binding replaces any earlier binding on these fields, so they follow the latest
            // non-null account and keep updating if its properties change.
            view.accountNumber.textProperty().bind(account.getAccountId().accountNumberProperty());
            view.accountName.textProperty().bind(account.accountNameProperty());
        }
    }

    /**
     * Called from the view's close handler; dismissing the dialog is all it does.
     */
    public void onClose() {
        dismiss();
    }
}
