/*
 * Shows a company's management as a two-column table of names and designations, reloaded whenever
 * the selected security changes. The constructor configures the table once: a fixed resize policy,
 * no focus or selection, a width listener that hides the header, and cell factories that read each
 * row's name and designation properties. On a security change, the table is emptied and disabled,
 * any pending request from this widget is cancelled, and a new management-info request is fired.
 * Its receiver installs the returned list and re-enables the table. onStop detaches the width
 * listener.
 */
package au.com.bravitro.trademax.client.widget.companydetails.summary;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.ris.ManagementInfoProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.NullTableViewSelectionModel;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;

public class ManagementSubWidget extends AbstractSubWidget {

	@FXML
	TableView<ManagementInfoProxy> managementTable;

	@FXML
	TableColumn<ManagementInfoProxy, String> nameColumn;

	@FXML
	TableColumn<ManagementInfoProxy, String> designationColumn;

	private final Provider<CompanyContext> companyContextProvider;

	/**
	 * Held in a field so that onStop can remove the same listener instance the constructor added.
	 */
	private ChangeListener<Number> tableWidthListener;

	/**
	 * Handle of the latest request, kept so that a later security change can cancel it before its
	 * result fills the table.
	 */
	private RequestHandle requestHandle;

	@Inject
	public ManagementSubWidget(final Provider<CompanyContext> companyContextProvider) {
		this.companyContextProvider = companyContextProvider;

		// Setup the managementTable
		managementTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		managementTable.setFocusTraversable(false);
		managementTable.setSelectionModel(new NullTableViewSelectionModel<ManagementInfoProxy>(managementTable));

		// Collapse and hide the table header once the table gets a width
		tableWidthListener = new ChangeListener<Number>() {
			@Override
			public void changed(final ObservableValue<? extends Number> observableValue, final Number oldValue,
					final Number newValue) {
				// The visibility check turns later width changes into no-ops once the header has
				// been collapsed.
				Pane header = (Pane) managementTable.lookup("TableHeaderRow");

				if (header.isVisible()) {
					// All three heights are zeroed as well as hiding the header, because an
					// invisible but managed node still takes up layout space.
					header.setMaxHeight(0);
					header.setPrefHeight(0);
					header.setMinHeight(0);
					header.setVisible(false);
				}
			}
		};
		managementTable.widthProperty().addListener(tableWidthListener);

		nameColumn.setCellValueFactory(new ObservableValueFactory<ManagementInfoProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final ManagementInfoProxy value) {
				return value.nameProperty();
			}
		});
		designationColumn.setCellValueFactory(new ObservableValueFactory<ManagementInfoProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final ManagementInfoProxy value) {
				return value.designationProperty();
			}
		});
	}

	@Override
	public void onStop() {
		managementTable.widthProperty().removeListener(tableWidthListener);
		super.onStop();
	}

	@Override
	protected void onSecurityCodeChanged(final String securityCode, final InstrumentId instrumentId) {
		// Clearing first stops the previous security's rows from showing while the new request is
		// in flight.
		managementTable.getItems().clear();
		managementTable.setDisable(true);

		/*
		 * If there is still a request already sent by this widget then cancel
		 * it.
		 */
		if (requestHandle != null) {
			requestHandle.cancel();
		}

		// The table stays disabled until the receiver's onSuccess or onComplete runs.
		requestHandle = companyContextProvider.get()
				.getManagementInfo(securityCode)
				.fire(new AbstractRisReceiver<List<ManagementInfoProxy>>(getWidgetProgress(), asNode()) {
					@Override
					public void onSuccess(final List<ManagementInfoProxy> managementInfos) {
						managementTable.setDisable(false);

						ObservableList<ManagementInfoProxy> observableInfos = FXCollections
								.observableList(managementInfos);

						managementTable.setItems(observableInfos);
					}

					@Override
					public void onComplete() {
						// re-enable the table once the request has completed
						managementTable.setDisable(false);
						super.onComplete();
					}
				});
	}
}
