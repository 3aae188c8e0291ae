/*
 * Shows a combination in three JavaFX tables loaded from FXML. The bid and ask tables list only
 * the legs with their side, ratio, description and code. The all table lists each row with live
 * best bid, best ask and a mid value, and a row without a leg sorts first. The presenter fills the
 * tables through setLegs and setPriceData, and both sort with the same comparator so rows line up
 * across tables. One shared listener keeps a leg selection in step across all three tables and
 * refreshes the quote leg button, and the button handlers forward to the presenter.
 */
package au.com.bravitro.trademax.client.widget.tmc;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentLeg;
import au.com.bravitro.trademax.client.marketdata.data.Side;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.cell.SideCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.IntegerCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

public class TMCViewerView extends AbstractFXView<TMCViewerPresenter> {

    @FXML
    private TableView<InstrumentLegWithInstrument> bidTable;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, Side> bidSideColumn;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, Integer> bidRatioColumn;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, String> bidDescriptionColumn;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, String> bidSecurityColumn;

    @FXML
    private TableView<InstrumentLegWithInstrument> askTable;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, Side> askSideColumn;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, Integer> askRatioColumn;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, String> askDescriptionColumn;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, String> askSecurityColumn;

    @FXML
    private TableView<InstrumentLegWithInstrument> allTable;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, String> allDescriptionColumn;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, String> allSecurityColumn;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, BigDecimal> allBidColumn;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, BigDecimal> allAskColumn;
    @FXML
    private TableColumn<InstrumentLegWithInstrument, BigDecimal> allMidColumn;

    @FXML
    private Button quoteLegButton;

    @FXML
    private Pane spacer;

    /**
     * Orders rows for display. The identical row compares equal, and a row with no leg (the
     * combination) sorts before any leg row. Otherwise rows compare by the instrument's security
     * and exchange code in plain string order; for example, codes "XYZ" and "ABC" put ABC first.
     * The null-leg rule only matters for the all table, since setLegs is given the legs without
     * the combination.
     */
    private final Comparator<InstrumentLegWithInstrument> comparator = new Comparator<InstrumentLegWithInstrument>() {
        @Override
        public int compare(InstrumentLegWithInstrument il1, InstrumentLegWithInstrument il2) {
            if (il1 == il2) {
                return 0;
            }
            if ((il1.getInstrumentLeg() == null) && (il2.getInstrumentLeg() != null)) {
                return -1;
            }
            if ((il1.getInstrumentLeg() != null) && (il2.getInstrumentLeg() == null)) {
                return 1;
            }
            final String sc1 = il1.getInstrument().getSecurityAndExchangeCode();
            final String sc2 = il2.getInstrument().getSecurityAndExchangeCode();
            return sc1.compareTo(sc2);
        }
    };

    @Inject
    public TMCViewerView() {
        // Binding the FXML first fills the @FXML fields that the configure calls below use.
        initWidget(FXBinder.createAndBindUi(this));
        // Gives the spacer any spare width when its parent is an HBox.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        configureBidTable();
        configureAskTable();
        configureAllTable();
        // With nothing selected yet, this starts the quote leg button disabled.
        updateButtonStates();
    }

    public void setLegs(List<InstrumentLegWithInstrument> instrumentLegWithInstruments) {
        // Sorting a copy leaves the caller's list, which the presenter also keeps, in its arrival
        // order.
        final ArrayList<InstrumentLegWithInstrument> sortedLegs = new ArrayList<>(instrumentLegWithInstruments);
        Collections.sort(sortedLegs, comparator);
        // Both tables get the same sorted order, and their columns are made unsortable, so a leg
        // sits on the same row in each.
        bidTable.getItems().setAll(sortedLegs);
        askTable.getItems().setAll(sortedLegs);
    }

    public void setPriceData(List<InstrumentLegWithInstrument> instrumentLegWithInstruments) {
        final ArrayList<InstrumentLegWithInstrument> sortedPriceData = new ArrayList<>(instrumentLegWithInstruments);
        Collections.sort(sortedPriceData, comparator);
        // The combination row, having no leg, sorts to the top here.
        allTable.getItems().setAll(sortedPriceData);
    }

    @FXML
    public void onClose(ActionEvent actionEvent) {
        // Closing goes through the presenter, which dismisses the dialog.
        getPresenter().close();
    }

    @FXML
    public void onQuoteLeg(ActionEvent actionEvent) {
        final InstrumentLegWithInstrument item = allTable.getSelectionModel().getSelectedItem();
        // This handler relies on updateButtonStates, which enables the button only when the all
        // table's selection is a leg row with an option type.
        getPresenter().quoteLeg(item.getInstrumentLeg());
    }

    @FXML
    public void onQuoteAllLegs(ActionEvent actionEvent) {
        // Walks the all table in its displayed order and quotes only leg rows whose instrument has
        // an option type, skipping the combination row; for example, two option legs and one leg
        // without an option type give two quote requests.
        for (InstrumentLegWithInstrument item : allTable.getItems()) {
            final InstrumentLeg instrumentLeg = item.getInstrumentLeg();
            if ((instrumentLeg != null) && (item.getInstrument().getOptionType() != null)) {
                getPresenter().quoteLeg(instrumentLeg);
            }
        }
    }

    @FXML
    public void onQuoteTMC(ActionEvent actionEvent) {
        // Quotes the whole combination using the instrument the presenter stored.
        getPresenter().quoteTMC();
    }

    private void configureBidTable() {

        bidTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        bidSideColumn.setCellValueFactory(new ObservableValueFactory<InstrumentLegWithInstrument, Side>() {
            @Override
            protected ObservableValue<Side> getObservableValue(InstrumentLegWithInstrument value) {
                // These tables only hold leg rows, via setLegs, so getInstrumentLeg is not null
                // here; the wrapper is a fixed value read once per leg.
                return new ReadOnlyObjectWrapper<>(value.getInstrumentLeg().getSideIfBuy());
            }
        });

        // Maps the side value to the buy or sell styling of SideCellFactory; any other value is
        // treated as neither.
        bidSideColumn.setCellFactory(new SideCellFactory<InstrumentLegWithInstrument, Side>() {
            @Override
            protected boolean isBuy(Side side) {
                if (side == Side.BUY) {
                    return true;
                }
                return false;
            }

            @Override
            protected boolean isSell(Side side) {
                if (side == Side.SELL) {
                    return true;
                }
                return false;
            }

        });

        bidRatioColumn.setCellValueFactory(new IntegerCellValueFactory<InstrumentLegWithInstrument>() {
            @Override
            protected ObservableIntegerValue getObservableValue(InstrumentLegWithInstrument value) {
                // A fixed wrapper, so the ratio shown does not follow later changes to the leg.
                return new ReadOnlyIntegerWrapper(value.getInstrumentLeg().getRatio());
            }
        });

        bidDescriptionColumn.setCellValueFactory(new ObservableValueFactory<InstrumentLegWithInstrument, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(InstrumentLegWithInstrument value) {
                // Returns the instrument's own property, so the cell updates when the description
                // changes.
                return value.getInstrument().descriptionProperty();
            }
        });

        bidSecurityColumn.setCellValueFactory(new ObservableValueFactory<InstrumentLegWithInstrument, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(InstrumentLegWithInstrument value) {
                return value.getInstrument().securityAndExchangeCodeProperty();
            }
        });

        // Unsortable columns keep the comparator order that setLegs applied.
        for (TableColumn<InstrumentLegWithInstrument, ?> column : bidTable.getColumns()) {
            column.setSortable(false);
        }

        // The shared listener mirrors a selection made here into the other two tables.
        bidTable.getSelectionModel().selectedItemProperty().addListener(selectedItemChanged);

    }

    private void configureAskTable() {

        askTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        askSideColumn.setCellValueFactory(new ObservableValueFactory<InstrumentLegWithInstrument, Side>() {
            @Override
            protected ObservableValue<Side> getObservableValue(InstrumentLegWithInstrument value) {
                // The ask table uses the leg's sell-side value where the bid table uses the
                // buy-side one; the rest of its setup matches the bid table.
                return new ReadOnlyObjectWrapper<>(value.getInstrumentLeg().getSideIfSell());
            }
        });

        askSideColumn.setCellFactory(new SideCellFactory<InstrumentLegWithInstrument, Side>() {
            @Override
            protected boolean isBuy(Side side) {
                if (side == Side.BUY) {
                    return true;
                }
                return false;
            }

            @Override
            protected boolean isSell(Side side) {
                if (side == Side.SELL) {
                    return true;
                }
                return false;
            }

        });

        askRatioColumn.setCellValueFactory(new IntegerCellValueFactory<InstrumentLegWithInstrument>() {
            @Override
            protected ObservableIntegerValue getObservableValue(InstrumentLegWithInstrument value) {
                return new ReadOnlyIntegerWrapper(value.getInstrumentLeg().getRatio());
            }
        });

        askDescriptionColumn.setCellValueFactory(new ObservableValueFactory<InstrumentLegWithInstrument, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(InstrumentLegWithInstrument value) {
                return value.getInstrument().descriptionProperty();
            }
        });

        askSecurityColumn.setCellValueFactory(new ObservableValueFactory<InstrumentLegWithInstrument, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(InstrumentLegWithInstrument value) {
                return value.getInstrument().securityAndExchangeCodeProperty();
            }
        });

        for (TableColumn<InstrumentLegWithInstrument, ?> column : askTable.getColumns()) {
            column.setSortable(false);
        }
        askTable.getSelectionModel().selectedItemProperty().addListener(selectedItemChanged);

    }

    private void configureAllTable() {

        allTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        allDescriptionColumn.setCellValueFactory(new ObservableValueFactory<InstrumentLegWithInstrument, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(InstrumentLegWithInstrument value) {
                return value.getInstrument().descriptionProperty();
            }
        });

        allSecurityColumn.setCellValueFactory(new ObservableValueFactory<InstrumentLegWithInstrument, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(InstrumentLegWithInstrument value) {
                return value.getInstrument().securityAndExchangeCodeProperty();
            }
        });

        // Ask and bid cells bind to the row's live price properties, so prices update without
        // refreshing the table.
        allAskColumn.setCellValueFactory(new ObservableValueFactory<InstrumentLegWithInstrument, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(InstrumentLegWithInstrument value) {
                return value.getPriceData().bestAskProperty();
            }
        });

        allBidColumn.setCellValueFactory(new ObservableValueFactory<InstrumentLegWithInstrument, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(InstrumentLegWithInstrument value) {
                return value.getPriceData().bestBidProperty();
            }
        });

        allMidColumn.setCellValueFactory(new ObservableValueFactory<InstrumentLegWithInstrument, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(InstrumentLegWithInstrument value) {
                // A new binding is built each time a cell asks for a value, combining the row's
                // best bid and best ask with the RETURN_NULL_IF_ANY setting.
                return new BigDecimalBindings.BigDecimalMeanBinding(BigDecimalBindings.BigDecimalMeanBinding.Setting.RETURN_NULL_IF_ANY,
                        value.getPriceData().bestBidProperty(), value.getPriceData().bestAskProperty());
            }
        });

        // Selecting a row here is what drives the quote leg button state.
        allTable.getSelectionModel().selectedItemProperty().addListener(selectedItemChanged);

    }

    /**
     * Declared below the configure methods, but as an instance field initializer it is assigned
     * before the constructor body runs, so the addListener calls receive a non-null listener.
     */
    private ChangeListener<InstrumentLegWithInstrument> selectedItemChanged = new ChangeListener<InstrumentLegWithInstrument>() {
        @Override
        public void changed(ObservableValue<? extends InstrumentLegWithInstrument> observableValue, InstrumentLegWithInstrument oldValue, InstrumentLegWithInstrument newValue) {
            // A cleared selection is not mirrored, but the buttons still follow the all table's
            // selection. Selecting the same item in another table fires no change, which stops the
            // mirroring from looping.
            if (newValue != null) {
                // The bid and ask tables hold only leg rows; the combination row appears only in
                // the all table, so selecting it clears the other two.
                if (newValue.getInstrumentLeg() != null) {
                    askTable.getSelectionModel().select(newValue);
                    bidTable.getSelectionModel().select(newValue);
                } else {
                    askTable.getSelectionModel().clearSelection();
                    bidTable.getSelectionModel().clearSelection();
                }
                // Re-selecting in the all table lets a pick in the bid or ask table drive the
                // button state too.
                allTable.getSelectionModel().select(newValue);
            }
            updateButtonStates();
        }
    };

    private void updateButtonStates() {
        InstrumentLegWithInstrument selectedItem = allTable.getSelectionModel().getSelectedItem();
        // Enabled only for a leg row whose instrument has an option type; with no selection or
        // with the combination row selected it stays disabled.
        quoteLegButton.setDisable((selectedItem == null) || (selectedItem.getInstrumentLeg() == null) || (selectedItem.getInstrument().getOptionType() == null));
    }

}
