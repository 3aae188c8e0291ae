/*
 * Builds the dialog's JavaFX controls from FXML, ties each table column to one property of a
 * transaction detail proxy, and renders dates and decimals through shared cell factories. User
 * actions flow to the presenter: a HIN selection change calls onHinChange and the close button
 * calls onClose, while the presenter writes back into the package-visible fields security and
 * chessDetailTableView and the public hinCombo. Rows whose transaction reference holds "Total" get
 * an extra style class. Export turns the current table items into a fixed fourteen-column table
 * and hands it to the CSV exporter.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings.chess;

import au.com.bravitro.trademax.client.domain.broker.BrokerHinSbnProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerSponsHoldingTxnDetailProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

public class ChessDetailsView extends AbstractFXView<ChessDetailsPresenter> {

	/**
	 * Filled and refilled by the presenter; its item list is also what handleExport writes out.
	 */
	@FXML TableView<BrokerSponsHoldingTxnDetailProxy> chessDetailTableView;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, String> typeColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, String> transactionColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, String> detailsColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, Date> dateColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, BigDecimal> registeredUnitsColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, BigDecimal> availableUnitsColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, BigDecimal> reservedUnitsColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, BigDecimal> pendingBuyUnitsColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, BigDecimal> postAllocationUnitsColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, BigDecimal> sellOrderPendingUnitsColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, BigDecimal> chessPendingInUnitsColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, BigDecimal> chessPendingOutUnitsColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, BigDecimal> chessPendingReservedUnitsColumn;
	@FXML TableColumn<BrokerSponsHoldingTxnDetailProxy, BigDecimal> sellPendingAllocUnitsColumn;
	/**
	 * Holds the security code set by start; onHinChange reads it back to build the reload request,
	 * so this field is where the dialog keeps that value.
	 */
	@FXML TextField security;
	@FXML Button closeButton;
	@FXML Button exportButton;

	/**
	 * Its items come from the HIN/SBN reply; the selection listener set in the constructor turns
	 * every selection change into a reload request.
	 */
	@FXML public ComboBox<BrokerHinSbnProxy> hinCombo;


  /**
   * Receives the table that handleExport assembles.
   */
  private final CsvExporter csvExporter;

  /**
   * Formats export dates as a two-digit day, a two-digit month and a four-digit year, separated by
   * slashes.
   */
  private static final SimpleDateFormat DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");

  @Inject
  public ChessDetailsView(CsvExporter csvExporter) {
    this.csvExporter = csvExporter;

    // Must come first, because every statement after it reads the @FXML fields that this binding
    // fills in.
    initWidget(FXBinder.createAndBindUi(this));

    // Each factory below returns the proxy's property itself, as the ObservableValueFactory hook
    // requires, tying one column to one field of the row.
    dateColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, Date>() {
      @Override protected ObservableValue<Date> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.txnDateProperty();
      }
    });

    typeColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, String>() {
      @Override protected ObservableValue<String> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.txnTypeProperty();
      }
    });

    transactionColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, String>() {
      @Override protected ObservableValue<String> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.txnRefProperty();
      }
    });

    detailsColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, String>() {
      @Override protected ObservableValue<String> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.detailsProperty();
      }
    });

    // The eleven BigDecimal columns from here on follow the same pattern, each reading its own
    // units property.
    registeredUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, BigDecimal>() {
      @Override protected ObservableValue<BigDecimal> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.registeredUnitsProperty();
      }
    });

    availableUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, BigDecimal>() {
      @Override protected ObservableValue<BigDecimal> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.availableUnitsProperty();
      }
    });

    reservedUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, BigDecimal>() {
      @Override protected ObservableValue<BigDecimal> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.reservedUnitsProperty();
      }
    });

    pendingBuyUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, BigDecimal>() {
      @Override protected ObservableValue<BigDecimal> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.pendingBuyUnitsProperty();
      }
    });

    postAllocationUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, BigDecimal>() {
      @Override protected ObservableValue<BigDecimal> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.postAllocUnitsProperty();
      }
    });

    // This column reads orderPendingUnitsProperty; the export uses the same property under the
    // header "Sell Order Pending".
    sellOrderPendingUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, BigDecimal>() {
      @Override protected ObservableValue<BigDecimal> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.orderPendingUnitsProperty();
      }
    });

    chessPendingInUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, BigDecimal>() {
      @Override protected ObservableValue<BigDecimal> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.chessPendingInUnitsProperty();
      }
    });

    chessPendingOutUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, BigDecimal>() {
      @Override protected ObservableValue<BigDecimal> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.chessPendingOutUnitsProperty();
      }
    });

    chessPendingReservedUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, BigDecimal>() {
      @Override protected ObservableValue<BigDecimal> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.chessPendingReservedUnitsProperty();
      }
    });

    sellPendingAllocUnitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerSponsHoldingTxnDetailProxy, BigDecimal>() {
      @Override
      protected ObservableValue<BigDecimal> getObservableValue(BrokerSponsHoldingTxnDetailProxy value) {
        return value.sellPendingAllocUnitsProperty();
      }
    });

    // Only the date column and the eleven decimal columns get formatting cell factories; the type,
    // transaction and details columns keep the table's default cells.
    dateColumn.setCellFactory(new DateCellFactory<BrokerSponsHoldingTxnDetailProxy>());
    registeredUnitsColumn.setCellFactory(new BigDecimalCellFactory<BrokerSponsHoldingTxnDetailProxy>());
    availableUnitsColumn.setCellFactory(new BigDecimalCellFactory<BrokerSponsHoldingTxnDetailProxy>());
    reservedUnitsColumn.setCellFactory(new BigDecimalCellFactory<BrokerSponsHoldingTxnDetailProxy>());
    pendingBuyUnitsColumn.setCellFactory(new BigDecimalCellFactory<BrokerSponsHoldingTxnDetailProxy>());
    postAllocationUnitsColumn.setCellFactory(new BigDecimalCellFactory<BrokerSponsHoldingTxnDetailProxy>());
    sellOrderPendingUnitsColumn.setCellFactory(new BigDecimalCellFactory<BrokerSponsHoldingTxnDetailProxy>());
    chessPendingInUnitsColumn.setCellFactory(new BigDecimalCellFactory<BrokerSponsHoldingTxnDetailProxy>());
    chessPendingOutUnitsColumn.setCellFactory(new BigDecimalCellFactory<BrokerSponsHoldingTxnDetailProxy>());
    chessPendingReservedUnitsColumn.setCellFactory(new BigDecimalCellFactory<BrokerSponsHoldingTxnDetailProxy>());
    sellPendingAllocUnitsColumn.setCellFactory(new BigDecimalCellFactory<BrokerSponsHoldingTxnDetailProxy>());

	  // A null item, as when nothing is selected, shows as an empty string instead of failing on
	  // hinProperty.
	  hinCombo.setConverter(new ComboBoxStringConverter<BrokerHinSbnProxy>() {
		  @Override public String toString(BrokerHinSbnProxy brokerHinSbnProxy) {
			  return brokerHinSbnProxy != null ? brokerHinSbnProxy.hinProperty().get() : "";
		  }
	  });

	  // Also fires for selections made in code, including the default HIN the presenter picks
	  // after loading. It passes null when the selection is cleared, which onHinChange ignores.
	  hinCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BrokerHinSbnProxy>() {
		  @Override public void changed(ObservableValue<? extends BrokerHinSbnProxy> observableValue,
		                                BrokerHinSbnProxy oldHinSbnProxy, BrokerHinSbnProxy newHinSbnProxy) {
			  getPresenter().onHinChange(newHinSbnProxy);
		  }
	  });
	  // Replaces the table's default rows; every row it makes applies the total-row check in
	  // updateItem.
	  setRowFactoryForTotalRow();
  }

	// Styles rows whose transaction reference contains "Total" as total rows
	private void setRowFactoryForTotalRow() {
		// Called once for each row the table creates, not once per item; the returned row then
		// receives items in turn through updateItem.
		chessDetailTableView.setRowFactory(
				new Callback<TableView<BrokerSponsHoldingTxnDetailProxy>, TableRow<BrokerSponsHoldingTxnDetailProxy>>() {
					@Override public TableRow<BrokerSponsHoldingTxnDetailProxy> call(
							TableView<BrokerSponsHoldingTxnDetailProxy> brokerHoldingEnquiryProxyTableView) {
						return new TableRow<BrokerSponsHoldingTxnDetailProxy>() {
							@Override
							protected void updateItem(BrokerSponsHoldingTxnDetailProxy item, boolean empty) {
								// Runs first so the row's item and empty state are current before
								// it is styled.
								super.updateItem(item, empty);
							  // The table reuses rows for other items as it scrolls or reloads.
							  // Removing the class first stops a former total row's style from
							  // sticking to an ordinary row.
							  getStyleClass().remove("portfHoldTotalRow");
								// The match is case-sensitive and partial: a reference of "Sub
								// Total" is styled and "total" is not. Empty rows never are.
								if (!empty && item != null && item.txnRefProperty().get().contains("Total")) {
									getStyleClass().add("portfHoldTotalRow");
								}
							}
						};
					}
				}
		);
	}

  /**
   * Bound from FXML to the close button; closing is left to the presenter, which dismisses the
   * dialog.
   */
  @FXML
  public void handleClose(ActionEvent actionEvent) {
    getPresenter().onClose();
  }

  /**
   * Bound from FXML to the export button. It builds a one-column-per-callback table from the
   * current rows and passes it to the injected exporter.
   */
  @FXML
  public void handleExport(ActionEvent actionEvent) {

    // Reads the live item list, so the export holds whatever the last reply put in the table.
    List<BrokerSponsHoldingTxnDetailProxy> txnDetails = chessDetailTableView.getItems();

    // With no rows, nothing is passed to the exporter.
    if (txnDetails.isEmpty()) {
      return;
    }

    // The callbacks run in the same order as the header list below, one per column, so header i
    // labels the value from callback i; reordering one list without the other mislabels the
    // columns.
    List<Callback<BrokerSponsHoldingTxnDetailProxy, Object>> callbacks = Arrays.asList(
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            Date date = txnDetail.txnDateProperty().get();
            // A missing date gives a null cell instead of a formatted string; this method does not
            // choose how null is written.
            return date != null ? DD_MM_YYYY.format(date) : null;
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.txnRefProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.txnTypeProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            // Decimal values are passed on as they are, without the formatting the table's cell
            // factories apply.
            return txnDetail.registeredUnitsProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.availableUnitsProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.pendingBuyUnitsProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.postAllocUnitsProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.orderPendingUnitsProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override
          public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.sellPendingAllocUnitsProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.reservedUnitsProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.chessPendingInUnitsProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.chessPendingOutUnitsProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.chessPendingReservedUnitsProperty().get();
          }
        },
        new Callback<BrokerSponsHoldingTxnDetailProxy, Object>() {
          @Override public Object call(BrokerSponsHoldingTxnDetailProxy txnDetail) {
            return txnDetail.detailsProperty().get();
          }
        }
    );

    // Fourteen headers pair with the fourteen callbacks. For example, the ninth callback reads
    // sellPendingAllocUnitsProperty and lands under the ninth header, "Sell Pending Allocation".
    CallbackBasedStringTableGenerator<BrokerSponsHoldingTxnDetailProxy> tableGenerator =
        new CallbackBasedStringTableGenerator<BrokerSponsHoldingTxnDetailProxy>(txnDetails,
            Arrays.asList("Date", "Txn Ref", "Type", "Registered", "Available", "Pending Buy",
                "Post Alloc", "Sell Order Pending", "Sell Pending Allocation", "Reserved",
                "Chess Pending In", "Chess Pending Out", "Chess Pending Reserved", "Details"),
            callbacks);

    csvExporter.exportCsv(tableGenerator);
  }
}
