/*
 * Shows broker issuer residencies in a table and passes add, edit and cancel actions to
 * IssuerResidencyPresenter. The constructor binds the FXML, then sets up the columns, a context
 * menu for each row and a double-click handler, all on the same table. Editing by double-click or
 * context menu is offered only to subjects granted ACCOUNT_EDIT_ISSUER_RESIDENCY. The FXML button
 * handlers call the presenter directly.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.misc;

import au.com.bravitro.trademax.client.domain.broker.BrokerIssuerResidencyProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.annotation.Nonnull;

import org.apache.shiro.SecurityUtils;

/**
 * The view for the issuer residency list.
 */
public class IssuerResidencyView extends AbstractFXView<IssuerResidencyPresenter> {

	@FXML
	TableView<BrokerIssuerResidencyProxy> issuerResidencyTableView;

	@FXML
	private TableColumn<BrokerIssuerResidencyProxy, String> issuerCodeColumn;

	@FXML
	private TableColumn<BrokerIssuerResidencyProxy, String> issuerNameColumn;

	@FXML
	private TableColumn<BrokerIssuerResidencyProxy, String> residencyColumn;

	@FXML
	private TableColumn<BrokerIssuerResidencyProxy, String> currentColumn;

	@FXML
	Button addButton;

	@FXML
	Button editButton;

	/**
	 * Constructs a view.
	 */
	public IssuerResidencyView() {
		// This call must come first because it fills the @FXML fields that the next three calls
		// use.
		initWidget(FXBinder.createAndBindUi(this));
		initTableView();
		setContextMenu();
		addMouseClickHandler();
	}

	private void initTableView() {
		issuerResidencyTableView
				.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

		// Each value factory returns the proxy's own property rather than a copied string, so a
		// cell can follow later changes to that property.
		issuerCodeColumn
				.setCellValueFactory(new ObservableValueFactory<BrokerIssuerResidencyProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							BrokerIssuerResidencyProxy value) {
						return value.issuerCodeProperty();
					}
				});

		issuerNameColumn
				.setCellValueFactory(new ObservableValueFactory<BrokerIssuerResidencyProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							BrokerIssuerResidencyProxy value) {
						return value.issuerNameProperty();
					}
				});

		residencyColumn
				.setCellValueFactory(new ObservableValueFactory<BrokerIssuerResidencyProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							BrokerIssuerResidencyProxy value) {
						return value.residencyProperty();
					}
				});
		currentColumn
				.setCellValueFactory(new ObservableValueFactory<BrokerIssuerResidencyProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(
							BrokerIssuerResidencyProxy value) {
						return value.currentFlagProperty();
					}
				});
		// The Current column stores a raw flag and shows it as a word.
		currentColumn
				.setCellFactory(new Callback<TableColumn<BrokerIssuerResidencyProxy, String>, TableCell<BrokerIssuerResidencyProxy, String>>() {
					@Override
					public TableCell<BrokerIssuerResidencyProxy, String> call(
							TableColumn<BrokerIssuerResidencyProxy, String> tableColumn) {
						return new AbstractTableCell<BrokerIssuerResidencyProxy, String>() {
							@Override
							protected void updateItemNotEmpty(@Nonnull String value) {
								// The test ignores case, so "Y" and "y" both show "Yes". Any other
								// value that reaches here, such as "N" or "", shows "No".
								setText("Y".equalsIgnoreCase(value) ? "Yes" : "No");
							}
						};
					}
				});

	}

	private void addMouseClickHandler() {
		issuerResidencyTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Only a click count of exactly 2 opens the editor, so a third rapid click (count
				// 3) does nothing.
				if (mouseEvent.getClickCount() == 2) {
					BrokerIssuerResidencyProxy residencyProxy = issuerResidencyTableView.getSelectionModel()
							.getSelectedItem();
					// The selection is null when nothing is selected, so that case opens no
					// editor.
					if (residencyProxy != null
							&& SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_ISSUER_RESIDENCY)) {
						getPresenter().editResidency(residencyProxy);
					}
				}
			}
		});
	}

	/**
	 * Sets a context menu to add or edit residencies.
	 */
	private void setContextMenu() {
		issuerResidencyTableView.setRowFactory(new Callback<TableView<BrokerIssuerResidencyProxy>, TableRow<BrokerIssuerResidencyProxy>>() {
			@Override
			public TableRow<BrokerIssuerResidencyProxy> call(TableView<BrokerIssuerResidencyProxy> brokerTableView) {
				// Each row keeps its own menu items and menu across item changes. The handlers
				// below are rebound on each update rather than created once.
				return new TableRow<BrokerIssuerResidencyProxy>() {

					final MenuItem add = new MenuItem("Add");
					final MenuItem edit = new MenuItem("Edit");
					final ContextMenu contextMenu = new ContextMenu(add, edit);

					/**
					 *{@inheritDoc}
					 * <p>
					 * Builds a context menu for this table row.
					 */
					@Override
					protected void updateItem(final BrokerIssuerResidencyProxy residencyProxy, boolean empty) {
						super.updateItem(residencyProxy, empty);

						// Empty rows get no context menu. Rebinding here makes Edit act on the
						// proxy now in the row, not on one the row showed earlier.
						if (!empty && residencyProxy != null) {
							add.setOnAction(new EventHandler<ActionEvent>() {
								@Override
								public void handle(ActionEvent actionEvent) {
									getPresenter().addResidency();
								}
							});

							edit.setOnAction(new EventHandler<ActionEvent>() {
								@Override
								public void handle(ActionEvent actionEvent) {
									getPresenter().editResidency(residencyProxy);
								}
							});

							// The permission is read again on every row update, so a change in
							// permissions takes effect the next time a row refreshes. Add is
							// disabled under the same permission as Edit.
							add.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_ISSUER_RESIDENCY));
							edit.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_ISSUER_RESIDENCY));
							setContextMenu(contextMenu);
						} else {
							setContextMenu(null);
						}
					}
				};
			}
		});
	}

	@FXML
	public void onAdd() {
		getPresenter().addResidency();
	}

	@FXML
	public void onEdit() {
		// The selected item is passed unchecked, so it is null when no row is selected.
		getPresenter().editResidency(issuerResidencyTableView.getSelectionModel()
				.getSelectedItem());
	}

	@FXML
	public void onCancel() {
		getPresenter().onCancel();
	}
}
