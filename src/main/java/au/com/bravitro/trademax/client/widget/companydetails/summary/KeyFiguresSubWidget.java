/*
 * Shows a company's key figures and yields in two tables that use the same four columns: a name, a
 * current value and two period values. The constructor configures both tables and binds each
 * column to one property of CompanyKeyFigureProxy, drawing the value columns with
 * ColoredAbbreviatedStringCell. On a security change the tables are emptied and disabled, any
 * previous request is cancelled, and a key-figures request is fired. Its success callback sets the
 * period headers and rows, and its completion callback re-enables both tables.
 */
package au.com.bravitro.trademax.client.widget.companydetails.summary;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.ris.CompanyKeyFigureProxy;
import au.com.bravitro.trademax.client.domain.ris.CompanyKeyFiguresProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.cell.ColoredAbbreviatedStringCell;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.NullTableViewSelectionModel;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;
import javafx.scene.control.skin.TableHeaderRow;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Skin;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class KeyFiguresSubWidget extends AbstractSubWidget {

	private final Provider<CompanyContext> companyContextProvider;

	/**
	 * Main table; its period1 and period2 column headers are renamed from each response.
	 */
	@FXML
	TableView<CompanyKeyFigureProxy> keyFiguresTable;

	@FXML
	TableColumn<CompanyKeyFigureProxy, String> nameColumn;

	@FXML
	TableColumn<CompanyKeyFigureProxy, String> currentColumn;

	@FXML
	TableColumn<CompanyKeyFigureProxy, String> period1Column;

	@FXML
	TableColumn<CompanyKeyFigureProxy, String> period2Column;

	/**
	 * Table of yields; the skin listener in the constructor hides its header row, so its column
	 * headers never show.
	 */
	@FXML
	TableView<CompanyKeyFigureProxy> yieldsTable;

	@FXML
	TableColumn<CompanyKeyFigureProxy, String> yieldNameColumn;

	@FXML
	TableColumn<CompanyKeyFigureProxy, String> yieldCurrentColumn;

	@FXML
	TableColumn<CompanyKeyFigureProxy, String> yieldPeriod1Column;

	@FXML
	TableColumn<CompanyKeyFigureProxy, String> yieldPeriod2Column;

	/**
	 * Handle of the last key-figures request, kept so the next security change can cancel it.
	 */
	private RequestHandle requestHandle;

	@Inject
	public KeyFiguresSubWidget(Provider<CompanyContext> companyContextProvider) {
		this.companyContextProvider = companyContextProvider;

		// Both tables get the same shared resize policy, are skipped by focus traversal, and get a
		// NullTableViewSelectionModel bound to that table.
		keyFiguresTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		keyFiguresTable.setFocusTraversable(false);
		keyFiguresTable.setSelectionModel(new NullTableViewSelectionModel<CompanyKeyFigureProxy>(keyFiguresTable));

		// Hide the header row of the yields table once its skin is available
		yieldsTable.skinProperty().addListener((ChangeListener<Skin<?>>) (observable, oldSkin, newSkin) -> {
			// The skin exists only once the table is shown, hence the listener. Zero min, pref and
			// max height plus invisibility make the header take no space. The header row is the
			// table's node with the column-header-background style class.
			TableHeaderRow headerRow = (TableHeaderRow) newSkin.getNode().lookup(".column-header-background");
			headerRow.setMinHeight(0);
			headerRow.setPrefHeight(0);
			headerRow.setMaxHeight(0);
			headerRow.setVisible(false);
		});

		yieldsTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		yieldsTable.setFocusTraversable(false);
		yieldsTable.setSelectionModel(new NullTableViewSelectionModel<CompanyKeyFigureProxy>(yieldsTable));

		// Each column is bound by overriding getObservableValue to return one property of the
		// row's proxy; the name columns keep the default cell.
		nameColumn.setCellValueFactory(new ObservableValueFactory<CompanyKeyFigureProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(CompanyKeyFigureProxy value) {
				return value.nameValueProperty();
			}
		});

		currentColumn.setCellValueFactory(new ObservableValueFactory<CompanyKeyFigureProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(CompanyKeyFigureProxy value) {
				return value.currentValueProperty();
			}
		});

		// Every value column in both tables gets a new ColoredAbbreviatedStringCell(true) for each
		// cell the table requests.
		currentColumn.setCellFactory(new Callback<TableColumn<CompanyKeyFigureProxy, String>, TableCell<CompanyKeyFigureProxy, String>>() {

			@Override
			public TableCell<CompanyKeyFigureProxy, String> call(TableColumn<CompanyKeyFigureProxy, String> param) {
				return new ColoredAbbreviatedStringCell(true);
			}
		});

		period1Column.setCellValueFactory(new ObservableValueFactory<CompanyKeyFigureProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(CompanyKeyFigureProxy value) {
				return value.period1ValueProperty();
			}
		});

		period1Column.setCellFactory(new Callback<TableColumn<CompanyKeyFigureProxy, String>, TableCell<CompanyKeyFigureProxy, String>>() {

			@Override
			public TableCell<CompanyKeyFigureProxy, String> call(TableColumn<CompanyKeyFigureProxy, String> param) {
				return new ColoredAbbreviatedStringCell(true);
			}
		});

		period2Column.setCellValueFactory(new ObservableValueFactory<CompanyKeyFigureProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(CompanyKeyFigureProxy value) {
				return value.period2ValueProperty();
			}
		});

		period2Column.setCellFactory(new Callback<TableColumn<CompanyKeyFigureProxy, String>, TableCell<CompanyKeyFigureProxy, String>>() {

			@Override
			public TableCell<CompanyKeyFigureProxy, String> call(TableColumn<CompanyKeyFigureProxy, String> param) {
				return new ColoredAbbreviatedStringCell(true);
			}
		});

		// The yields columns repeat the key-figures wiring exactly, mapping name, current, period1
		// and period2 to the same proxy properties.
		yieldNameColumn.setCellValueFactory(new ObservableValueFactory<CompanyKeyFigureProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(CompanyKeyFigureProxy value) {
				return value.nameValueProperty();
			}
		});

		yieldCurrentColumn.setCellValueFactory(new ObservableValueFactory<CompanyKeyFigureProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(CompanyKeyFigureProxy value) {
				return value.currentValueProperty();
			}
		});

		yieldCurrentColumn.setCellFactory(new Callback<TableColumn<CompanyKeyFigureProxy, String>, TableCell<CompanyKeyFigureProxy, String>>() {

			@Override
			public TableCell<CompanyKeyFigureProxy, String> call(TableColumn<CompanyKeyFigureProxy, String> param) {
				return new ColoredAbbreviatedStringCell(true);
			}
		});

		yieldPeriod1Column.setCellValueFactory(new ObservableValueFactory<CompanyKeyFigureProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(CompanyKeyFigureProxy value) {
				return value.period1ValueProperty();
			}
		});

		yieldPeriod1Column.setCellFactory(new Callback<TableColumn<CompanyKeyFigureProxy, String>, TableCell<CompanyKeyFigureProxy, String>>() {

			@Override
			public TableCell<CompanyKeyFigureProxy, String> call(TableColumn<CompanyKeyFigureProxy, String> param) {
				return new ColoredAbbreviatedStringCell(true);
			}
		});

		yieldPeriod2Column.setCellValueFactory(new ObservableValueFactory<CompanyKeyFigureProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(CompanyKeyFigureProxy value) {
				return value.period2ValueProperty();
			}
		});

		yieldPeriod2Column.setCellFactory(new Callback<TableColumn<CompanyKeyFigureProxy, String>, TableCell<CompanyKeyFigureProxy, String>>() {

			@Override
			public TableCell<CompanyKeyFigureProxy, String> call(TableColumn<CompanyKeyFigureProxy, String> param) {
				return new ColoredAbbreviatedStringCell(true);
			}
		});

	}

	@Override
	protected void onSecurityCodeChanged(String securityCode, InstrumentId instrumentId) {
		// Emptying and disabling both tables before the request means no rows from the previous
		// security stay visible or usable while the new one loads.
		keyFiguresTable.getItems().clear();
		keyFiguresTable.setDisable(true);
		yieldsTable.getItems().clear();
		yieldsTable.setDisable(true);

		// Cancels the request still outstanding for the previous code, if any, before the handle
		// is replaced.
		if (requestHandle != null) {
			requestHandle.cancel();
		}
		requestHandle = companyContextProvider.get().getKeyFigures(securityCode)
				.fire(new AbstractRisReceiver<CompanyKeyFiguresProxy>(getWidgetProgress(), asNode()) {
					@Override
					public void onSuccess(CompanyKeyFiguresProxy response) {

						// Only the key-figures table's period headers come from the response; the
						// yields table's period columns keep their current headers, which are
						// hidden.
						period1Column.setText(response.getPeriodHeader1());
						period2Column.setText(response.getPeriodHeader2());
						// Replacing the item lists, rather than adding to them, shows only the
						// rows of this response.
						keyFiguresTable.setItems(FXCollections.observableList(response.getKeyFigures()));
						yieldsTable.setItems(FXCollections.observableList(response.getYields()));
					}

					@Override
					public void onComplete() {
						// Re-enables the two tables disabled in onSecurityCodeChanged, then hands
						// over to the base receiver's completion handling.
						keyFiguresTable.setDisable(false);
						yieldsTable.setDisable(false);
						super.onComplete();
					}
				});
	}

}
