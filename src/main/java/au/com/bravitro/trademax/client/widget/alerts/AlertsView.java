/*
 * Builds the alerts table and its buttons for AlertsPresenter. The constructor binds the UI, wires
 * each column to an AlertProxy property and ties the edit, delete, activate and deactivate buttons
 * to the table selection. The presenter supplies the row list through setAlerts and uses
 * getSelectedAlertId and selectAlertById to keep the selection across reloads. The action methods
 * forward presses to the presenter, passing the selected alert where one is needed.
 */
package au.com.bravitro.trademax.client.widget.alerts;

import au.com.bravitro.trademax.client.domain.alerts.AlertProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;

import com.google.inject.Inject;

import java.util.Date;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class AlertsView extends AbstractFXView<AlertsPresenter> {

	public TableView<AlertProxy> alerts;

	public TableColumn<AlertProxy, String> description;

	public TableColumn<AlertProxy, String> instrument;

	public TableColumn<AlertProxy, Date> lastTriggered;

	public TableColumn<AlertProxy, Boolean> active;

	public TableColumn<AlertProxy, Boolean> notifyBySMS;

	public TableColumn<AlertProxy, Boolean> notifyByEmail;

	public TableColumn<AlertProxy, String> alertType;

	public Button editButton;

	public Button deleteButton;

	public Button activateButton;

	public Button deactivateButton;

	@Inject
	public AlertsView() {
		// The public fields are dereferenced straight after this call, so createAndBindUi must
		// have set them from the UI definition.
		initWidget(FXBinder.createAndBindUi(this));

		Styles.alignHeaderLeft(alertType);
		Styles.alignHeaderLeft(description);
		Styles.alignHeaderLeft(instrument);
		Styles.alignHeaderLeft(lastTriggered);
		Styles.alignHeaderLeft(active);
		Styles.alignHeaderLeft(notifyByEmail);
		Styles.alignHeaderLeft(notifyBySMS);

		// Constrained resizing makes the columns share the table's width instead of leaving spare
		// space or a horizontal scrollbar.
		alerts.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

		TableView.TableViewSelectionModel<AlertProxy> selectionModel = alerts.selectionModelProperty().get();

		ReadOnlyObjectProperty<AlertProxy> selectedItem = selectionModel.selectedItemProperty();
		// One binding drives all four selection buttons: each is disabled whenever no row is
		// selected, and the handlers below still check for null before calling the presenter.
		BooleanBinding nothingSelected = Bindings.isNull(selectedItem);
		deleteButton.disableProperty().bind(nothingSelected);
		activateButton.disableProperty().bind(nothingSelected);
		deactivateButton.disableProperty().bind(nothingSelected);
		editButton.disableProperty().bind(nothingSelected);

		description.setCellValueFactory(new ObservableValueFactory<AlertProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(AlertProxy value) {
				return value.descriptionProperty();
			}
		});

		instrument.setCellValueFactory(new ObservableValueFactory<AlertProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(AlertProxy value) {
				// Shows code.exchange only when both parts are present, e.g. security code ABC on
				// an exchange displayed as XYZ gives ABC.XYZ; otherwise the cell gets an empty
				// wrapper holding null. The wrapper is a one-off value, so unlike the other
				// columns it does not follow later changes to the proxy's properties.
				if (value.securityCodeProperty().getValue() != null && value.exchangeProperty().getValue() != null) {
					return new ReadOnlyStringWrapper(new StringBuilder(String.valueOf(value.securityCodeProperty().getValue())).append(".")
							.append(value.exchangeProperty().getValue().getDisplayName()).toString());
				}
				return new ReadOnlyStringWrapper();
			}
		});

		lastTriggered.setCellValueFactory(new ObservableValueFactory<AlertProxy, Date>() {

			@Override
			protected ObservableValue<Date> getObservableValue(AlertProxy value) {
				return value.lastTriggerDateProperty();
			}
		});

		alertType.setCellValueFactory(new ValueFactory<AlertProxy, String>() {

			@Override
			protected String getValue(AlertProxy value) {
				// Maps the enum to a label through a plain value factory; any type outside the two
				// cases yields null and shows no text.
				switch (value.alertTypeProperty().get()) {
				case PRICE_VOLUME:
					return "Price/Volume";
				case COMPANY_NEWS:
					return "Company News";
				}
				return null;
			}
		});

		// The cell factory only controls display: the value still comes from
		// lastTriggerDateProperty above, and updateItemNotEmpty, as its @Nonnull parameter states,
		// receives a non-null date that Formats.dateTime turns into text.
		lastTriggered.setCellFactory(new Callback<TableColumn<AlertProxy, Date>, TableCell<AlertProxy, Date>>() {

			@Override
			public TableCell<AlertProxy, Date> call(TableColumn<AlertProxy, Date> column) {
				return new AbstractTableCell<AlertProxy, Date>() {

					@Override
					protected void updateItemNotEmpty(@Nonnull Date date) {
						setText(Formats.dateTime(date));
					}
				};
			}
		});

		active.setCellValueFactory(new ObservableValueFactory<AlertProxy, Boolean>() {

			@Override
			protected ObservableValue<Boolean> getObservableValue(AlertProxy value) {
				return value.activeProperty();
			}
		});

		notifyBySMS.setCellValueFactory(new ObservableValueFactory<AlertProxy, Boolean>() {

			@Override
			protected ObservableValue<Boolean> getObservableValue(AlertProxy value) {
				return value.notifyBySMSProperty();
			}
		});

		notifyByEmail.setCellValueFactory(new ObservableValueFactory<AlertProxy, Boolean>() {

			@Override
			protected ObservableValue<Boolean> getObservableValue(AlertProxy value) {
				return value.notifyByEmailProperty();
			}
		});
	}

	public void setAlerts(ObservableList<AlertProxy> alerts) {
		this.alerts.setItems(alerts);
	}

	/**
	 * A null id, or one not found among the current items, leaves the selection untouched;
	 * otherwise the first matching row is selected and the search stops.
	 */
	public void selectAlertById(Integer id) {
		if (id != null) {
			for (AlertProxy proxy : this.alerts.getItems()) {
				if (id.equals(proxy.idProperty().getValue())) {
					this.alerts.getSelectionModel().select(proxy);
					break;
				}
			}

		}
	}

	/**
	 * Returns null when nothing is selected, or when the selected proxy has no id.
	 */
	public Integer getSelectedAlertId() {
		AlertProxy selected = this.alerts.getSelectionModel().getSelectedItem();
		return (selected != null ? selected.idProperty().getValue() : null);
	}

	/**
	 * Creating an alert needs no selection, so the two create handlers forward directly.
	 */
	public void newCompanyNewsAlert(ActionEvent actionEvent) {
		getPresenter().newCompanyNewsAlert();
	}

	public void newPriceVolumeAlert(ActionEvent actionEvent) {
		getPresenter().newPriceVolumeAlert();
	}

	/**
	 * Edit, delete, activate and deactivate each read the current table selection and call the
	 * presenter only when a row is selected.
	 */
	public void editAlert(ActionEvent actionEvent) {
		AlertProxy selectedItem = alerts.getSelectionModel().getSelectedItem();
		if (selectedItem != null) {
			getPresenter().editAlert(selectedItem);
		}
	}

	public void deleteAlert(ActionEvent actionEvent) {
		AlertProxy selectedItem = alerts.getSelectionModel().getSelectedItem();
		if (selectedItem != null) {
			getPresenter().deleteAlert(selectedItem);
		}
	}

	public void activateAlert(ActionEvent actionEvent) {
		AlertProxy selectedItem = alerts.getSelectionModel().getSelectedItem();
		if (selectedItem != null) {
			getPresenter().activateAlert(selectedItem);
		}
	}

	public void deactivateAlert(ActionEvent actionEvent) {

		AlertProxy selectedItem = alerts.getSelectionModel().getSelectedItem();
		if (selectedItem != null) {
			getPresenter().deactivateAlert(selectedItem);
		}
	}

	public void done(ActionEvent actionEvent) {
		getPresenter().done();
	}

}
