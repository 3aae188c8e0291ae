/*
 * Lets the user search contract notes for the selected account and shows the equity and option
 * results in two tables. The constructor builds the FXML view, fills the exchange and side choices
 * and sets a default date range. Choosing an account or pressing search runs refresh, which clears
 * both tables, turns the form into query arguments and starts an equity lookup and an option
 * lookup. Each lookup's receiver writes its list into one shared Data holder, and the receiver
 * given to fire copies that holder into the tables; all three check the request token taken at the
 * start of that refresh.
 */
package au.com.bravitro.trademax.client.gbst.cnotes;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstEquityContractNoteProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstOptionContractNoteProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class GbstContractNotesWidget extends GbstAccountWidget
{
	@FXML public DateTextField fromDate;
	@FXML public DateTextField toDate;
	@FXML public ComboBox<String> exchangeCode;
	@FXML public TextField securityCode;
	@FXML public ComboBox<String> side;
	@FXML public GbstEquityContractNotesTable equityContractNotesTable;
	@FXML public GbstOptionContractNotesTable optionContractNotesTable;

	@Inject
	protected GbstContractNotesWidget(@Named("GbstEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory, Provider<GbstContext> gbstContextProvider)
	{
		super(eventBus, requestTokenFactory, gbstContextProvider);

		// The @FXML fields are only usable after this binding, so the configure calls below must
		// follow it.
		super.setNode(FXBinder.createAndBindUi(this));

		/*
		 * Arrange fields
		 */
		this.configureExchange();
		this.configureSide();
		this.configureDateRange();
	}

	private void configureExchange()
	{
		// "All" is the first item and the default, and refresh passes it on as a null exchange,
		// meaning no exchange filter.
		this.exchangeCode.getItems().setAll("All", "ASX");
		this.exchangeCode.setValue("All");
	}

	private void configureSide()
	{
		// The items are the enum constant names so that refresh can map them back with
		// SideTypeProxy.valueOf; "All" matches no constant and ends up as a null side filter.
		this.side.getItems().setAll("All", SideTypeProxy.BUY.name(), SideTypeProxy.SELL.name());
		this.side.setValue("All");
	}

	private void configureDateRange()
	{
		// The TimeProviderAspect wraps this call to apply the server time offset
		final Calendar cal = Calendar.getInstance();

		// The upper bound is the last millisecond of today, so notes from any time today fall
		// inside the range.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		this.toDate.setDateValue(cal.getTime());

		// getTime has already produced a separate Date for toDate, so reusing cal here leaves that
		// bound unchanged.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// For example, run on 15 May the range is 15 Feb 00:00:00.000 to 15 May 23:59:59.999; run
		// on 31 May, Calendar clamps the day and the range starts at the end of February.
		cal.add(Calendar.MONTH, -3);

		this.fromDate.setDateValue(cal.getTime());
	}

	@Override
	protected void onAccountSelected()
	{
		// Load data from server
		this.refresh();
	}

	/**
	 * Refreshes the data in this widget
	 */
	private void refresh()
	{
		// The tables are emptied before the account check, so with no account they stay blank
		// instead of keeping the previous account's notes.
		this.clear();

		final AccountIdProxy accountId = this.getAccountId();

		if (accountId == null)
		{
			return;
		}

		final AccountIdProxy account = accountId;

		String exchange = this.exchangeCode.getValue();
		if ("All".equals(exchange))
		{
			exchange = null;
		}

		String code = this.securityCode.getText();

		// A blank security code box becomes null, meaning no security filter.
		code = Strings.emptyToNull(code);

		final Date fromDate = this.fromDate.getDateValue();
		final Date toDate = this.toDate.getDateValue();

		final String s = this.side.getValue();

		SideTypeProxy sideType;
		try
		{
			// For "All", valueOf throws and the catch turns that into a null side, meaning no side
			// filter.
			sideType = SideTypeProxy.valueOf(s);
		}
		catch (final IllegalArgumentException e)
		{
			sideType = null;
		}

		// A new holder for each refresh, shared by the three receivers below, so results from two
		// searches never mix in one holder.
		final Data data = new Data();
		final GbstContext context = super.context();

		// Captured once here, so every receiver below applies its response only while this
		// refresh's token still reports isCurrent.
		final RequestToken token = super.token();

		context.findEquityContractNotes(
				account,
				fromDate,
				toDate,
				exchange,
				code,
				sideType).to(AbstractReceiver.create(equityContractNotes ->
		{
			if (token.isCurrent())
			{
				data.setEquityContractNotes(equityContractNotes);
			}
		}));

		context.findOptionContractNotes(
				account,
				fromDate,
				toDate,
				exchange,
				code,
				sideType).to(AbstractReceiver.create(optionContractNotes ->
		{
			if (token.isCurrent())
			{
				data.setOptionContractNotes(optionContractNotes);
			}
		}));

		// The tables change only in this receiver; a list whose receiver has not set it by then is
		// still null, and setData shows that table empty.
		context.fire(AbstractReceiver.create(super.getWidgetProgress(), super.getNode(), response ->
		{
			if (token.isCurrent())
			{
				this.setData(data);
			}
		}));
	}

	private void clear()
	{
		this.setData(null);
	}

	private void setData(final Data data)
	{
		// A null holder, as passed by clear, or a null list empties the table; otherwise setAll
		// replaces all the rows.
		final List<GbstEquityContractNoteProxy> equityContractNotes = data != null ? data.getEquityContractNotes() : null;

		if (equityContractNotes != null)
		{
			this.equityContractNotesTable.getItems().setAll(equityContractNotes);
		}
		else
		{
			this.equityContractNotesTable.getItems().clear();
		}

		final List<GbstOptionContractNoteProxy> optionContractNotes = data != null ? data.getOptionContractNotes() : null;

		if (optionContractNotes != null)
		{
			this.optionContractNotesTable.getItems().setAll(optionContractNotes);
		}
		else
		{
			this.optionContractNotesTable.getItems().clear();
		}
	}

	@FXML
	public void onSearch(final ActionEvent actionEvent)
	{
		this.refresh();
	}

	/**
	 * Mutable holder for one refresh's two result lists; each list stays null until its lookup's
	 * receiver sets it.
	 */
	class Data
	{
		private List<GbstEquityContractNoteProxy> equityContractNotes;

		public List<GbstEquityContractNoteProxy> getEquityContractNotes()
		{
			return this.equityContractNotes;
		}

		public void setEquityContractNotes(final List<GbstEquityContractNoteProxy> equityContractNotes)
		{
			this.equityContractNotes = equityContractNotes;
		}

		private List<GbstOptionContractNoteProxy> optionContractNotes;

		public List<GbstOptionContractNoteProxy> getOptionContractNotes()
		{
			return this.optionContractNotes;
		}

		public void setOptionContractNotes(final List<GbstOptionContractNoteProxy> optionContractNotes)
		{
			this.optionContractNotes = optionContractNotes;
		}
	}
}
