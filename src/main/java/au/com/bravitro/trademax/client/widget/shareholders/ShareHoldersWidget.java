/*
 * Widget that shows the shareholders of the selected instrument in one of three views chosen by
 * radio buttons: top 20, substantial holders or holding-size distribution. When the instrument
 * changes, onInstrumentChanged picks the view from the radio buttons, rebuilds the table columns,
 * updates the summary labels, cancels any outstanding request and fires a new one through
 * CompanyContext. Its receiver fills the table and the two total labels. requestHandle is the
 * state shared across these calls, and it lets a newer request or a cleared instrument cancel the
 * previous one.
 */
package au.com.bravitro.trademax.client.widget.shareholders;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.ris.ShareHolderProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.LongCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ObservableLongValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class ShareHoldersWidget extends AbstractWidgetWithInstrumentSearch {
    /**
     * Each constant is both the view type sent to getShareHoldersForCompany and the key that
     * initColumns and updateDescriptionLabels compare against.
     */
    public static final String TOP20 = "top20";
    public static final String SUBSTANTIAL = "substantial";
    public static final String DISTRIBUTION = "distribution";

    private final Provider<CompanyContext> companyContextProvider;
    @FXML
    RadioButton top20RadioButton;
    @FXML
    RadioButton substantialRadioButton;
    @FXML
    RadioButton distributionRadioButton;
    @FXML
    Label percentDescriptionLabel;
    @FXML
    Label absoluteDescriptionLabel;
    @FXML
    Label holdingPercentLabel;
    @FXML
    Label holdingAbsoluteLabel;
    @FXML
    TableView<ShareHolderProxy> shareHoldersTable;
    /**
     * Holds the most recent request only; it is cancelled before a replacement is fired and when
     * the instrument is cleared.
     */
    private RequestHandle requestHandle;

    @Inject
    public ShareHoldersWidget(Provider<ClientContext> clientContextProvider, InstrumentSubscriptionManager instrumentSubscriptionManager,
                              Provider<CompanyContext> companyContextProvider) {
        super(WidgetType.WIDGET_SHARE_HOLDERS, clientContextProvider, instrumentSubscriptionManager);
        this.companyContextProvider = companyContextProvider;

        // The UI must be created and bound here, before the constructor touches any @FXML field
        // below.
        initWidget(FXBinder.createAndBindUi(this));

        getSubTitleProperty().bind(selectedInstrumentDescriptionProperty());

        // Top 20 is the starting view, and the labels are set to its wording before any data
        // arrives.
        top20RadioButton.setSelected(true);
        updateDescriptionLabels(TOP20);
    }

    @FXML
    public void onRefresh(ActionEvent event) {
        refresh();
    }

    @Override
    protected void onInit(WidgetContext context) {
        super.onInit(context);

        refresh();
    }

    @Override
    protected void onInstrumentChanged(Instrument instrument) {
        // With no instrument, the pending request is cancelled so a late reply cannot refill the
        // table, and the table is emptied.
        if (instrument == null) {
            setTitle(getWidgetType().getWidgetTitle());

            if (requestHandle != null) {
                requestHandle.cancel();
            }
            shareHoldersTable.setItems(FXCollections.observableArrayList());
        } else {
            String securityCode = instrument.getSecurityCode();

            // initColumns turns the table back on at its end, so the table is disabled only until
            // the columns are rebuilt, which happens before the request is fired.
            shareHoldersTable.setDisable(true);
            shareHoldersTable.setItems(FXCollections.observableArrayList());

            // When no radio button is selected, the last branch makes the view DISTRIBUTION.
            String type;
            if (top20RadioButton.isSelected()) {
                type = TOP20;
            } else if (substantialRadioButton.isSelected()) {
                type = SUBSTANTIAL;
            } else {
                type = DISTRIBUTION;
            }

            initColumns(type);
            updateDescriptionLabels(type);

            if (requestHandle != null) {
                requestHandle.cancel();
            }

            // Two totals are formatted in the default locale. For holding percentages of 12.5 and
            // 30.25 the first label reads "42.75%", and for share numbers 1000000 and 500000 the
            // integer format gives "1,500,000" in an English locale. An empty list clears both
            // labels. In the distribution view the labels are also written but stay hidden.
            requestHandle = companyContextProvider.get().getShareHoldersForCompany(securityCode, type).fire(new AbstractReceiver<List<ShareHolderProxy>>(this, getNode()) {
                @Override
                public void onSuccess(List<ShareHolderProxy> shareHolders) {
                    shareHoldersTable.setItems(FXCollections.observableList(shareHolders));
                    if (shareHolders.size() > 0) {
                        holdingPercentLabel.setText(NumberFormat.getNumberInstance().format(getTotalHoldingPercentage(shareHolders)) + "%");
                        holdingAbsoluteLabel.setText(NumberFormat.getIntegerInstance().format(getTotalHoldingAbsolute(shareHolders)));
                    } else {
                        holdingPercentLabel.setText("");
                        holdingAbsoluteLabel.setText("");
                    }
                }
            });
        }
    }

    /**
     * Clears columns and items before rebuilding, so switching views never leaves columns from the
     * previous view. The distribution view gets two text columns capped at 280 wide; the other
     * views get four columns sorted by held date.
     */
    private void initColumns(String type) {
        shareHoldersTable.getColumns().clear();
        shareHoldersTable.setItems(FXCollections.observableArrayList());
        shareHoldersTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        if (DISTRIBUTION.equals(type)) {
            TableColumn<ShareHolderProxy, String> holdingSizeColumn = new TableColumn<>("Holding Size");
            holdingSizeColumn.setCellValueFactory(new ObservableValueFactory<ShareHolderProxy, String>() {
                @Override
                protected ObservableValue<String> getObservableValue(ShareHolderProxy value) {
                    return value.holdingSizeProperty();
                }
            });
            configureColumn(holdingSizeColumn, 200, 100, HPos.LEFT);
            holdingSizeColumn.setMaxWidth(280);

            TableColumn<ShareHolderProxy, String> shareholdersColumn = new TableColumn<>("Number of Shareholders");
            shareholdersColumn.setCellValueFactory(new ObservableValueFactory<ShareHolderProxy, String>() {
                @Override
                protected ObservableValue<String> getObservableValue(ShareHolderProxy value) {
                    return value.numberSharesProperty();
                }
            });
            configureColumn(shareholdersColumn, 100, 100, HPos.RIGHT);
            // The style right-aligns the cell text; configureColumn has already right-aligned only
            // the header.
            shareholdersColumn.setStyle("-fx-alignment: CENTER-RIGHT");
            shareholdersColumn.setMaxWidth(280);

            shareHoldersTable.getColumns().addAll(Arrays.asList(holdingSizeColumn, shareholdersColumn));
        } else {
            TableColumn<ShareHolderProxy, String> nameColumn = new TableColumn<>("Name");
            nameColumn.setCellValueFactory(new ObservableValueFactory<ShareHolderProxy, String>() {
                @Override
                protected ObservableValue<String> getObservableValue(ShareHolderProxy value) {
                    return value.nameProperty();
                }
            });
            configureColumn(nameColumn, 500, 100, HPos.LEFT);

            TableColumn<ShareHolderProxy, Long> shareNumberColumn = new TableColumn<>("Share Number");
            shareNumberColumn.setCellValueFactory(new LongCellValueFactory<ShareHolderProxy>() {
                @Override
                protected ObservableLongValue getObservableValue(ShareHolderProxy value) {
                    return value.shareNumberProperty();
                }
            });
            configureColumn(shareNumberColumn, 90, 90, HPos.RIGHT);
            shareNumberColumn.setStyle("-fx-alignment: CENTER-RIGHT");

            TableColumn<ShareHolderProxy, BigDecimal> holdingPercentageColumn = new TableColumn<>("% Holding");
            holdingPercentageColumn.setCellValueFactory(new ObservableValueFactory<ShareHolderProxy, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(ShareHolderProxy value) {
                    return value.holdingPercentageProperty();
                }
            });
            // The "##0.00" pattern passed here controls how percentages appear in cells; the
            // summary label uses its own NumberFormat.
            holdingPercentageColumn.setCellFactory(new BigDecimalCellFactory("##0.00"));
            configureColumn(holdingPercentageColumn, 80, 80, HPos.RIGHT);

            TableColumn<ShareHolderProxy, Date> heldDateColumn = new TableColumn<>("Held Date");
            heldDateColumn.setCellValueFactory(new ObservableValueFactory<ShareHolderProxy, Date>() {
                @Override
                protected ObservableValue<Date> getObservableValue(ShareHolderProxy value) {
                    return value.heldDateProperty();
                }
            });
            configureColumn(heldDateColumn, 80, 80, HPos.LEFT);

            shareHoldersTable.getColumns().addAll(Arrays.asList(nameColumn, shareNumberColumn, holdingPercentageColumn, heldDateColumn));

            // The sort order is replaced rather than extended, so held date, newest first, is the
            // only sort key when the table is rebuilt.
            shareHoldersTable.getSortOrder().clear();
            shareHoldersTable.getSortOrder().add(heldDateColumn);
            heldDateColumn.setSortType(TableColumn.SortType.DESCENDING);
            heldDateColumn.setSortable(true);
        }

        shareHoldersTable.setDisable(false);
    }

    /**
     * Null percentages are skipped. The sum takes the largest scale of its terms: 0 + 12.50 + 3.1
     * gives 15.60.
     */
    private BigDecimal getTotalHoldingPercentage(List<ShareHolderProxy> shareHolders) {
        BigDecimal totalHoldingPercentage = new BigDecimal(0.0);
        for (ShareHolderProxy shareHolder : shareHolders) {
            BigDecimal holdingPercentage = shareHolder.holdingPercentageProperty().get();
            if (holdingPercentage != null) {
                totalHoldingPercentage = totalHoldingPercentage.add(holdingPercentage);
            }
        }
        return totalHoldingPercentage;
    }

    /**
     * get() returns a primitive long, so there is no null check here, unlike the percentage total.
     */
    private long getTotalHoldingAbsolute(List<ShareHolderProxy> shareHolders) {
        long totalHoldingAbsolute = 0;
        for (ShareHolderProxy shareHolder : shareHolders) {
            totalHoldingAbsolute += shareHolder.shareNumberProperty().get();
        }
        return totalHoldingAbsolute;
    }

    /**
     * Sets pref and min widths for the column. Only LEFT and RIGHT change the header alignment;
     * any other HPos leaves the header as it is.
     */
    private void configureColumn(TableColumn<ShareHolderProxy, ?> tableColumn, double prefWidth, double minWidth, HPos headerAlignment) {
        tableColumn.setPrefWidth(prefWidth);
        tableColumn.setMinWidth(minWidth);

        switch (headerAlignment) {
            case LEFT -> Styles.alignHeaderLeft(tableColumn);
            case RIGHT -> Styles.alignHeaderRight(tableColumn);
            default -> { }
        }
    }

    /**
     * Both total labels are made visible first, so leaving the distribution view shows them again.
     * A type matching none of the constants leaves the description text unchanged.
     */
    private void updateDescriptionLabels(String type) {
        holdingPercentLabel.setVisible(true);
        holdingAbsoluteLabel.setVisible(true);
        if (type.equals(TOP20)) {
            percentDescriptionLabel.setText("Total Holdings (%) of Top 20 Shareholders:");
            absoluteDescriptionLabel.setText("Total Holdings of Top 20 Shareholders:");
        } else if (type.equals(SUBSTANTIAL)) {
            percentDescriptionLabel.setText("Total Holdings (%) of Substantial Shareholders:");
            absoluteDescriptionLabel.setText("Total Holdings of Substantial Shareholders:");
        } else if (type.equals(DISTRIBUTION)) {
            percentDescriptionLabel.setText("");
            absoluteDescriptionLabel.setText("");
            holdingPercentLabel.setVisible(false);
            holdingAbsoluteLabel.setVisible(false);
        }
    }
}
