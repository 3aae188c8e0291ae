/*
 * A JavaFX base view for stress-test results: it shows one row per account in a results table, an
 * exposure summary for the selected row, and optional non-lodged holdings tables. Subclasses
 * supply the tables, titles and row conversion; init must be called once those tables exist,
 * because it wires all listeners onto them. Selecting a row cancels any pending exposure request,
 * clears the detail tables and fires a new request through RiskContext, whose reply fills the
 * summary table. Double-clicking a row posts a RiskShowAccountEvent on the shared EventBus.
 * Changes to the result rows or to the linked-accounts toggle queue a call to updateSums.
 */
package au.com.bravitro.trademax.client.widget.risk.stress.results;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestAccountExposuresBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestAccountPictureResultProxy;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.support.table.TableViewFooterWidget;
import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.risk.events.RiskShowAccountEvent;
import au.com.bravitro.trademax.client.widget.risk.shared.AbstractExposureSummaryTable;
import au.com.bravitro.trademax.client.widget.risk.shared.ExposureSummaryRow;
import au.com.bravitro.trademax.client.widget.risk.shared.ExposureSummaryUtil;
import au.com.bravitro.trademax.client.widget.risk.shared.GrossEquityPositionsTable;
import au.com.bravitro.trademax.client.widget.risk.stress.RiskStressTabWidget;

import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public abstract class AbstractStressResultsView extends VBox
{
	private RiskStressTabWidget stressTabWidget;
	private EventBus eventBus;
	private Provider<RiskContext> riskContextProvider;
	private ObservableValue<Boolean> includeLinkedAccountsSelection;
	/**
	 * Handle of the latest exposure request; it is cancelled before each new selection's request
	 * is fired, so only the most recent one stays active.
	 */
	private RequestHandle requestHandle;

	/**
	 * Rebuilds the table's context menu whenever the selected row changes; with no selection the
	 * value is null, so no menu appears.
	 */
	class StressResultsContextMenuBinding extends ObjectBinding<ContextMenu>
	{
		private final ObservableValue<StressPictureResultRow> property;

		public StressResultsContextMenuBinding(final ObservableValue<StressPictureResultRow> property)
		{
			this.property = property;
			// Registering the selection property as a dependency invalidates this binding on each
			// selection change; computeValue runs again on the next read.
			bind(property);
		}

		@Override
		public void dispose()
		{
			unbind(property);
		}

		@Override
		protected ContextMenu computeValue()
		{
			final StressPictureResultRow selectedItem = property.getValue();
			if (selectedItem == null)
			{
				return null;
			}

			final ContextMenu contextMenu = new ContextMenu();

			final MenuItem showAllToolTipsItem = new MenuItem("Show all Stress Pictures for Account");
			// The action uses selectedItem as captured when the menu was built; since the menu is
			// rebuilt per selection, it targets the row selected at that time.
			showAllToolTipsItem
					.setOnAction(actionEvent -> stressTabWidget.showAllPicturesForAccount(selectedItem.accountIdProperty()
							.getValue()));

			contextMenu.getItems().add(showAllToolTipsItem);
			return contextMenu;
		}
	}

	/**
	 * Each invalidation queues one updateSums call on the JavaFX application thread, to run after
	 * the current notification returns rather than inside it.
	 */
	private InvalidationListener recalcListener = observable -> Platform.runLater(this::updateSums);

	/**
	 * Calling this twice would add every listener again and rebind the context menu, so it must
	 * run only once per view.
	 */
	public void init(RiskStressTabWidget stressTabWidget, EventBus eventBus,
			Provider<RiskContext> riskContextProvider, ObservableValue<Boolean> includeLinkedAccountsSelection)
	{
		//
		// Required data
		//
		this.stressTabWidget = stressTabWidget;
		this.eventBus = eventBus;
		this.riskContextProvider = riskContextProvider;
		this.includeLinkedAccountsSelection = includeLinkedAccountsSelection;

		//
		// Register on Event Bus
		//
		this.eventBus.register(this);

		//
		// Events
		//
		getResultsTable().getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<StressPictureResultRow>()
				{
					@Override
					public void changed(ObservableValue<? extends StressPictureResultRow> observable,
							StressPictureResultRow oldValue, StressPictureResultRow selectedAccount)
					{
						onStressedAccountResultSelected(selectedAccount);
					}
				});

		// Both checks apply on the second press: the click count must be 2 and the primary button
		// must be held down.
		getResultsTable().getTableView().setOnMousePressed(new EventHandler<MouseEvent>()
		{
			@Override
			public void handle(MouseEvent mouseEvent)
			{
				if (mouseEvent.getClickCount() == 2)
				{
					if (mouseEvent.isPrimaryButtonDown())
					{
						// Only when a row is selected
						if (getResultsTable().getSelectionModel().getSelectedItem() != null)
						{
							// Show the selected account
							fireShowAccountEvent(getResultsTable().getSelectionModel().getSelectedItem());
						}
					}
				}
			}
		});

		// Once bound, the table's context menu can no longer be set directly; JavaFX throws if a
		// bound property is set.
		getResultsTable().getTableView().contextMenuProperty()
				.bind(new StressResultsContextMenuBinding(getResultsTable().getSelectionModel().selectedItemProperty()));

		getExposureSummaryTable().getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<ExposureSummaryRow>()
				{
					@Override
					public void changed(
							ObservableValue<? extends ExposureSummaryRow> observable,
							ExposureSummaryRow exposureSummaryRow, ExposureSummaryRow newValue)
					{
						// For example, account 12345 gives "Exposure Summary - 12345", followed by
						// the suffix that ExposureSummaryUtil builds for the selected summary row.
						final StringBuilder title = new StringBuilder("Exposure Summary");
						if (getResultsTable().getSelectionModel().getSelectedItem() != null)
						{
							title.append(" - ").append(
									(getResultsTable().getSelectionModel().getSelectedItem().accountIdProperty()
											.getValue()).getAccountNumber());
						}

						if (newValue != null)
						{
							title.append(ExposureSummaryUtil.generateExposureSummaryTitle(newValue.getProxy()));
						}

						setExposureSummaryTitle(title.toString());
					}
				});

		//
		// Recalcs
		//
		getResultsTable().getItems().addListener(getRecalcListener());
		getIncludeLinkedAccountsSelection().addListener(getRecalcListener());
	}

	public abstract TableViewFooterWidget<StressPictureResultRow> getResultsTable();

	public abstract AbstractStringTableGenerator getResultsTableGenerator();

	public abstract AbstractExposureSummaryTable getExposureSummaryTable();

	public abstract GrossEquityPositionsTable getStressedNonLodgedHoldingsTable();

	public abstract GrossEquityPositionsTable getSodNonLodgedHoldingsTable();

	public abstract void loadWidgetContext(WidgetContext widgetContext);

	public abstract void saveWidgetContext(WidgetContext widgetContext);

	public abstract void setResultsTitle(String title);

	public abstract void setExposureSummaryTitle(String title);

	public abstract void updateSums();

	/**
	 * A missing key leaves the checkbox as it is; any stored value other than "true" (case
	 * ignored) unchecks it.
	 */
	void applyCheckBoxSavedContext(WidgetContext widgetContext, String key, CheckBox checkBox)
	{
		if (widgetContext.getUserData(key) != null)
		{
			checkBox.setSelected(widgetContext.getUserData(key).equalsIgnoreCase("true"));
		}
	}

	void fireShowAccountEvent(StressPictureResultRow selectedItem)
	{
		// A fresh AccountProxy is built with four fields copied from the row; the event also
		// carries the row's stressed picture id.
		AccountProxy account =
				EntityProxy.createProxy(AccountProxy.class);
		account.accountIdProperty().setValue(selectedItem.accountIdProperty().getValue());
		account.accountNameProperty().setValue(selectedItem.accountNameProperty().getValue());
		account.adviserCodeIdProperty().setValue(selectedItem.adviserCodeIdProperty().getValue());
		account.branchIdProperty().setValue(selectedItem.branchIdProperty().getValue());

		eventBus.post(new RiskShowAccountEvent(account, selectedItem.stressedRiskPictureId().get()));
	}

	public void clearResults()
	{
		// Each row is destroyed before the list is cleared; clearing the list then triggers the
		// recalc listener.
		for (StressPictureResultRow stressPictureResultRow : getResultsTable().getItems())
		{
			stressPictureResultRow.destroy();
		}
		getResultsTable().getItems().clear();
		getResultsTable().getSelectionModel().clearSelection();
	}

	public void setResults(List<StressTestAccountPictureResultProxy> response)
	{
		List<StressPictureResultRow> rows = new ArrayList<>();
		for (StressTestAccountPictureResultProxy proxy : response)
		{
			rows.add(convertAccountPictureResult(proxy));
		}

		// setAll replaces the contents in a single change, so the recalc listener fires once
		// rather than once per row.
		getResultsTable().getItems().setAll(rows);
	}

	public abstract StressPictureResultRow convertAccountPictureResult(StressTestAccountPictureResultProxy proxy);

	public void destroy()
	{
		clearResults();
	}

	public void clearExposureSummary()
	{
		//
		// Clear things out
		//
		getExposureSummaryTable().getSelectionModel().clearSelection();
		for (ExposureSummaryRow exposureSummaryRow : getExposureSummaryTable().getItems())
		{
			exposureSummaryRow.dispose();
		}
	}

	public RiskStressTabWidget getStressTabWidget()
	{
		return stressTabWidget;
	}

	public EventBus getEventBus()
	{
		return eventBus;
	}

	public RiskContext getRiskContext()
	{
		// The provider is asked on every call instead of the context being held in a field.
		return riskContextProvider.get();
	}

	public ObservableValue<Boolean> getIncludeLinkedAccountsSelection()
	{
		return includeLinkedAccountsSelection;
	}

	public InvalidationListener getRecalcListener()
	{
		return recalcListener;
	}

	/**
	 * Called for each selection change, including a null selection; every detail table is emptied
	 * first, then refilled only when a row is selected.
	 */
	protected void onStressedAccountResultSelected(final StressPictureResultRow stressPictureResultRow)
	{
		if (requestHandle != null)
		{
			requestHandle.cancel();
		}

		// Risk Holdings
		getExposureSummaryTable().getSelectionModel().clearSelection();
		// Selection is cleared before the rows are disposed, so no listener runs against a
		// disposed row.
		getExposureSummaryTable().disposeRows();
		getExposureSummaryTable().getItems().clear();
		setExposureSummaryTitle("Exposure Summary");

		// Subclasses may return null for either holdings table, so each one is checked before use.
		GrossEquityPositionsTable sodNonLodgedHoldingsTable = getSodNonLodgedHoldingsTable();
		if (sodNonLodgedHoldingsTable != null)
		{
			sodNonLodgedHoldingsTable.getItems().clear();
		}

		GrossEquityPositionsTable stressedNonLodgedHoldingsTable = getStressedNonLodgedHoldingsTable();
		if (stressedNonLodgedHoldingsTable != null)
		{
			stressedNonLodgedHoldingsTable.getItems().clear();
		}

		// Risk Holdings
		if (stressPictureResultRow != null)
		{
			// The account id is held in a final local so that the asynchronous callback can build
			// the title from it.
			final AccountIdProxy accountId = stressPictureResultRow.accountIdProperty().getValue();
			requestHandle = getRiskContext().getAccountExposuresForStress(accountId,
					stressPictureResultRow.stressedRiskPictureId().get())
					.fire(new AbstractReceiver<StressTestAccountExposuresBeanProxy>(getStressTabWidget()
							.getWidgetProgress(), getStressTabWidget().getNode())
					{
						@Override
						public void onSuccess(StressTestAccountExposuresBeanProxy response)
						{
							setExposureSummaryTitle(new StringBuilder("Exposure Summary - ").append(accountId.getAccountNumber())
									.toString());
							// The three labels are paired in order with the SOD, stressed and
							// current summaries.
							getExposureSummaryTable().setData(
									Arrays.asList("SOD", response.getStressTestName(), "CURRENT"),
									Arrays.asList(
											response.getSodExposureSummary(),
											response.getStressedExposureSummary(),
											response.getCurrentExposureSummary()));
						}
					});

			// Unlike the exposure summary, the holdings tables are filled straight away from the
			// row's own data, without waiting for the request.
			if (stressedNonLodgedHoldingsTable != null)
			{
				stressedNonLodgedHoldingsTable.getItems().setAll(stressPictureResultRow.stressedNonLodgedHoldingsProperty());
			}

			if (sodNonLodgedHoldingsTable != null)
			{
				sodNonLodgedHoldingsTable.getItems().setAll(stressPictureResultRow.sodNonLodgedHoldingsProperty());
			}
		}
	}
}
