/*
 * Shows a table of company option securities fetched from the company context service. The
 * constructor binds the FXML layout, configures every column and makes expiry date the initial
 * sort column. No data is requested until onInit calls getCompanyOptions. That method disables and
 * clears the table and fires the request; on success it re-enables the table and installs the
 * returned list as its items. Shares issued and exercise price are held as strings but shown and
 * sorted through the number-string cell factory and comparator.
 */
package au.com.bravitro.trademax.client.widget.companyoptions;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.company.CompanyOptionsProxy;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.NumberStringCellFactory;
import au.com.bravitro.trademax.client.support.cell.StringCellFactory;
import au.com.bravitro.trademax.client.support.cell.YesNoCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class CompanyOptionsWidget extends AbstractWidget
{
   /**
    * Resolved with get() only when the options are requested, not at construction.
    */
   private final Provider<CompanyContext> companyContextProvider;

   /**
    * Populated from the FXML layout when createAndBindUi binds this widget. These fields stay null
    * before that call, which is why the column setup in the constructor runs after it.
    */
   @FXML
   TableView<CompanyOptionsProxy> companyOptionsTable;
   @FXML
   TableColumn<CompanyOptionsProxy, String> asxCodeColumn;
   @FXML
   TableColumn<CompanyOptionsProxy, String> companyNameColumn;
   @FXML
   TableColumn<CompanyOptionsProxy, String> securityDescriptionColumn;
   @FXML
   TableColumn<CompanyOptionsProxy, String> sharesIssuedColumn;
   @FXML
   TableColumn<CompanyOptionsProxy, Date> expiryDateColumn;
   @FXML
   TableColumn<CompanyOptionsProxy, String> exercisePriceColumn;
   @FXML
   TableColumn<CompanyOptionsProxy, String> suspendStartDateColumn;
   @FXML
   TableColumn<CompanyOptionsProxy, Boolean> suspendedColumn;

   @Inject
   public CompanyOptionsWidget(Provider<CompanyContext> companyContextProvider)
   {
      super(WidgetType.WIDGET_COMPANY_OPTIONS);
      this.companyContextProvider = companyContextProvider;

      // Must come first in the constructor: every table and column field used below is null until
      // the layout is created and bound.
      initWidget(FXBinder.createAndBindUi(this));

      initTableColumns();
      companyOptionsTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
      // The table sorts by the columns in its sort order, so loaded rows appear ordered by expiry
      // date in that column's sort direction.
      companyOptionsTable.getSortOrder().add(expiryDateColumn);
   }

   /**
    * Each cell value factory maps a row proxy to one of its properties. Cells therefore show the
    * property's current value rather than a copy taken when the row was added.
    */
   private void initTableColumns()
   {
      asxCodeColumn.setCellValueFactory(new ObservableValueFactory<CompanyOptionsProxy, String>()
      {
         @Override
         protected ObservableValue<String> getObservableValue(CompanyOptionsProxy value)
         {
            return value.asxCodeProperty();
         }
      });
      Styles.alignHeaderLeft(asxCodeColumn);

      companyNameColumn.setCellValueFactory(new ObservableValueFactory<CompanyOptionsProxy, String>()
      {
         @Override
         protected ObservableValue<String> getObservableValue(CompanyOptionsProxy value)
         {
            return value.companyNameProperty();
         }
      });
      Styles.alignHeaderLeft(companyNameColumn);

      securityDescriptionColumn.setCellValueFactory(new ObservableValueFactory<CompanyOptionsProxy, String>()
      {
         @Override
         protected ObservableValue<String> getObservableValue(CompanyOptionsProxy value)
         {
            return value.securityDescriptionProperty();
         }
      });
      Styles.alignHeaderLeft(securityDescriptionColumn);

      sharesIssuedColumn.setCellValueFactory(new ObservableValueFactory<CompanyOptionsProxy, String>()
      {
         @Override
         protected ObservableValue<String> getObservableValue(CompanyOptionsProxy value)
         {
            return value.sharesIssuedProperty();
         }
      });
      sharesIssuedColumn.setCellFactory(new StringCellFactory());
      initStringNumberColumn(sharesIssuedColumn);

      // The values are Dates, so the column's default comparator sorts chronologically;
      // DateCellFactory controls how they are displayed.
      expiryDateColumn.setCellValueFactory(new ObservableValueFactory<CompanyOptionsProxy, Date>()
      {
         @Override
         protected ObservableValue<Date> getObservableValue(CompanyOptionsProxy value)
         {
            return value.expiryDateProperty();
         }
      });
      expiryDateColumn.setCellFactory(new DateCellFactory());
      Styles.alignHeaderLeft(expiryDateColumn);

      exercisePriceColumn.setCellValueFactory(new ObservableValueFactory<CompanyOptionsProxy, String>()
      {
         @Override
         protected ObservableValue<String> getObservableValue(CompanyOptionsProxy value)
         {
            return value.exercisePriceProperty();
         }
      });
      exercisePriceColumn.setCellFactory(new StringCellFactory());
      initStringNumberColumn(exercisePriceColumn);

      // Unlike expiry date, this column holds strings, so sorting on it compares text, not dates.
      suspendStartDateColumn.setCellValueFactory(new ObservableValueFactory<CompanyOptionsProxy, String>()
      {
         @Override
         protected ObservableValue<String> getObservableValue(CompanyOptionsProxy value)
         {
            return value.suspendStartDateProperty();
         }
      });
      suspendStartDateColumn.setCellFactory(new StringCellFactory());
      Styles.alignHeaderLeft(suspendStartDateColumn);

      suspendedColumn.setCellValueFactory(new ObservableValueFactory<CompanyOptionsProxy, Boolean>()
      {
         @Override
         protected ObservableValue<Boolean> getObservableValue(CompanyOptionsProxy value)
         {
            return value.suspendedProperty();
         }
      });
      // The Boolean is displayed through YesNoCellFactory, and this column's header alignment is
      // left unchanged.
      suspendedColumn.setCellFactory(new YesNoCellFactory());
   }

   /**
    * Each call starts a fresh load, so calling it again discards rows from any earlier load before
    * the new response arrives.
    */
   private void getCompanyOptions()
   {
      // The table stays disabled while the request is outstanding; only onSuccess enables it
      // again.
      companyOptionsTable.setDisable(true);
      companyOptionsTable.getItems().clear();

      companyContextProvider.get().getCompanyOptions()
         .fire(new AbstractReceiver<List<CompanyOptionsProxy>>(this, getNode())
         {
            @Override
            public void onSuccess(List<CompanyOptionsProxy> response)
            {
               companyOptionsTable.setDisable(false);
               // FXCollections.observableList wraps the response list rather than copying it, so
               // the table's items are backed by that list.
               ObservableList<CompanyOptionsProxy> observableList = FXCollections.observableList(response);
               companyOptionsTable.setItems(observableList);
            }
         });
   }

   /**
    * Sets the cell factory and comparator for a numeric column held as strings. The pattern "#.##"
    * shows at most two fraction digits, drops trailing zeros and adds no grouping: 1.50 gives
    * "1.5", 3 gives "3", 0.125 gives "0.12" under the default half-even rounding, and 1000000
    * stays "1000000". The header is right-aligned, while the text columns' headers are
    * left-aligned.
    */
   private void initStringNumberColumn(TableColumn<CompanyOptionsProxy, String> col)
   {
      col.setCellFactory(new NumberStringCellFactory(new DecimalFormat("#.##")));
      col.setComparator(new NumberStringCellFactory.NumberStringComparator());
      Styles.alignHeaderRight(col);
   }

   /**
    * Loading is tied to initialisation, so each time the widget is initialised the table is
    * reloaded.
    */
   @Override
   protected void onInit(WidgetContext context)
   {
      getCompanyOptions();
   }

   @Override
   public boolean hasSearch()
   {
      return false;
   }
}
