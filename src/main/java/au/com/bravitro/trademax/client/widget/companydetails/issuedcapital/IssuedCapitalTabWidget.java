/*
 * Shows the issued capital of the selected security as one table split into a quoted section and
 * an unquoted section. Each table row wraps one of three things: a detail proxy, a section header
 * or nothing, which makes a blank spacer. The cell value factories and the row factory branch on
 * which kind of row they get. A new security code is stored and triggers update, which cancels any
 * pending request and fetches the details. showInTable then sorts them into the two sections and
 * rebuilds the rows.
 */
package au.com.bravitro.trademax.client.widget.companydetails.issuedcapital;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.company.IssuedCapitalDetailProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class IssuedCapitalTabWidget extends AbstractSubWidget {

    private final Provider<CompanyContext> companyContextProvider;
    @FXML
    TableView<IssuedCapitalDetailRow> table;
    @FXML
    TableColumn<IssuedCapitalDetailRow, String> securityCodeColumn;
    @FXML
    TableColumn<IssuedCapitalDetailRow, Long> valueColumn;
    @FXML
    TableColumn<IssuedCapitalDetailRow, String> descriptionColumn;
    @FXML
    TableColumn<IssuedCapitalDetailRow, BigDecimal> percentColumn;
    /**
     * The last code reported by the parent. It is null until the first change and is then passed
     * to each request made by update.
     */
    private String securityCode;
    private RequestHandle requestHandle;

    @Inject
    public IssuedCapitalTabWidget(Provider<CompanyContext> companyContextProvider) {
        this.companyContextProvider = companyContextProvider;
        initTable();
    }

    @Override
    protected void onSecurityCodeChanged(String securityCode, InstrumentId instrumentId) {
        this.securityCode = securityCode;
        update();
    }

    private void initTable() {
        // The table recycles rows, so updateItem must both add and remove the header class.
        // Without the else branch, a reused row would keep header styling after it moves onto a
        // detail or spacer row.
        table.setRowFactory(new Callback<TableView<IssuedCapitalDetailRow>, TableRow<IssuedCapitalDetailRow>>() {
            @Override
            public TableRow<IssuedCapitalDetailRow> call(TableView<IssuedCapitalDetailRow> tableView) {
                return new TableRow<IssuedCapitalDetailRow>() {
                    @Override
                    protected void updateItem(IssuedCapitalDetailRow item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty && item != null && item.isHeader()) {
                            StyleClassUtils.addStyleClass(this, "headerRow");
                        } else {
                            StyleClassUtils.removeStyleClass(this, "headerRow");
                        }
                    }
                };
            }
        });

        securityCodeColumn.setCellValueFactory(new ObservableValueFactory<IssuedCapitalDetailRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(IssuedCapitalDetailRow value) {
                // Header and spacer rows carry no proxy, so null is returned and those cells stay
                // blank.
                return value.getItem() != null ? value.getItem().securityCodeProperty() : null;
            }
        });
        Styles.alignHeaderLeft(securityCodeColumn);

        valueColumn.setCellValueFactory(new ObservableValueFactory<IssuedCapitalDetailRow, Long>() {
            @Override
            protected ObservableValue<Long> getObservableValue(IssuedCapitalDetailRow value) {
                return value.getItem() != null ? value.getItem().valueProperty() : null;
            }
        });
        // The raw Callback cast bypasses generic type checking so the integer cell factory can be
        // set on this Long column.
        valueColumn.setCellFactory((Callback) new IntegerCellFactory());
        Styles.alignHeaderRight(valueColumn);

        descriptionColumn.setCellValueFactory(new ObservableValueFactory<IssuedCapitalDetailRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(IssuedCapitalDetailRow value) {
                // Header text appears only in the description column. A new constant property is
                // built on each call because the header label never changes.
                if (value.isHeader()) {
                    return new SimpleStringProperty(value.getHeaderText());
                }
                return value.getItem() != null ? value.getItem().descriptionProperty() : null;
            }
        });
        Styles.alignHeaderLeft(descriptionColumn);

        percentColumn.setCellValueFactory(new ObservableValueFactory<IssuedCapitalDetailRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(IssuedCapitalDetailRow value) {
                return value.getItem() != null ? value.getItem().percentOfCapitalProperty() : null;
            }
        });
        // Percentages are formatted with grouping and two decimal places by the pattern passed
        // here.
        percentColumn.setCellFactory(new BigDecimalCellFactory("#,##0.00"));
        Styles.alignHeaderRight(percentColumn);
    }

    private void update() {
        // Nothing is fetched until a code has been reported, and a null code leaves the current
        // rows in place.
        if (securityCode == null)
            return;

        // Cancelling the pending request before firing a new one keeps details for an earlier code
        // from being shown after the code has changed.
        if (requestHandle != null) {
            requestHandle.cancel();
        }
        requestHandle = companyContextProvider.get().getIssuedCapitalDetails(securityCode)
                .fire(new AbstractRisReceiver<List<IssuedCapitalDetailProxy>>(getWidgetProgress(), asNode()) {
                    @Override
                    public void onSuccess(List<IssuedCapitalDetailProxy> details) {
                        showInTable(details);
                    }
                });
    }

    private void showInTable(List<IssuedCapitalDetailProxy> details) {
        List<IssuedCapitalDetailRow> quotedDetails = new ArrayList<>();
        List<IssuedCapitalDetailRow> unquotedDetails = new ArrayList<>();
        // Splitting on the quoted flag keeps each proxy's original relative order within its
        // section.
        for (IssuedCapitalDetailProxy detail : details) {
            if (detail.quotedProperty().get()) {
                quotedDetails.add(new IssuedCapitalDetailRow(false, null, detail));
            } else {
                unquotedDetails.add(new IssuedCapitalDetailRow(false, null, detail));
            }
        }
        // Example layout: two quoted details and one unquoted detail give six rows. These are the
        // Quoted header, two details, a blank spacer, the Unquoted header and one detail. Both
        // headers and the spacer are added even when a section is empty, so an empty result still
        // yields three rows.
        table.getItems().clear();
        table.getItems().add(new IssuedCapitalDetailRow(true, "Quoted", null));
        table.getItems().addAll(quotedDetails);
        table.getItems().add(new IssuedCapitalDetailRow(false, null, null));
        table.getItems().add(new IssuedCapitalDetailRow(true, "Unquoted", null));
        table.getItems().addAll(unquotedDetails);
    }

    /**
     * Row model for the table. A row with isHeader set and headerText is a section title, a row
     * with a non-null item is a detail line, and a row with neither is the spacer between
     * sections. All fields are final, so a row never changes after construction.
     */
    private static class IssuedCapitalDetailRow {
        private final boolean isHeader;
        private final String headerText;
        private final IssuedCapitalDetailProxy item;

        private IssuedCapitalDetailRow(boolean header, String headerText, IssuedCapitalDetailProxy item) {
            isHeader = header;
            this.headerText = headerText;
            this.item = item;
        }

        private boolean isHeader() {
            return isHeader;
        }

        private String getHeaderText() {
            return headerText;
        }

        private IssuedCapitalDetailProxy getItem() {
            return item;
        }
    }
}
