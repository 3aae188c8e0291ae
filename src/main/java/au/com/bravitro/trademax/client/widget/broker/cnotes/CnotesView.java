/*
 * Shows a broker's contract notes in a filterable, sortable table with per-row check boxes,
 * context menus and double-click detail, and passes user actions to a CnotesPresenter. The
 * constructor binds the @FXML controls, then sets up the combo boxes, the table columns, row menus
 * and mouse handling, and finally registers the table with a column-order manager. The presenter
 * feeds rows back through addItemsToView, which also watches each row's select flag. That flag is
 * the state shared between the table, reprintCnotes and updateReprintStatus, which together keep
 * the reprint button enabled only while some row is checked.
 */
package au.com.bravitro.trademax.client.widget.broker.cnotes;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerExchangeProxy;
import au.com.bravitro.trademax.client.domain.types.BuySellTypeProxy;
import au.com.bravitro.trademax.client.domain.types.CnoteStatusTypeProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.CheckBoxCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidgetTableConfig;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import org.apache.shiro.SecurityUtils;

public class CnotesView extends AbstractFXView<CnotesPresenter> {

    @FXML
    TextField accountNumber;

    @FXML
    TextField accountName;

    /**
     * Rows are the presenter's BrokerCnoteProxy objects; the select, reprint and status logic
     * below all read this table's item list directly.
     */
    @FXML
    TableView<BrokerCnoteProxy> cnotesTableView;

    /**
     * Bound to each row's selectProperty, so ticking a box writes straight into the proxy that
     * reprintCnotes later scans.
     */
    @FXML
    TableColumn<BrokerCnoteProxy, Boolean> selectCnoteColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, Integer> cnoteNoColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, Date> createdDateColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, String> securityCodeColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, String> buySellColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, Integer> unitsColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, BigDecimal> priceColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, BigDecimal> netValueColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, BigDecimal> considerationColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, BigDecimal> brokerageColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, BigDecimal> gstColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, BigDecimal> adminFeeColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, String> xrefColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, String> statusColumn;

    @FXML
    TableColumn<BrokerCnoteProxy, Date> settlementDateColumn;

    @FXML
    DateTextField fromDate;

    @FXML
    DateTextField toDate;

    @FXML
    TextField adviser;

    @FXML
    ComboBox<BuySellTypeProxy> cnotesType;

    @FXML
    ComboBox<CnoteStatusTypeProxy> cnotesStatusType;

    @FXML
    ComboBox<BrokerExchangeProxy> exchangeType;

    @FXML
    TextField securityCode;


    @FXML
    Button filterCnotesButton;

    /**
     * Starts disabled in the constructor; only updateReprintStatus enables it, and only users
     * holding the reprint permission can see it.
     */
    @FXML
    Button reprintCnotesButton;

    /**
     * The column-order manager is injected by name; it is used only once, at the end, after the
     * table columns exist.
     */
    @Inject
    public CnotesView(@Named("BrokerTableColumnOrderManager") TableColumnOrderManager brokerTableColumnOrderManager) {

        // The @FXML fields are not assigned anywhere else in this class, so this binding must run
        // before any of the set-up calls that use them.
        this.initWidget(FXBinder.createAndBindUi(this));

        this.fromDate.setDateFormat(Formats.DD_MM_YYYY);
        this.toDate.setDateFormat(Formats.DD_MM_YYYY);
        this.initChoiceBoxes();
        this.initTableView();
        this.setContextMenu();
        this.addMouseClickHandler();

        // Nothing is checked when the view is built, so reprint starts disabled whether or not the
        // button is visible.
        this.reprintCnotesButton.setDisable(true);
        this.reprintCnotesButton.setVisible(SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_IBROKER_CNOTE_REPRINT));

        // Registration comes last so the manager reorders a table whose columns are already fully
        // configured.
        brokerTableColumnOrderManager.orderColumnsAndRegister(BrokerWidgetTableConfig.BROKER_CNOTES_CNOTES_TABLE_ORDERING_KEY.getValue(), this.cnotesTableView);
    }


    /**
     * Links each column to one observable property of the row proxy, then gives the typed columns
     * formatting cells, sets up the check-box column, upper-cases the security-code filter and
     * reverses the created-date sort.
     */
    private void initTableView() {

        // A single shared policy instance is installed rather than one per table.
        this.cnotesTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // Each value factory returns the proxy's own property rather than a copy, so a cell
        // redraws when that property later changes.
        this.securityCodeColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
                return value.securityCodeProperty();
            }
        });

        this.xrefColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
                return value.xrefProperty();
            }
        });


        this.buySellColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
                return value.buySellDescrProperty();
            }
        });


        this.statusColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerCnoteProxy value) {
                return value.statusProperty();
            }
        });


        this.cnoteNoColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(BrokerCnoteProxy value) {
                return value.cnoteNumberProperty();
            }
        });


        this.unitsColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(BrokerCnoteProxy value) {
                return value.unitsProperty();
            }
        });


        this.createdDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(BrokerCnoteProxy value) {
                return value.cnoteDateProperty();
            }
        });


        this.settlementDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(BrokerCnoteProxy value) {
                return value.setttlementDateProperty();
            }
        });


        this.priceColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                return value.unitPriceProperty();
            }
        });


        this.netValueColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                return value.netValueProperty();
            }
        });


        this.considerationColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                return value.considerationProperty();
            }
        });

        this.brokerageColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                return value.brokerageProperty();
            }
        });


        this.gstColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                return value.gstProperty();
            }
        });


        this.adminFeeColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(BrokerCnoteProxy value) {
                return value.adminFeeProperty();
            }
        });


        this.selectCnoteColumn.setCellValueFactory(new ObservableValueFactory<BrokerCnoteProxy, Boolean>() {
            @Override
            protected ObservableValue<Boolean> getObservableValue(BrokerCnoteProxy value) {
                return value.selectProperty();
            }
        });

        // Value factories only supply raw values; these cell factories decide how integers,
        // buy/sell codes and dates are rendered.
        this.unitsColumn.setCellFactory(new IntegerCellFactory());
        this.buySellColumn.setCellFactory(new BuySellCellFactory());
        this.createdDateColumn.setCellFactory(new DateCellFactory());
        this.settlementDateColumn.setCellFactory(new DateCellFactory());

        // All six money columns use the same currency format, so changing it here changes every
        // amount column together.
        this.priceColumn.setCellFactory(new BigDecimalCellFactory(Formats.AWS_CURRENCY_FORMAT));
        this.netValueColumn.setCellFactory(new BigDecimalCellFactory(Formats.AWS_CURRENCY_FORMAT));
        this.considerationColumn.setCellFactory(new BigDecimalCellFactory(Formats.AWS_CURRENCY_FORMAT));
        this.brokerageColumn.setCellFactory(new BigDecimalCellFactory(Formats.AWS_CURRENCY_FORMAT));
        this.gstColumn.setCellFactory(new BigDecimalCellFactory(Formats.AWS_CURRENCY_FORMAT));
        this.adminFeeColumn.setCellFactory(new BigDecimalCellFactory(Formats.AWS_CURRENCY_FORMAT));

        // Of all the columns, only the select column gets a custom check-box cell here, and
        // table-level editing is switched on just before it is installed.
        this.cnotesTableView.setEditable(true);
        this.selectCnoteColumn.setCellFactory(new Callback<TableColumn<BrokerCnoteProxy, Boolean>, TableCell<BrokerCnoteProxy, Boolean>>() {
            @Override
            public TableCell<BrokerCnoteProxy, Boolean> call(TableColumn<BrokerCnoteProxy, Boolean> column) {
                return (TableCell) new CheckBoxCellFactory();
            }
        });

        // Forces the security-code filter to upper case as it is typed, e.g. "bhp" becomes "BHP";
        // setting the text fires this listener again, but the second pass sees text that is
        // already upper case.
        this.securityCode.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                // Guards against a cleared property, which would make toUpperCase throw.
                if (newValue != null) {
                    securityCode.textProperty().set(newValue.toUpperCase());
                }
            }
        });

        // reversed order: newest dates first
        this.createdDateColumn.setComparator(new Comparator<Date>() {
            @Override
            public int compare(Date o1, Date o2) {
                return o2.compareTo(o1);
            }
        });
    }

    /**
     * Fills the buy/sell and status combos with every value of their types and preselects the
     * first, so a filter has a default choice from the start instead of an empty box.
     */
    private void initChoiceBoxes() {

        this.cnotesType.getItems().setAll(BuySellTypeProxy.values());
        this.cnotesStatusType.getItems().setAll(CnoteStatusTypeProxy.values());

        this.cnotesType.getSelectionModel().selectFirst();
        this.cnotesStatusType.getSelectionModel().selectFirst();

        // Items for the exchange combo are not set here; the converter only controls how an entry
        // is displayed.
        this.exchangeType.setConverter(new ComboBoxStringConverter<BrokerExchangeProxy>() {
            @Override
            public String toString(BrokerExchangeProxy exchange) {
                // A null exchange, or one whose code is null, is displayed as "ALL"; otherwise its
                // code is shown.
                return exchange != null && exchange.codeProperty().get() != null ? exchange.codeProperty().get() : "ALL";
            }
        });
    }


    /**
     * Opens the detail view on double-click, using the table's selected item rather than the row
     * under the pointer.
     */
    private void addMouseClickHandler(){

        this.cnotesTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Single clicks only select; each further click in a quick run gives a higher
                // count, and only a count of exactly 2 opens the detail.
                if (mouseEvent.getClickCount() == 2) {
                    BrokerCnoteProxy cnote = cnotesTableView.getSelectionModel().getSelectedItem();
                    // Skips rows with no selection or a null contract note number, so a blank or
                    // partial proxy never reaches showCnoteDetail.
                    if (cnote != null && cnote.cnoteNumberProperty().getValue() != null) {
                        getPresenter().showCnoteDetail(cnote);
                    }
                }
            }
        });
    }


    /**
     * Gives each table row a right-click menu with detail and order actions for the row's current
     * item.
     */
    private void setContextMenu() {
        this.cnotesTableView.setRowFactory(
                new Callback<TableView<BrokerCnoteProxy>, TableRow<BrokerCnoteProxy>>() {
                    @Override
                    public TableRow<BrokerCnoteProxy> call(TableView<BrokerCnoteProxy> brokerHoldingEnquiryProxyTableView) {

                        // The menu items and menu are made once per row object and reused when the
                        // row is recycled for other items.
                        return new TableRow<BrokerCnoteProxy>() {

                            private final MenuItem cnoteDetails = new MenuItem("Cnote Details");
                            private final MenuItem orderDetails = new MenuItem("Order Details");
                            private final ContextMenu contextMenu = new ContextMenu(cnoteDetails, orderDetails);

                            @Override
                            protected void updateItem(BrokerCnoteProxy cnote, boolean empty) {
                                super.updateItem(cnote, empty);

                                // Rows are recycled as the table scrolls, so the handlers are
                                // rebound on each update to capture the row's current cnote; empty
                                // rows drop the menu so a stale item cannot be acted on.
                                if (!empty && cnote != null) {
                                    this.cnoteDetails.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent actionEvent) {
                                            getPresenter().showCnoteDetail(cnote);
                                        }
                                    });

                                    this.orderDetails.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent actionEvent) {
                                            getPresenter().showCnoteOrderDetail(cnote);
                                        }
                                    });
                                    this.setContextMenu(contextMenu);
                                } else {
                                    setContextMenu(null);
                                }
                            }
                        };
                    }
                });
    }

    /**
     * Delegates straight to the presenter; this view passes no argument of its own.
     */
    public void filterCnotesList() {
        getPresenter().fetchCNotes(null);
    }

    /**
     * Gathers every row whose select flag is true, in the table's current display order, and hands
     * the list to the presenter; it may be empty if nothing is checked.
     */
    public void reprintCnotes() {
        List<BrokerCnoteProxy> cnotesToPrint = new ArrayList<BrokerCnoteProxy>();
        for (BrokerCnoteProxy cnote : this.cnotesTableView.getItems()) {
            if (cnote.selectProperty().get()) {
                cnotesToPrint.add(cnote);
            }
        }
        getPresenter().reprintCnotes(cnotesToPrint);
    }

    /**
     * Replaces all rows with the given list, re-applies the created-date sort, enables the table,
     * and attaches a listener to each new row's select flag.
     */
    public void addItemsToView(List<BrokerCnoteProxy> cnotes){

        this.cnotesTableView.getItems().setAll(cnotes);
        // Makes created date the only sort column; with the reversed comparator and the column's
        // sort type, this decides how new rows are ordered.
        this.cnotesTableView.getSortOrder().setAll(this.createdDateColumn);
        this.cnotesTableView.setDisable(false);

        // Listeners go on the incoming proxies only; rows from an earlier list are not detached by
        // this loop.
        for(BrokerCnoteProxy cnote : cnotes) {
            cnote.selectProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                    updateReprintStatus(newValue);
                }
            });
        }
    }

    /**
     * Recomputes the reprint button state from the flag that just changed plus, when that flag was
     * cleared, the other rows' flags.
     */
    private void updateReprintStatus(Boolean selected) {

        // reprint stays enabled while at least one cnote is selected
        boolean disabled = true;
        // A tick needs no scan, since one checked row is enough; an untick must scan, e.g. with
        // rows A and B checked, unticking A finds B still checked and keeps the button enabled,
        // while unticking the last one leaves disabled true.
        if (!selected) {
            List<BrokerCnoteProxy> items = this.cnotesTableView.getItems();
            for(BrokerCnoteProxy item : items) {
                if (item.selectProperty().get()) {
                    disabled = false;
                    break;
                }
            }
        } else {
            disabled = false;
        }

        this.reprintCnotesButton.setDisable(disabled);
    }

}
