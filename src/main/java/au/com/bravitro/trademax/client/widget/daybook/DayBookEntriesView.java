/*
 * A JavaFX search screen for day book entries of advice. Criteria controls (a date range, a side
 * choice and suggest boxes for account, adviser code and instrument) feed a criteria object. A
 * results table lists the matching entries, and a second table lists the advice records of the
 * selected entry. Every user action is handed to the presenter: search, clear, export, view the
 * record of advice as a PDF, and row selection. The presenter fills the tables back in through the
 * public setters. bindCriteriaProxy links the controls to a criteria object and
 * unbindCriteriaProxy undoes it, and both share the listener fields and the re-entrancy flags.
 */
package au.com.bravitro.trademax.client.widget.daybook;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.advice.DayBookEntryBeanProxy;
import au.com.bravitro.trademax.client.domain.advice.RecordOfAdviceCriteriaProxy;
import au.com.bravitro.trademax.client.domain.trading.NormalizedAdviceBeanProxy;
import au.com.bravitro.trademax.client.domain.trading.SideAndTransactionType;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.orders.HasOrderLegs;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.daterange.DateRange;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.common.bind.SideAndTransactionTypeBinding;
import au.com.bravitro.trademax.client.widget.common.cell.LegsCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.SideAndTransactionTypeProxyCellFactory;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;

import javax.validation.ValidatorFactory;

public class DayBookEntriesView extends AbstractFXView<DayBookEntriesPresenter> {

    @FXML
    private TextField accountNumberCriterion;
    @FXML
    private TextField adviserCodeCriterion;
    @FXML
    private HBox dateRangeContainer;
    @FXML
    private TextField securityCriterion;
    @FXML
    private TextField toDateCriterion;
    @FXML
    private DateRangeWidget dateRangeCriterion;
    @FXML
    private ChoiceBox<SideTypeProxy> sideCriterion;
    @FXML
    private TableView<DayBookEntryBeanProxy> adviceTable;
    @FXML
    private TableColumn<DayBookEntryBeanProxy, Date> adviceTimestampColumn;
    @FXML
    private TableColumn<DayBookEntryBeanProxy, Integer> adviceIdColumn;
    @FXML
    private TableColumn<DayBookEntryBeanProxy, String> adviceTypeStringColumn;
    @FXML
    private TableColumn<DayBookEntryBeanProxy, String> accountNumberColumn;
    @FXML
    private TableColumn<DayBookEntryBeanProxy, String> adviserCodeColumn;
    @FXML
    private TableColumn<DayBookEntryBeanProxy, HasOrderLegs> securityCodeColumn;
    @FXML
    private TableColumn<DayBookEntryBeanProxy, SideAndTransactionType> sideColumn;
    @FXML
    private TableColumn<DayBookEntryBeanProxy, String> descriptionColumn;
    @FXML
    private TableColumn<DayBookEntryBeanProxy, String> userColumn;
    @FXML
    private TableView<NormalizedAdviceBeanProxy> adviceRecordsTable;
    @FXML
    private TableColumn<NormalizedAdviceBeanProxy, String> adviceTypeColumn;
    @FXML
    private TableColumn<NormalizedAdviceBeanProxy, String> adviceDescriptionColumn;
    @FXML
    private Button exportRecordsButton;
    @FXML
    private Button showEventsButton;
    @FXML
    private TitledPane adviceTitledPane;
    @FXML
    private Button searchButton;

    /**
     * Each suggest box wraps one of the criteria text fields and is built in the constructor. The
     * box's selected object is mirrored into the criteria id by the listeners that
     * bindCriteriaProxy installs.
     */
    private final SuggestBox<AccountProxy> accountSuggestBox;
    private final SuggestBox<AdviserCodeProxy> adviserCodeSuggestBox;
    private final SuggestBox<InstrumentSearchResultProxy> instrumentSuggestBox;

    /**
     * Re-entrancy guards, one for each suggest box and criteria pair. While a listener writes to
     * the other side, its flag is true, so the opposite listener ignores the change this causes
     * and the two cannot trigger each other in a loop.
     */
    private boolean instrumentChanging = false;
    private boolean accountChanging = false;
    private boolean adviserCodeChanging = false;

    /**
     * The listeners are kept in fields so they can later be removed from the suggest boxes and the
     * criteria object. Anonymous listeners that were not kept could not be detached when the
     * criteria are rebound or unbound.
     */
    private ChangeListener<InstrumentSearchResultProxy> instrumentListener;
    private ChangeListener<Integer> instrumentIdListener;
    private ChangeListener<AccountProxy> accountListener;
    private ChangeListener<AccountIdProxy> accountIdListener;
    private ChangeListener<AdviserCodeProxy> adviserCodeListener;
    private ChangeListener<AdviserCodeIdProxy> adviserCodeIdListener;


    @Inject
    public DayBookEntriesView(ValidatorFactory validatorFactory) {
        // Every later step in the constructor dereferences the @FXML fields, so it relies on this
        // call having filled them in.
        initWidget(FXBinder.createAndBindUi(this));

        // The validator factory given to the date range is used later, when onSearchAction
        // validates the range before a search.
        dateRangeCriterion.init(validatorFactory);

        initOrderInstructionColumns();

        initAdviceRecordsTable();

        // The presenter is looked up inside the selection listener when the selection changes, not
        // when the listener is registered here.
        configureOrderEventsTable();

        // Suggestions start after two typed characters, show up to 15 rows, and appear in a popup
        // list 700 pixels wide.
        accountSuggestBox = new SuggestBoxBuilder<>(accountNumberCriterion)
                .minimumNumberOfCharacters(2)
                .visibleSuggestions(15)
                .popupSuggestionsDisplay()
                .preferredListViewWidth(700)
                .buildDisplay()
                .build();

        adviserCodeSuggestBox = new SuggestBoxBuilder<>(adviserCodeCriterion)
                .minimumNumberOfCharacters(2)
                .visibleSuggestions(15)
                .build();

        // No minimum character count is set here, so the builder's default applies to instrument
        // lookups.
        instrumentSuggestBox = new SuggestBoxBuilder<>(securityCriterion)
                .visibleSuggestions(15)
                .popupSuggestionsDisplay()
                .buildDisplay()
                .build();

        // The binding follows the item list, so Export is enabled as soon as the results table is
        // filled and disabled again when it empties.
        exportRecordsButton.disableProperty().bind(Bindings.isEmpty(adviceTable.getItems()));

        Button generatePdfButton = new Button("View Record of Advice");

        // The button is disabled while no row is selected, so when its handler runs,
        // getSelectedItem has a row to pass to generatePdf.
        generatePdfButton.disableProperty()
                .bind(Bindings.isNull(adviceTable.getSelectionModel().selectedItemProperty()));

        // The button is placed in the titled pane's header as its graphic, to the right of the
        // title text.
        adviceTitledPane.setGraphic(generatePdfButton);
        adviceTitledPane.setContentDisplay(ContentDisplay.RIGHT);
        generatePdfButton.setOnAction(
                event -> getPresenter().generatePdf(adviceTable.getSelectionModel().getSelectedItem()));
        // Moves the button to the header's right edge. For example, with a pane 800 wide, a
        // layoutX of 300 and a button width of 150, the shift is 800 - 300 - 150 - 2 = 348, so the
        // right edge sits 2 pixels from the edge of the pane. The value is recomputed only when
        // the pane's width changes.
        generatePdfButton.translateXProperty().bind(Bindings.createDoubleBinding(
                () -> adviceTitledPane.getWidth() - generatePdfButton.getLayoutX() - generatePdfButton.getWidth() - 2.0,
                adviceTitledPane.widthProperty()));

        configureSideCriterion();
    }

    /**
     * Links the criteria object to the controls. Dates and side use two-way bindings. For each
     * suggest box, one listener copies the selection's id into the criteria, and one listener
     * copies a cleared id back by clearing the box. The remove helpers detach id listeners from
     * the proxy passed in, so a different proxy bound earlier is only fully detached by calling
     * unbindCriteriaProxy with that proxy.
     */
    void bindCriteriaProxy(final RecordOfAdviceCriteriaProxy criteriaProxy) {

        // date range
        criteriaProxy.fromDateProperty().bindBidirectional(dateRangeCriterion.fromProperty());
        criteriaProxy.toDateProperty().bindBidirectional(dateRangeCriterion.toProperty());
        criteriaProxy.sideProperty().bindBidirectional(sideCriterion.valueProperty());

        // Drops the listeners from any earlier call, so binding again does not stack duplicate
        // listeners on the suggest box.
        removeInstrumentListeners(criteriaProxy);
        instrumentListener = new ChangeListener<InstrumentSearchResultProxy>() {
            @Override
            public void changed(ObservableValue<? extends InstrumentSearchResultProxy> observableValue,
                                InstrumentSearchResultProxy oldValue, InstrumentSearchResultProxy newValue) {
                // When the change came from instrumentIdListener clearing the box, the flag is set
                // and nothing is written back.
                if (!instrumentChanging) {
                    instrumentChanging = true;
                    // Clearing the box (a null selection) gives a null instrument id, which
                    // removes the instrument filter.
                    criteriaProxy.instrumentIdProperty().setValue(newValue != null ? newValue.getInstrumentId() : null);
                    instrumentChanging = false;
                }
            }
        };
        instrumentSuggestBox.selectedObjectProperty().addListener(instrumentListener);

        instrumentIdListener = new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observableValue, Integer oldValue, Integer newValue) {
                if (!instrumentChanging) {
                    // From the criteria side, only clearing is mirrored into the box. Setting a
                    // non-null instrument id from outside throws inside the listener chain of that
                    // setter.
                    if (newValue != null) {
                        throw new UnsupportedOperationException("Only allows clearing");
                    }
                    instrumentChanging = true;
                    // If clearing the box changes its selected object, instrumentListener fires
                    // while the flag is true and skips its write.
                    instrumentSuggestBox.clear();
                    instrumentChanging = false;
                }
            }
        };
        criteriaProxy.instrumentIdProperty().addListener(instrumentIdListener);

        // Uses the same two-listener pattern as the instrument, keyed on the account id and
        // guarded by accountChanging.
        removeAccountListeners(criteriaProxy);
        accountListener = new ChangeListener<AccountProxy>() {
            @Override
            public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue,
                                AccountProxy newValue) {
                if (!accountChanging) {
                    accountChanging = true;
                    criteriaProxy.accountIdProperty().setValue(newValue != null ? newValue.getAccountId() : null);
                    accountChanging = false;
                }
            }
        };
        accountSuggestBox.selectedObjectProperty().addListener(accountListener);

        accountIdListener = new ChangeListener<AccountIdProxy>() {
            @Override
            public void changed(ObservableValue<? extends AccountIdProxy> observableValue, AccountIdProxy oldValue,
                                AccountIdProxy newValue) {
                if (!accountChanging) {
                    // As with the instrument, a non-null account id set from outside is rejected,
                    // and only null clears the box.
                    if (newValue != null) {
                        throw new UnsupportedOperationException("Only allows clearing");
                    }
                    accountChanging = true;
                    accountSuggestBox.clear();
                    accountChanging = false;
                }
            }
        };
        criteriaProxy.accountIdProperty().addListener(accountIdListener);

        // Uses the same pattern again for the adviser code, guarded by adviserCodeChanging.
        removeAdviserCodeListeners(criteriaProxy);
        adviserCodeListener = new ChangeListener<AdviserCodeProxy>() {
            @Override
            public void changed(ObservableValue<? extends AdviserCodeProxy> observableValue,
                                AdviserCodeProxy oldValue, AdviserCodeProxy newValue) {
                if (!adviserCodeChanging) {
                    adviserCodeChanging = true;
                    criteriaProxy.adviserCodeIdProperty()
                            .setValue(newValue != null ? newValue.getAdviserCodeId() : null);
                    adviserCodeChanging = false;
                }
            }
        };
        adviserCodeSuggestBox.selectedObjectProperty().addListener(adviserCodeListener);

        adviserCodeIdListener = new ChangeListener<AdviserCodeIdProxy>() {
            @Override
            public void changed(ObservableValue<? extends AdviserCodeIdProxy> observableValue,
                                AdviserCodeIdProxy oldValue, AdviserCodeIdProxy newValue) {
                if (!adviserCodeChanging) {
                    // A non-null adviser code id set from outside throws, and only null clears the
                    // box.
                    if (newValue != null) {
                        throw new UnsupportedOperationException("Only allows clearing");
                    }
                    adviserCodeChanging = true;
                    adviserCodeSuggestBox.clear();
                    adviserCodeChanging = false;
                }
            }
        };
        criteriaProxy.adviserCodeIdProperty().addListener(adviserCodeIdListener);
    }

    /**
     * Each listener is removed only if its field is set, so on the first bind this does nothing.
     * Nulling the field afterwards makes a repeated call a no-op.
     */
    private void removeInstrumentListeners(RecordOfAdviceCriteriaProxy criteriaProxy) {
        if (instrumentListener != null) {
            instrumentSuggestBox.selectedObjectProperty().removeListener(instrumentListener);
            instrumentListener = null;
        }
        if (instrumentIdListener != null) {
            criteriaProxy.instrumentIdProperty().removeListener(instrumentIdListener);
            instrumentIdListener = null;
        }
    }

    private void removeAccountListeners(RecordOfAdviceCriteriaProxy criteriaProxy) {
        if (accountListener != null) {
            accountSuggestBox.selectedObjectProperty().removeListener(accountListener);
            accountListener = null;
        }
        if (accountIdListener != null) {
            criteriaProxy.accountIdProperty().removeListener(accountIdListener);
            accountIdListener = null;
        }
    }

    private void removeAdviserCodeListeners(RecordOfAdviceCriteriaProxy criteriaProxy) {
        if (adviserCodeListener != null) {
            adviserCodeSuggestBox.selectedObjectProperty().removeListener(adviserCodeListener);
            adviserCodeListener = null;
        }
        if (adviserCodeIdListener != null) {
            criteriaProxy.adviserCodeIdProperty().removeListener(adviserCodeIdListener);
            adviserCodeIdListener = null;
        }
    }

    /**
     * Expects the same criteria object that was passed to bindCriteriaProxy. Bidirectional
     * bindings and id listeners are removed from the object given here.
     */
    void unbindCriteriaProxy(RecordOfAdviceCriteriaProxy criteriaProxy) {
        // date range
        dateRangeCriterion.fromProperty().unbindBidirectional(criteriaProxy.fromDateProperty());
        dateRangeCriterion.toProperty().unbindBidirectional(criteriaProxy.toDateProperty());
        sideCriterion.valueProperty().unbindBidirectional(criteriaProxy.sideProperty());

        removeInstrumentListeners(criteriaProxy);
        removeAccountListeners(criteriaProxy);
        removeAdviserCodeListeners(criteriaProxy);
    }

    private void initOrderInstructionColumns() {
        // Both tables use the same shared resize-policy instance.
        adviceTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        adviceTimestampColumn.setCellValueFactory(new ObservableValueFactory<DayBookEntryBeanProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(DayBookEntryBeanProxy value) {
                return value.adviceTimestampProperty();
            }
        });
        // Timestamps show day/month/four-digit year with 24-hour time to the second.
        adviceTimestampColumn.setCellFactory(new DateCellFactory<DayBookEntryBeanProxy>("dd/MM/yyyy HH:mm:ss"));

        adviceIdColumn.setCellValueFactory(new ObservableValueFactory<DayBookEntryBeanProxy, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(DayBookEntryBeanProxy value) {
                return value.adviceIdProperty();
            }
        });
        // Advice ids are drawn as plain numbers aligned to the top left.
        adviceIdColumn.setCellFactory(new PlainNumberCellFactory<DayBookEntryBeanProxy>(Pos.TOP_LEFT));

        adviceTypeStringColumn.setCellValueFactory(new ObservableValueFactory<DayBookEntryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(DayBookEntryBeanProxy value) {
                return value.adviceTypeStringProperty();
            }
        });

        accountNumberColumn.setCellValueFactory(new ObservableValueFactory<DayBookEntryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(DayBookEntryBeanProxy value) {
                // The id object is read once, when the cell value is created. The cell then
                // follows that object's account number, and a null id gives a null observable.
                AccountIdProxy accountId = value.accountIdProperty().getValue();
                return accountId != null ? accountId.accountNumberProperty() : null;
            }
        });

        adviserCodeColumn.setCellValueFactory(new ObservableValueFactory<DayBookEntryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(DayBookEntryBeanProxy value) {
                // Works the same way as the account column: reads the adviser code id once and
                // observes its code, or returns null when there is none.
                AdviserCodeIdProxy adviserCodeId = value.adviserCodeIdProperty().getValue();
                return adviserCodeId != null ? adviserCodeId.adviserCodeProperty() : null;
            }
        });

        sideColumn.setCellValueFactory(new ObservableValueFactory<DayBookEntryBeanProxy, SideAndTransactionType>() {
            @Override
            protected ObservableValue<SideAndTransactionType> getObservableValue(DayBookEntryBeanProxy value) {
                // Combines side and transaction type into one observable value, so the cell
                // factory below can render both in a single column.
                return new SideAndTransactionTypeBinding(value.sideProperty(), value.transactionTypeProperty());
            }
        });
        sideColumn.setCellFactory(new SideAndTransactionTypeProxyCellFactory<DayBookEntryBeanProxy>());

        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<DayBookEntryBeanProxy, HasOrderLegs>() {
            @Override
            protected ObservableValue<HasOrderLegs> getObservableValue(DayBookEntryBeanProxy value) {
                // Adapts the entry into the HasOrderLegs form that LegsCellFactory renders as the
                // security code.
                return OrderLegsUtil.convert(value);
            }
        });
        securityCodeColumn.setCellFactory(new LegsCellFactory<DayBookEntryBeanProxy>());

        descriptionColumn.setCellValueFactory(new ObservableValueFactory<DayBookEntryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(DayBookEntryBeanProxy value) {
                return value.orderInstructionDescriptionProperty();
            }
        });

        userColumn.setCellValueFactory(new ObservableValueFactory<DayBookEntryBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(DayBookEntryBeanProxy value) {
                return value.usernameProperty();
            }
        });
    }

    private void initAdviceRecordsTable() {
        adviceRecordsTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        adviceTypeColumn.setCellValueFactory(new ObservableValueFactory<NormalizedAdviceBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(NormalizedAdviceBeanProxy value) {
                return value.typeProperty();
            }
        });
        // Sorting is turned off on both columns, so the records stay in the order given to
        // setOrderInstructionAdviceRecords.
        adviceTypeColumn.setSortable(false);

        adviceDescriptionColumn.setCellValueFactory(new ObservableValueFactory<NormalizedAdviceBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(NormalizedAdviceBeanProxy value) {
                return value.descriptionProperty();
            }
        });
        adviceDescriptionColumn.setSortable(false);
    }

    private void configureOrderEventsTable() {
        // Passes the current selection to the presenter, which can be null when the selection is
        // cleared. The presenter is then responsible for clearing or loading the advice records.
        getAdviceTable().getSelectionModel().selectedItemProperty()
                .addListener(new ChangeListener<DayBookEntryBeanProxy>() {
                                 @Override
                                 public void changed(ObservableValue<? extends DayBookEntryBeanProxy> observableValue,
                                                     DayBookEntryBeanProxy oldValue,
                                                     DayBookEntryBeanProxy newValue) {
                                     getPresenter().onAdviceSelected(
                                             getAdviceTable().getSelectionModel().getSelectedItem());
                                 }
                             }
                );
    }

    private void configureSideCriterion() {
        // side criterion, with an empty choice first
        sideCriterion.getItems().add(0, null);
        sideCriterion.getItems().addAll(SideTypeProxy.values());
        // Renders each side value through the enum converter. The blank entry relies on the
        // converter's handling of null.
        sideCriterion.setConverter(new EnumStringConverter<SideTypeProxy>());
    }

    /**
     * Replaces the whole record list. The placeholder text is switched so that an empty list reads
     * as "no record for this instruction" rather than "nothing selected".
     */
    public void setOrderInstructionAdviceRecords(List<NormalizedAdviceBeanProxy> adviceRecords) {
        adviceRecordsTable.getItems().setAll(adviceRecords);
        adviceRecordsTable.setPlaceholder(new Label("No record of advice for this instruction"));
    }

    /**
     * Empties the records table and shows the "Nothing selected" placeholder instead.
     */
    public void clearOrderInstructionAdviceRecords() {
        adviceRecordsTable.getItems().clear();
        adviceRecordsTable.setPlaceholder(new Label("Nothing selected"));
    }

    TableView<DayBookEntryBeanProxy> getAdviceTable() {
        return adviceTable;
    }

    @FXML
    public void onClearAction(ActionEvent event) {
        getPresenter().clearCriteria();
    }

    @FXML
    public void onSearchAction(ActionEvent event) {
        // Validates the date range against the MustBeInPast group. If it fails, the search is not
        // started.
        if (!dateRangeCriterion.validate(DateRange.MustBeInPast.class)) {
            return;
        }
        getPresenter().search();
    }

    @FXML
    public void onExportRecords(final ActionEvent e) {
        // Exports exactly the entries currently listed in the results table.
        getPresenter().exportRecordsOfAdvice(adviceTable.getItems());
    }

    public void setAccountSearch(SuggestBoxSearchCategory<AccountProxy> accountSearch) {
        // Each setter replaces the box's search list with a single category.
        accountSuggestBox.setSearches(Arrays.asList(accountSearch));
    }

    public void setAdviserCodeSearch(SuggestBoxSearchCategory<AdviserCodeProxy> adviserCodeSearch) {
        adviserCodeSuggestBox.setSearches(Arrays.asList(adviserCodeSearch));
    }

    public void setInstrumentSearch(SuggestBoxSearchCategory<InstrumentSearchResultProxy> instrumentSearch) {
        instrumentSuggestBox.setSearches(Arrays.asList(instrumentSearch));
    }

    void bindSearchButton(ObservableValue<Boolean> observableValue) {
        // The button's disabled state follows the given value. Binding again replaces the earlier
        // binding, as JavaFX bind does.
        searchButton.disableProperty().bind(observableValue);
    }
}
