/*
 * Drives a day book view of advice records through a criteria proxy that is bound to the view for
 * the presenter's lifetime. The account, adviser and instrument filters start empty, and the date
 * range runs from the start of the previous day to the end of the current day, both read through
 * TimeProviderAspect. search sends the criteria to the client context, fills the table with at
 * most MAX_RESULTS rows and posts a notification when more came back. A selected row shows its
 * normalized advice beans, generatePdf shows a server-built document in a popup, and
 * exportRecordsOfAdvice writes the given rows as ten CSV columns.
 */
package au.com.bravitro.trademax.client.widget.daybook;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AdviserCodeIdProxy;
import au.com.bravitro.trademax.client.domain.advice.DayBookEntryBeanProxy;
import au.com.bravitro.trademax.client.domain.advice.RecordOfAdviceCriteriaProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.marketdata.support.OrderLegsUtil;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.PdfViewerPopup;
import au.com.bravitro.trademax.client.support.date.DateUtil;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.TakesWidgetProgress;
import au.com.bravitro.trademax.client.widget.WidgetProgress;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class DayBookEntriesPresenter extends AbstractFXPresenter<DayBookEntriesView> implements TakesWidgetProgress
{
  /**
   * Display cap. search asks for 501 rows, so a reply of 501 shows 500 and posts the notice, while
   * a reply of 300 shows all 300 with no notice.
   */
  private static final int MAX_RESULTS = 500;

  private final Provider<ClientContext> clientContextProvider;
  private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;
  private final EventBus eventBus;
  private final CsvExporter csvExporter;
  private final Provider<PdfViewerPopup> pdfViewerPopupProvider;

  /**
   * Stays null until setWidgetProgress is called, and search passes whatever value it holds at
   * that moment to its receiver.
   */
  private WidgetProgress widgetProgress;
  /**
   * Created once in the constructor and bound to the view there. onStop unbinds it, and
   * clearCriteria resets its values in place.
   */
  private final RecordOfAdviceCriteriaProxy criteriaProxy;
  /**
   * Bound to the search button in the constructor and used by search as a guard against
   * overlapping requests.
   */
  private final BooleanProperty isSearching = new SimpleBooleanProperty(false);
  /**
   * The two static parts are filled in by initJoinPointStaticParts and used by clearCriteria to
   * build a join point for each calendar or date construction.
   */
  private static JoinPoint.StaticPart calendarConstructionPart;
  private static JoinPoint.StaticPart dateConstructionPart;

  static
  {
    // Runs before any instance exists, so the clearCriteria call in the constructor never sees
    // null static parts.
    initJoinPointStaticParts();
  }

  @Inject
  public DayBookEntriesPresenter(DayBookEntriesView view,
    Provider<ClientContext> clientContextProvider,
    Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
    EventBus eventBus,
    CsvExporter csvExporter,
    Provider<PdfViewerPopup> pdfViewerPopupProvider)
  {
    super(view);

    this.clientContextProvider = clientContextProvider;
    this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
    this.eventBus = eventBus;
    this.csvExporter = csvExporter;
    this.pdfViewerPopupProvider = pdfViewerPopupProvider;

    // The proxy is created before the view bindings and before clearCriteria, because both of them
    // use it.
    criteriaProxy = EntityProxy.createProxy(RecordOfAdviceCriteriaProxy.class);
    getView().bindCriteriaProxy(criteriaProxy);
    getView().bindSearchButton(isSearching);

    // Gives a new presenter its default, cleared filters and the default date range.
    clearCriteria();
  }

  @Override
  public void start(ViewDisplay viewDisplay)
  {
    viewDisplay.display(getView());

    // Each search category gets its own search object. Only the account search draws on the back
    // office context, and it has the access-permission flag set.
    BackOfficeAccountSuggestBoxSearch accountSearch = new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
    accountSearch.setUseAccountAccessPermission(true);
    getView().setAccountSearch(new SuggestBoxSearchCategory("Accounts", accountSearch, 15));
    getView().setAdviserCodeSearch(new SuggestBoxSearchCategory("Advisers", new AdviserCodeSuggestBoxSearch(clientContextProvider), 15));
    getView().setInstrumentSearch(new SuggestBoxSearchCategory("Securities", new InstrumentSearch(clientContextProvider), 15));
  }

  @Override
  public void onStop()
  {
    // Unbinds the view before the superclass stop runs, so the view no longer holds the criteria
    // proxy afterwards.
    getView().unbindCriteriaProxy(criteriaProxy);
    super.onStop();
  }

  public void search()
  {
    // Stops overlapping requests while one is in flight. isSearching also drives the search button
    // and is reset when the request completes, whether it succeeded or failed.
    if (!isSearching.get())
    {
      isSearching.set(true);
      // Clears the table before the request so that old rows do not stay on screen while a new
      // search is running.
      getView().getAdviceTable().getItems().clear();
      // Retrieve one more than the max to be able to signal in which case the number of actual results is greater than the max
      clientContextProvider.get().findAccessibleDayBookEntries(criteriaProxy, MAX_RESULTS + 1).fire(new AbstractReceiver<List<DayBookEntryBeanProxy>>(widgetProgress, getView().asNode())
      {
        @Override
        public void onSuccess(List<DayBookEntryBeanProxy> response)
        {
          // Takes a sublist view of the reply. If the reply holds fewer rows than the cap,
          // Math.min keeps the sublist in range and every row is shown.
          List<DayBookEntryBeanProxy> cappedResult = response.subList(0, Math.min(response.size(), MAX_RESULTS));
          getView().getAdviceTable().getItems().setAll(cappedResult);
          // True only when the server returned more than MAX_RESULTS rows, which is possible
          // because the request asked for one extra.
          if (cappedResult.size() < response.size())
            eventBus.post(new ShowNotificationEvent(String.format("More than %d advice records found. Capped number of displayed records to %d", MAX_RESULTS, MAX_RESULTS)));
        }

        @Override
        public void onComplete()
        {
          // Lets the base receiver do its own completion handling before the search button is
          // enabled again.
          super.onComplete();
          isSearching.set(false);
        }
      });
    }
  }

  public void clearCriteria()
  {
    // Only the three filters are nulled here, while both dates below are always set to values.
    criteriaProxy.accountIdProperty().setValue(null);
    criteriaProxy.adviserCodeIdProperty().setValue(null);
    criteriaProxy.instrumentIdProperty().setValue(null);

    // The current calendar and date are obtained through the time provider aspect, which applies the server time offset
    JoinPoint calendarPoint = Factory.makeJP(calendarConstructionPart, this, null);
    // The closure carries this presenter and the join point, and its run method calls
    // createCalendar. The aspect's result is cast to GregorianCalendar, so it has to return one.
    GregorianCalendar calendar = (GregorianCalendar) TimeProviderAspect.aspectOf().serverTimeOffsetGregorian(
      new CreateCalendarClosure(new Object[] { this, calendarPoint }).linkClosureAndJoinPoint(4096));
    // Take the previous day as default.
    calendar.add(Calendar.DAY_OF_YEAR, -1);
    // Calendar.add on DAY_OF_YEAR rolls over into the year, so on the first day of a year this
    // moves to the last day of the year before. The start of that day becomes the from date.
    criteriaProxy.fromDateProperty().set(DateUtil.startOfDay(calendar.getTime()));
    // A separate join point is built for the Date construction, and its result sets the upper
    // bound to the end of the current day.
    JoinPoint datePoint = Factory.makeJP(dateConstructionPart, this, null);
    criteriaProxy.toDateProperty().set(DateUtil.endOfDay((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
      new CreateDateClosure(new Object[] { this, datePoint }).linkClosureAndJoinPoint(4096))));
  }

  /**
   * Called with null when the selection is cleared, and in that case the detail records are
   * emptied rather than left showing the last row.
   */
  public void onAdviceSelected(DayBookEntryBeanProxy selectedItem)
  {
    if (selectedItem != null)
    {
      getView().setOrderInstructionAdviceRecords(selectedItem.normalizedAdviceBeansProperty().get());
    }
    else
    {
      getView().clearOrderInstructionAdviceRecords();
    }
  }

  @Override
  public void setWidgetProgress(WidgetProgress widgetProgress)
  {
    // Set from outside. It takes effect only for searches started after this call, because search
    // reads the field when it fires.
    this.widgetProgress = widgetProgress;
  }

  /**
   * selectedItem must not be null, because its advice id is read before the request goes out.
   * Unlike search, this receiver gets no progress indicator or view node.
   */
  public void generatePdf(DayBookEntryBeanProxy selectedItem)
  {
    clientContextProvider.get().generateRecordOfAdviceDocument(selectedItem.adviceIdProperty().get()).fire(new AbstractReceiver<byte[]>()
    {
      @Override
      public void onSuccess(byte[] response)
      {
        PdfViewerPopup popup = pdfViewerPopupProvider.get();
        // The popup is owned by the window that holds the view. The cast needs that window to be a
        // Stage, and the view to be attached to a scene.
        popup.init((Stage) getView().asNode().getScene().getWindow());
        popup.showPdfFromByteArray("Record Of Advice", response);
      }
    });
  }

  public void exportRecordsOfAdvice(ObservableList<DayBookEntryBeanProxy> items)
  {
    // Both formats use the JVM's default time zone, so the date and time columns show the advice
    // timestamp in local time.
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    // The callbacks must stay in the same order as the ten headers given to the generator, because
    // each one fills the column at its own position.
    List<Callback<DayBookEntryBeanProxy, Object>> columnCallbacks = Arrays.asList(
      new Callback<DayBookEntryBeanProxy, Object>()
      {
        @Override
        public Object call(DayBookEntryBeanProxy instruction)
        {
          return dateFormat.format(instruction.adviceTimestampProperty().get());
        }
      },
      new Callback<DayBookEntryBeanProxy, Object>()
      {
        @Override
        public Object call(DayBookEntryBeanProxy instruction)
        {
          return timeFormat.format(instruction.adviceTimestampProperty().getValue());
        }
      },
      new Callback<DayBookEntryBeanProxy, Object>()
      {
        @Override
        public Object call(DayBookEntryBeanProxy instruction)
        {
          return instruction.adviceIdProperty().getValue();
        }
      },
      new Callback<DayBookEntryBeanProxy, Object>()
      {
        @Override
        public Object call(DayBookEntryBeanProxy instruction)
        {
          return instruction.adviceTypeStringProperty().getValue();
        }
      },
      new Callback<DayBookEntryBeanProxy, Object>()
      {
        @Override
        public Object call(DayBookEntryBeanProxy instruction)
        {
          return instruction.accountIdProperty().getValue().accountNumberProperty().getValue();
        }
      },
      new Callback<DayBookEntryBeanProxy, Object>()
      {
        @Override
        public Object call(DayBookEntryBeanProxy instruction)
        {
          AdviserCodeIdProxy adviserCodeId = instruction.adviserCodeIdProperty().get();
          // An entry with no adviser code gives an empty value in the Adviser Code column instead
          // of failing.
          return adviserCodeId != null ? adviserCodeId.getAdviserCode() : null;
        }
      },
      new Callback<DayBookEntryBeanProxy, Object>()
      {
        @Override
        public Object call(DayBookEntryBeanProxy instruction)
        {
          // Combines every leg into one Security cell. See getSecurityCodes.
          return getSecurityCodes(instruction.legsProperty());
        }
      },
      new Callback<DayBookEntryBeanProxy, Object>()
      {
        @Override
        public Object call(DayBookEntryBeanProxy instruction)
        {
          // The side is written as its enum constant name, or as null when it has no side.
          return instruction.sideProperty().getValue() != null ? instruction.sideProperty().getValue().name() : null;
        }
      },
      new Callback<DayBookEntryBeanProxy, Object>()
      {
        @Override
        public Object call(DayBookEntryBeanProxy instruction)
        {
          return instruction.orderInstructionDescriptionProperty().getValue();
        }
      },
      new Callback<DayBookEntryBeanProxy, Object>()
      {
        @Override
        public Object call(DayBookEntryBeanProxy instruction)
        {
          return instruction.usernameProperty().getValue();
        }
      }
      );
    // Headers and callbacks are matched by position, for example header four, "Advice Type", goes
    // with the fourth callback.
    CallbackBasedStringTableGenerator<DayBookEntryBeanProxy> csvGenerator = new CallbackBasedStringTableGenerator<>(
      items,
      Arrays.asList("Advice Date", "Advice Time", "Advice Id", "Advice Type", "Account Number", "Adviser Code", "Security", "Side", "Description", "User"),
      columnCallbacks);
    // The export covers the items passed in, not the table itself, so the caller decides which
    // rows are written.
    csvExporter.exportCsv(csvGenerator);
  }

  private String getSecurityCodes(ReadOnlyListProperty<OrderLegProxy> legsProperty)
  {
    // For legs whose codes are A and B, the result is "A, B". A null or empty list gives an empty
    // string.
    StringBuilder desc = new StringBuilder();
    // Join the security and exchange codes of all legs together
    @SuppressWarnings("unchecked")
    ObservableList<OrderLegProxy> legs = legsProperty.get();
    if (legs != null)
    {
      for (OrderLegProxy leg : legs)
      {
        // A separator is added only before the second and later codes, so the result never starts
        // or ends with ", ".
        if (desc.length() > 0)
          desc.append(", ");
        desc.append(OrderLegsUtil.getSecurityAndExchangeCodeProperty(leg).getValue());
      }
    }
    return desc.toString();
  }

  /**
   * Reached from CreateCalendarClosure.run. Both parameters are ignored, and it returns a new
   * calendar for the current local instant.
   */
  static final GregorianCalendar createCalendar(DayBookEntriesPresenter presenter, JoinPoint point)
  {
    return new GregorianCalendar();
  }

  /**
   * Reached from CreateDateClosure.run. Both parameters are ignored, and it returns a new Date for
   * the current instant.
   */
  static final Date createDate(DayBookEntriesPresenter presenter, JoinPoint point)
  {
    return new Date();
  }

  /**
   * Builds one constructor-call static part for GregorianCalendar and one for Date, each with an
   * empty parameter list, tied to this class through the Factory.
   */
  private static void initJoinPointStaticParts()
  {
    Factory factory = new Factory("DayBookEntriesPresenter.java", DayBookEntriesPresenter.class);
    calendarConstructionPart = factory.makeSJP("constructor-call",
      factory.makeConstructorSig("1", "java.util.GregorianCalendar", "", "", ""), 120);
    dateConstructionPart = factory.makeSJP("constructor-call",
      factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 123);
  }

}
