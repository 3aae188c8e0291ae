/*
 * Shows a table of hybrid security details fetched from the company context service. The
 * constructor builds the UI and then wires each column to one property of the row's details proxy.
 * Text and date columns get left-aligned headers, while numeric columns get a formatting cell
 * factory, a number-aware comparator and right-aligned headers. Loading starts from onInit: the
 * table is disabled while the request is outstanding, then filled and re-enabled in the success
 * callback.
 */
package au.com.bravitro.trademax.client.widget.hybrid;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.company.HybridSecurityDetailsProxy;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.cell.NumberStringCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.text.DecimalFormat;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class HybridSecuritiesWidget extends AbstractWidget {
  
  /**
   * A Provider rather than the context itself, so a context is obtained with get() each time
   * securities are requested.
   */
  private final Provider<CompanyContext> companyContextProvider;
  
  /**
   * Disabled for the duration of a load; only the success callback enables it again.
   */
  @FXML
  TableView<HybridSecurityDetailsProxy> irsTable;
  
  /**
   * Every column is typed String, including prices, margins and franking, so the numeric ones
   * depend on initStringNumberColumn for both display and sorting.
   */
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> asxCodeColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> companyNameColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> lastTradedDateColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> lastTradedPriceColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> nextExDivDateColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> valueOnIssueColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> securityTypeColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> contractStyleColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> issuePriceColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> issueDateColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> couponMarginColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> frankingColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> frequencyColumn;
  @FXML
  TableColumn<HybridSecurityDetailsProxy, String> resetDateColumn;
  
  @Inject
  public HybridSecuritiesWidget(final Provider<CompanyContext> companyContextProvider) {
    super(WidgetType.WIDGET_HYBRID_SECURITIES);
    this.companyContextProvider = companyContextProvider;
    // initTableColumns dereferences every @FXML column, so it has to come after this call, which
    // creates the UI with this object as its controller.
    initWidget(FXBinder.createAndBindUi(this));
    initTableColumns();
  }
  
  private void initTableColumns() {
    // The table receives the proxy's property itself, which JavaFX cells observe, so a cell
    // refreshes when that property changes instead of showing a snapshot taken when the row was
    // created.
    asxCodeColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.asxCodeProperty();
      }
    });
    // Text and date columns get left-aligned headers; numeric columns get right-aligned ones
    // through initStringNumberColumn instead.
    Styles.alignHeaderLeft(asxCodeColumn);
    
    companyNameColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.companyNameProperty();
      }
    });
    Styles.alignHeaderLeft(companyNameColumn);
    
    lastTradedDateColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.lastTradedDateProperty();
      }
    });
    Styles.alignHeaderLeft(lastTradedDateColumn);
    
    lastTradedPriceColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.lastTradedPriceProperty();
      }
    });
    // The price arrives as a String, so formatting and sorting are set up here to treat it as a
    // number.
    initStringNumberColumn(lastTradedPriceColumn);
    
    nextExDivDateColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.nextExDivDateProperty();
      }
    });
    Styles.alignHeaderLeft(nextExDivDateColumn);
    
    valueOnIssueColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.valueOnIssueProperty();
      }
    });
    initStringNumberColumn(valueOnIssueColumn);
    
    securityTypeColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.securityTypeProperty();
      }
    });
    Styles.alignHeaderLeft(securityTypeColumn);
    
    contractStyleColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.contractStyleProperty();
      }
    });
    Styles.alignHeaderLeft(contractStyleColumn);
    
    couponMarginColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.couponMarginProperty();
      }
    });
    initStringNumberColumn(couponMarginColumn);
    
    issuePriceColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.issuePriceProperty();
      }
    });
    initStringNumberColumn(issuePriceColumn);
    
    issueDateColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.issueDateProperty();
      }
    });
    Styles.alignHeaderLeft(issueDateColumn);
    
    frankingColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.frankingProperty();
      }
    });
    initStringNumberColumn(frankingColumn);
    
    frequencyColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.frequencyProperty();
      }
    });
    Styles.alignHeaderLeft(frequencyColumn);
    
    resetDateColumn.setCellValueFactory(new ObservableValueFactory<HybridSecurityDetailsProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(final HybridSecurityDetailsProxy details) {
        return details.resetDateProperty();
      }
    });
    Styles.alignHeaderLeft(resetDateColumn);
    
  }
  
  /**
   * Requests the securities asynchronously. The receiver is given this widget and its node, and
   * results land in onSuccess rather than being returned.
   */
  private void getInterestRatesSecurities() {
    // Disabling first stops interaction with stale rows while the request is in flight.
    irsTable.setDisable(true);
    
    companyContextProvider.get().getHybridSecurities()
        .fire(new AbstractReceiver<List<HybridSecurityDetailsProxy>>(this, getNode()) {
          @Override
          public void onSuccess(final List<HybridSecurityDetailsProxy> interestRatesSecurities) {
            // observableList wraps the received list rather than copying it, so the table shows
            // exactly those elements in the order received.
            final ObservableList<HybridSecurityDetailsProxy> observableSecurities = FXCollections
                .observableList(interestRatesSecurities);
            irsTable.setDisable(false);
            irsTable.setItems(observableSecurities);
            // Layout is re-requested on a later pulse, so the table resizes for the new rows after
            // setItems has taken effect.
            Platform.runLater(() -> irsTable.requestLayout());
          }
        });
  }
  
  private void initStringNumberColumn(final TableColumn<HybridSecurityDetailsProxy, String> col) {
    // The raw Callback cast sidesteps the generic type check when assigning this factory. Its
    // DecimalFormat pattern keeps at most two fraction digits and drops trailing zeros, so 12.3456
    // formats as 12.35 and 3.0 as 3.
    col.setCellFactory((Callback) new NumberStringCellFactory(new DecimalFormat("#.##")));
    // Replaces the default comparator, which would order these String values lexically and so put
    // 10 before 9.
    col.setComparator(new NumberStringCellFactory.NumberStringComparator());
    Styles.alignHeaderRight(col);
  }
  
  @Override
  protected void onInit(final WidgetContext context) {
    // Each call to onInit issues a fresh request, and its success replaces the table's items.
    getInterestRatesSecurities();
  }
  
  @Override
  public boolean hasSearch() {
    // The widget declares no search support.
    return false;
  }
}
