/*
 * Shows the contract notes for the selected account within a date range that defaults to the last
 * three months. Selecting an account or pressing search calls refresh. Refresh clears the table,
 * asks SummitContext for the notes and fills the table when the reply arrives. A request token
 * taken before each call means a reply is dropped unless its token is still current.
 */
package au.com.bravitro.trademax.client.summit.contract;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitContractNoteProxy;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.summit.SummitWidgetTableConfig;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;

import javax.validation.ValidatorFactory;

public class SummitContractNotesWidget extends SummitAccountWidget {
	
	@FXML private DateRangeWidget dateRangeWidget;
	@FXML private TableView<SummitContractNoteProxy> contractNotesTable;
	
	private final ValidatorFactory validatorFactory;

	@Inject
	public SummitContractNotesWidget(Provider<SummitContext> summitContext, ValidatorFactory validatorFactory, @Named ("SummitEventBus") EventBus eventBus, 
			RequestTokenFactory requestTokenFactory, @Named ("SummitTableColumnOrderManager") TableColumnOrderManager summitTableColumnOrderManager) {
		super(eventBus, requestTokenFactory, summitContext);
		this.validatorFactory = validatorFactory;
		// The UI is bound before configureDateRange and column ordering run, because both use the
		// @FXML fields, which are unset until then.
		setNode(FXBinder.createAndBindUi(this));
		configureDateRange();
		
		// Applies the column order saved under this table's ordering key and registers the table
		// with the Summit column order manager.
		summitTableColumnOrderManager.orderColumnsAndRegister(SummitWidgetTableConfig.SUMMIT_CNOTES_TABLE_ORDERING_KEY.getValue(), contractNotesTable);
	}

	@Override
	protected void onAccountSelected() {
		refresh();
	}

	private void refresh() {
		// The token is taken before the request fires, so a slower reply to an earlier account or
		// search can be recognised and ignored.
		final RequestToken token = token();
		final AccountIdProxy accountId = getAccountId();
		// Clearing first keeps the previous account's rows from lingering. With no account
		// selected, the table simply stays empty.
		setContractNotes(Collections.<SummitContractNoteProxy>emptyList());
		if (accountId != null) {
			context().getContractNotes(accountId, dateRangeWidget.fromProperty().get(), dateRangeWidget.toProperty().get()).fire(new AbstractReceiver<List<SummitContractNoteProxy>>(getWidgetProgress(), getNode()) {
				@Override
				public void onSuccess(List<SummitContractNoteProxy> response) {
					if (token.isCurrent()) {
						setContractNotes(response);
					}
				}
			});
		}
	}
	
	private void setContractNotes(List<SummitContractNoteProxy> contractNotes) {
		contractNotesTable.getItems().setAll(contractNotes);
	}

	private void configureDateRange() {
		dateRangeWidget.init(validatorFactory);
		// Calendar.getInstance() is advised by TimeProviderAspect, which applies the server time offset
		Calendar calFrom = Calendar.getInstance();
		// The upper bound is the last millisecond of today, so notes from any time today fall
		// inside the range.
		calFrom.set(Calendar.HOUR_OF_DAY, 23);
		calFrom.set(Calendar.MINUTE, 59);
		calFrom.set(Calendar.SECOND, 59);
		calFrom.set(Calendar.MILLISECOND, 999);
		
		dateRangeWidget.toProperty().setValue(calFrom.getTime());
		
		calFrom.set(Calendar.HOUR_OF_DAY, 0);
		calFrom.set(Calendar.MINUTE, 0);
		calFrom.set(Calendar.SECOND, 0);
		calFrom.set(Calendar.MILLISECOND, 0);
		// Stepping back three months from midnight today gives the default start. Calendar clamps
		// the day, so the 31st becomes the 30th when that earlier month has 30 days.
		calFrom.add(Calendar.MONTH, -3);
		dateRangeWidget.fromProperty().setValue(calFrom.getTime());
	}

	@FXML
	public void onSearch(ActionEvent event) {
		refresh();
	}
}
