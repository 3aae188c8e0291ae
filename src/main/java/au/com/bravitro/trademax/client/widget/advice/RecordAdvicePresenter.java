/*
 * Runs the "DayBook" dialog that records advice given to a client account. start fills in the
 * instrument, account and contact searches, loads advice configuration for the user's organisation
 * and stamps the advice time. When the view reports a new account selection,
 * configureAccountDetails shows that account's details and switches the configuration to the
 * account's organisation. recordAdvice checks the inputs and sends the advice asynchronously.
 * currentOrganisationCode is shared state that stops configuration being reloaded for the
 * organisation already loaded.
 */
package au.com.bravitro.trademax.client.widget.advice;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadAccountDetailsProxy;
import au.com.bravitro.trademax.client.domain.trading.AdviceBeanProxy;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.search.PlacerSuggestBoxSearch;
import au.com.bravitro.trademax.client.service.AdviceContext;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.AdviceHelper;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.Date;

import javafx.scene.Node;
import javafx.stage.Stage;

public class RecordAdvicePresenter extends AbstractDialogFXPresenter<RecordAdviceView>
{
	private final Provider<ClientContext> clientContextProvider;
	private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
	private final Provider<OrderPadContext> orderPadContextProvider;
	private final Provider<AdviceContext> adviceContextProvider;
	private final AdviceConfigCache       adviceConfigCache;
	private final AppContext              appContext;
	private final AdviceHelper            adviceHelper;

	/**
	 * Time the dialog was opened, set in start; recordAdvice passes it to createOrderAdvice, so it
	 * must not be null when advice is recorded.
	 */
	private Date                     startTime;
	/**
	 * Organisation whose configuration was last loaded. It is set only in the success callback, so
	 * a failed or still-pending load leaves it unchanged and a later configureData call tries
	 * again.
	 */
	private OrganisationIdProxy currentOrganisationCode;

	@Inject
	public RecordAdvicePresenter(
		RecordAdviceView view, final Provider<ClientContext> clientContextProvider,
		SceneFactory sceneFactory, Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
		Provider<OrderPadContext> orderPadContextProvider,
		Provider<AdviceContext> adviceContextProvider, AdviceConfigCache adviceConfigCache,
		AppContext appContext)
	{
		super(view, sceneFactory);
		this.clientContextProvider          = clientContextProvider;
		this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
		this.orderPadContextProvider          = orderPadContextProvider;
		this.adviceContextProvider            = adviceContextProvider;
		this.adviceConfigCache                = adviceConfigCache;
		this.appContext                       = appContext;
		// Built once around the view's advice widget, so the configuration loaded later, the
		// validation and the advice creation all work on that same widget.
		adviceHelper = new AdviceHelper(view.getAdviceWidget(), true);
	}

	@Override
	protected void configureDialogStage(Stage stage)
	{
		stage.setTitle("DayBook");
		stage.setResizable(false);
	}

	@Override
	protected void viewDidShow()
	{
		getView().initFocus();
	}

	/**
	 * The account number is only placed in the box's text after the dialog has started and its
	 * searches are set; a null number leaves the box empty.
	 */
	public void start(final Node parent, String accountNumber)
	{
		start(parent);
		if (accountNumber != null) getView().getAccountSuggestBox().setText(accountNumber);
	}

    @Override
    public void start(final Node parent)
    {
        // The base start must run before the searches and data are configured, because those steps
        // go through getView().
        super.start(parent);
		configureSearches();
		configureData(appContext.getUserOrganisationId());
		// new Date() is woven by TimeProviderAspect to apply the server time offset
		getView().getAdviceTimestamp().setDateValue(new Date());
		startTime = new Date();
    }

	@Override
	public void onStop()
	{
		// The view's suggest boxes are destroyed before the base stop runs; after this the view's
		// suggest-box getters return null.
		getView().destroy();
		super.onStop();
	}

	/**
	 * Called by the view whenever the selected account changes, with null when the selection is
	 * cleared. The detail line is built from the account and an asynchronous details lookup, e.g.
	 * adviser code "A1", description "Cash", type "T" and HIN "99" give "A1 Cash T HIN: 99"; with
	 * no description the code and type run together as "A1T HIN: 99".
	 */
	public void configureAccountDetails(AccountProxy account)
	{
		if (account != null)
		{
			AccountIdProxy accountId = account.accountIdProperty().getValue();
			getView().getAccountName().textProperty().set(account.accountNameProperty().get());
			getView().getAccountNumber().textProperty().set(account.getAccountId().getAccountNumber());
			orderPadContextProvider.get().getAccountDetails(accountId).fire(new AbstractReceiver<OrderPadAccountDetailsProxy>()
			{
				@Override
				public void onSuccess(OrderPadAccountDetailsProxy response)
				{
					StringBuilder detailLine = new StringBuilder();
					detailLine.append(account.getAdviserCodeId().getAdviserCode());
					String accountTypeDescription = response.accountTypeDescriptionProperty().get();
					if (accountTypeDescription != null) detailLine.append(' ').append(accountTypeDescription).append(' ');
					detailLine.append(account.getAccountTypeId().getAccountType());
					detailLine.append(" HIN: ");
					String hin = response.hinProperty().get();
					if (hin != null) detailLine.append(hin);
					getView().getAccountDetails().textProperty().set(detailLine.toString());
				}
			});
			// Runs straight away, without waiting for the details lookup, so both requests are in
			// flight together.
			configureData(accountId.getOrganisationId());
		} else
		{
			// With no account, name and details are blanked and configuration reverts to the
			// user's own organisation; the account number text is left to the suggest box.
			getView().getAccountName().textProperty().set("");
			getView().getAccountDetails().textProperty().set("");
			configureData(appContext.getUserOrganisationId());
		}
	}

	public void recordAdvice()
	{
		// Each check shows its message and returns before the buttons are disabled, so a rejected
		// attempt leaves the dialog fully usable.
		if (getView().getAccount() == null)
		{
			new MessageBox().showMessage(getView().asNode(), "Error", "Please select an account");
			return;
		}
		// Contact may be free text, but null or whitespace-only text is rejected.
		if ((getView().getContact().getText() == null) || (getView().getContact().getText().trim().length() == 0))
		{
			new MessageBox().showMessage(getView().asNode(), "Error", "Please select or enter a contact");
			return;
		}
		// An invalid advice widget returns here with no message from this method.
		if (!adviceHelper.isValid()) return;
		RecordAdviceView view = getView();
		ButtonState buttonState = view.getButtonState();
		// Buttons are disabled before the asynchronous call so the advice cannot be submitted
		// twice while it is in flight. Only success closes the dialog; a failure enables them again.
		buttonState.disable();
		// The instrument is optional; with nothing selected a null id is sent.
		Integer instrumentId = (getView().getInstrumentSearchResult() != null) ? getView().getInstrumentSearchResult().getInstrumentId() : null;
		final AdviceBeanProxy advice = adviceHelper.createOrderAdvice(startTime);
		// The timestamp is read back from the field, so a user edit to it is what gets recorded,
		// not the time set in start.
		adviceContextProvider.get().recordAdvice(
				getView().getAccount().accountIdProperty().getValue(), getView().getContact().getText(), instrumentId, getView().getAdviceTimestamp().getDateValue(), advice)
				.fire(new AbstractReceiver<Void>()
		{
			@Override
			public void onSuccess(Void response)
			{
				dismiss();
			}

			@Override
			public void onFailure(InvocationFailure failure)
			{
				// Keeps the base receiver's failure handling, then puts the buttons back in the
				// state captured before the call.
				super.onFailure(failure);
				buttonState.restore();
			}
		});
	}

	public void cancel()
	{
		dismiss();
	}

	private void configureData(final OrganisationIdProxy organisationId)
	{
		// Loads only when the organisation differs from the one last loaded; while
		// currentOrganisationCode is null every call loads. Two calls for the same organisation
		// before the first returns both load.
		if ((currentOrganisationCode == null) || (!currentOrganisationCode.equals(organisationId)))
		{
			adviceConfigCache.loadData(organisationId, new AbstractReceiver<AdviceConfigData>()
			{
				@Override
				public void onSuccess(AdviceConfigData response)
				{
					currentOrganisationCode = organisationId;
					adviceHelper.configureData(response);
				}
			});
		}
	}

	private void configureSearches()
	{
		// The contact search is given the account box's selected-object property, so it can read
		// whichever account is currently chosen.
		getView().setInstrumentSearches(Collections.singletonList((new SuggestBoxSearchCategory<InstrumentSearchResultProxy>("Instruments", new InstrumentSearch(clientContextProvider), 25))));
		getView().setAccountSearches(Collections.singletonList((new SuggestBoxSearchCategory<AccountProxy>("Accounts", new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider), 15))));
		getView().setContactSearches(Collections.singletonList((new SuggestBoxSearchCategory<String>("Contact", new PlacerSuggestBoxSearch(orderPadContextProvider, getView().getAccountSuggestBox().selectedObjectProperty()), 15))));
	}
}
