/*
 * Builds the fills history screen, a toolbar of search criteria (security, adviser, order id, date
 * range, options-only and my-orders toggles) above a sortable table of fill rows. The owning
 * FillsHistoryWidget is told to refresh when some criteria change or when Search passes its
 * checks, and the view exposes getters for the criteria plus displayFills and button
 * enable/disable methods for callers. The chosen instrument and the my-orders choice are written
 * into the shared WidgetContext. The isInClear flag lets Clear reset every control while the
 * per-control listeners skip their refreshes, so one refresh runs at the end. Current time for the
 * date range comes from Calendar calls passed through TimeProviderAspect.
 */
package au.com.bravitro.trademax.client.widget.fills.history;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.domain.AdviserCodeProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.search.AdviserCodeSuggestBoxSearch;
import au.com.bravitro.trademax.client.search.InstrumentSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedNumberCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.DollarCellFactory;
import au.com.bravitro.trademax.client.support.cell.SideCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.daterange.DateRange;
import au.com.bravitro.trademax.client.support.daterange.DateRangeWidget;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.fills.FillAndInstrumentRow;

import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.validation.ValidatorFactory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class FillsHistoryView extends VBox
{
    /**
     * Flag name kept in the WidgetContext flag set to remember the My orders choice; it is read
     * once at construction and then set or removed by the checkbox listener.
     */
    private static final String MY_ORDERS = "fills-history-my-orders";

    private final FillsHistoryWidget                        widget;

    private final TextField                                 instrumentTextField;

    private final CheckBox                                  optionsCheckBox;

    private final SuggestBox<InstrumentSearchResultProxy>   instrumentSuggestBox;

    private final SuggestBox<AdviserCodeProxy>  adviserSuggestBox;

    private final TableView<FillAndInstrumentRow>           orderFillTable;

    private final CheckBox                                  onlyMyOrders;

    private final TextField                                 orderId;

    private final DateRangeWidget                           dateRange;

    private final Button                                    exportButton;

    private final Button                                    searchButton;

    /**
     * True only while the Clear handler resets the controls; the options, adviser and my-orders
     * listeners check it and skip their own widget.refresh calls.
     */
    private boolean                                         isInClear                   = false;

    /**
     * Static join point descriptors for the two Calendar.getInstance calls, one used by
     * resetDateRange and one by onSearch; both are filled once by initStaticParts.
     */
    private static JoinPoint.StaticPart                     resetCalendarCall;

    private static JoinPoint.StaticPart                     searchCalendarCall;

    /**
     * Must run before any instance exists, because the constructor calls resetDateRange, which
     * passes resetCalendarCall to Factory.makeJP.
     */
    static
    {
        initStaticParts();
    }

    /**
     * Controls get their starting values before any listener is attached, so setting the saved My
     * orders state or the default date range here does not trigger a refresh.
     */
    public FillsHistoryView( final FillsHistoryWidget widget, final WidgetContext widgetContext, final Provider<ClientContext> clientContextProvider,
        final ValidatorFactory validatorFactory )
    {
        this.widget = widget;

        instrumentTextField = new TextField();
        instrumentTextField.setPromptText( "Security" );
        instrumentTextField.setPrefWidth( 80 );
        final InstrumentSearch instrumentSuggest = new InstrumentSearch( clientContextProvider );
        // Suggestions start after two typed characters and show at most 15 entries in a popup list
        // 700 wide.
        this.instrumentSuggestBox = new SuggestBoxBuilder<>( instrumentTextField ).minimumNumberOfCharacters( 2 ).visibleSuggestions( 15 )
            .popupSuggestionsDisplay().preferredListViewWidth( 700 ).buildDisplay().build();
        this.instrumentSuggestBox.setSearches( Collections.singletonList( new SuggestBoxSearchCategory( "Instruments", instrumentSuggest, 15 ) ) );

        final Button clearButton = new Button( "Clear" );
        // The handler uses fields such as adviserSuggestBox, onlyMyOrders, optionsCheckBox and
        // orderId that are assigned further down; it runs only on a click, after the constructor
        // has finished.
        clearButton.setOnAction( new EventHandler<ActionEvent>()
        {
            @Override
            public void handle( final ActionEvent event )
            {
                // Raising the guard stops the adviser, options and my-orders listeners from
                // refreshing once per control; the single widget.refresh at the end covers all of
                // them.
                isInClear = true;
                widgetContext.setInstrumentId( null );
                instrumentSuggestBox.clear();
                adviserSuggestBox.clear();
                onlyMyOrders.setSelected( false );
                optionsCheckBox.setSelected( false );
                isInClear = false;
                // Order id and date range are reset after the guard is lowered; no listener in
                // this class watches them, so they add no extra refresh.
                orderId.setText( "" );
                resetDateRange();
                widget.refresh();
            }
        } );

        optionsCheckBox = new CheckBox( "Options Only" );

        final TextField adviserCodeCriterion = new TextField();
        adviserCodeCriterion.setPromptText( "Adviser" );
        adviserCodeCriterion.setPrefWidth( 80 );
        // Adviser suggestions start after a single character, again limited to 15 visible entries.
        adviserSuggestBox = new SuggestBoxBuilder<>( adviserCodeCriterion ).minimumNumberOfCharacters( 1 ).visibleSuggestions( 15 ).popupSuggestionsDisplay()
            .buildDisplay().build();
        adviserSuggestBox.setSearches( new SuggestBoxSearchCategory( "Advisers", new AdviserCodeSuggestBoxSearch( clientContextProvider ), 15 ) );

        onlyMyOrders = new CheckBox( "My orders" );
        // Restores the My orders state saved in the context flags; this happens before the
        // checkbox listener is added, so it causes no refresh.
        onlyMyOrders.setSelected( widgetContext.getFlags().contains( FillsHistoryView.MY_ORDERS ) );

        orderId = new TextField();
        orderId.setPromptText( "Order Id" );
        orderId.setPrefWidth( 60 );

        dateRange = new DateRangeWidget();
        // Validation is set up here; onSearch later validates the range against
        // DateRange.MustBeInPast.
        dateRange.init( validatorFactory );

        // Starts the range as the last day ending now.
        resetDateRange();

        searchButton = new Button( "Search" );
        // Search goes through the checks in onSearch, while Export calls the widget directly with
        // no checks.
        searchButton.setOnAction( event -> onSearch() );

        exportButton = new Button( "Export" );
        exportButton.setOnAction( event -> {
            widget.export();
        } );

        final ToolBar toolBar = new ToolBar( instrumentTextField, adviserCodeCriterion, orderId, dateRange, optionsCheckBox, onlyMyOrders, searchButton, clearButton, exportButton );

        // The table takes whatever height the VBox gives it through the SOMETIMES grow priority,
        // and its size cap is lifted so it can stretch.
        orderFillTable = new MyTableView<>();
        orderFillTable.setFocusTraversable( false );
        orderFillTable.setColumnResizePolicy( FixedConstrainedResizePolicy.getInstance() );
        orderFillTable.setMaxSize( java.lang.Double.MAX_VALUE, java.lang.Double.MAX_VALUE );
        initTableColumns();

        getChildren().addAll( toolBar, orderFillTable );
        VBox.setVgrow( orderFillTable, Priority.SOMETIMES );

        // Selecting a suggestion writes its InstrumentId into the shared context, and a cleared
        // selection (null) writes null; unlike the other listeners this one does not call
        // widget.refresh itself.
        instrumentSuggestBox.selectedObjectProperty().addListener( (ChangeListener<InstrumentSearchResultProxy>) ( observable, oldValue, newValue ) -> {
            final InstrumentSearchResultProxy instrumentSearch = newValue;
            final InstrumentId instrumentId = instrumentSearch != null ? InstrumentId.forId( instrumentSearch.getInstrumentId() ) : null;
            widgetContext.setInstrumentId( instrumentId );
        } );

        // Options-only and a chosen security exclude each other: ticking the box clears the chosen
        // instrument and disables the security field, and unticking it enables the field again.
        // The refresh is skipped while Clear is running.
        optionsCheckBox.selectedProperty().addListener( ( ChangeListener<Boolean> ) ( observable, oldValue, newValue ) -> {
            final Boolean selected = newValue;
            if ( selected ) {
                instrumentSuggestBox.clear();
            }
            instrumentTextField.setDisable( selected );
            if ( !isInClear ) {
                widget.refresh();
            }
        } );

        adviserSuggestBox.selectedObjectProperty().addListener( (ChangeListener<AdviserCodeProxy>) ( observable, oldValue, newValue ) -> {
            if ( !isInClear ) {
                widget.refresh();
            }
        } );

        // Mirrors the checkbox into the context flag set so the choice is kept there, then
        // refreshes unless Clear is running.
        onlyMyOrders.selectedProperty().addListener( ( ChangeListener<Boolean> ) ( observable, oldValue, newValue ) -> {
            if ( newValue ) {
                widgetContext.setFlag( MY_ORDERS );
            }
            else {
                widgetContext.removeFlag( MY_ORDERS );
            }
            if ( !isInClear ) {
                widget.refresh();
            }
        } );
    }

    private void initTableColumns()
    {
        // Each column pulls its value from the row's fill proxy or instrument through an
        // ObservableValueFactory; cell factories, where set, then format that value.
        final TableColumn<FillAndInstrumentRow, Integer> orderIdColumn = new TableColumn<>( "Order Id" );
        orderIdColumn.setCellValueFactory( new ObservableValueFactory<FillAndInstrumentRow, Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue( final FillAndInstrumentRow row )
            {
                // The order id is reached by going from the fill to its market order and then to
                // the order.
                return row.getOrderFillProxy().marketOrderProperty().get().orderProperty().get().idProperty();
            }
        } );
        orderIdColumn.setMinWidth( 60 );
        orderIdColumn.setPrefWidth( 70 );
        Styles.alignHeaderLeft( orderIdColumn );

        final TableColumn<FillAndInstrumentRow, String> descriptionColumn = new TableColumn<>( "Desc" );
        descriptionColumn.setCellValueFactory( new ObservableValueFactory<FillAndInstrumentRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( final FillAndInstrumentRow row )
            {
                return row.getInstrument().securityAndExchangeCodeProperty();
            }
        } );
        descriptionColumn.setMinWidth( 70 );
        descriptionColumn.setPrefWidth( 70 );
        Styles.alignHeaderLeft( descriptionColumn );

        final TableColumn<FillAndInstrumentRow, Date> timeColumn = new TableColumn<>( "Time" );
        timeColumn.setCellValueFactory( new ObservableValueFactory<FillAndInstrumentRow, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue( final FillAndInstrumentRow row )
            {
                return row.getOrderFillProxy().fillTimestampProperty();
            }
        } );
        // Times are shown to the millisecond; min, pref and max width are all 150, so this column
        // never resizes.
        timeColumn.setCellFactory( new DateCellFactory( "yyyy/MM/dd HH:mm:ss.SSS" ) );
        timeColumn.setMinWidth( 150 );
        timeColumn.setPrefWidth( 150 );
        timeColumn.setMaxWidth( 150 );
        Styles.alignHeaderLeft( timeColumn );

        final TableColumn<FillAndInstrumentRow, String> accountNumberColumn = new TableColumn<>( "Account" );
        accountNumberColumn.setCellValueFactory( new ObservableValueFactory<FillAndInstrumentRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( final FillAndInstrumentRow row )
            {
                return row.getOrderFillProxy().marketOrderProperty().get().orderProperty().get().accountProperty().get().getAccountId().
                        accountNumberProperty();
            }
        } );
        accountNumberColumn.setMinWidth( 80 );
        accountNumberColumn.setPrefWidth( 80 );
        Styles.alignHeaderLeft( accountNumberColumn );

        final TableColumn<FillAndInstrumentRow, SideTypeProxy> sideColumn = new TableColumn<>( "Side" );
        sideColumn.setCellValueFactory( new ObservableValueFactory<FillAndInstrumentRow, SideTypeProxy>() {
            @Override
            protected ObservableValue<SideTypeProxy> getObservableValue( final FillAndInstrumentRow row )
            {
                return row.getOrderFillProxy().sideProperty();
            }
        } );
        // The side cell asks isBuy and isSell; a value that is neither BUY nor SELL, including
        // null, makes both return false.
        sideColumn.setCellFactory( new SideCellFactory<FillAndInstrumentRow, SideTypeProxy>() {
            @Override
            protected boolean isBuy( final SideTypeProxy value )
            {
                if ( value == SideTypeProxy.BUY ) {
                    return true;
                }
                return false;
            }

            @Override
            protected boolean isSell( final SideTypeProxy value )
            {
                if ( value == SideTypeProxy.SELL ) {
                    return true;
                }
                return false;
            }
        } );
        sideColumn.setMinWidth( 40 );
        sideColumn.setPrefWidth( 40 );
        Styles.alignHeaderLeft( sideColumn );

        final TableColumn<FillAndInstrumentRow, String> counterPartyColumn = new TableColumn<>( "Broker" );
        counterPartyColumn.setCellValueFactory( new ObservableValueFactory<FillAndInstrumentRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( final FillAndInstrumentRow row )
            {
                return row.getOrderFillProxy().counterPartyProperty();
            }
        } );
        counterPartyColumn.setMinWidth( 60 );
        counterPartyColumn.setPrefWidth( 60 );
        Styles.alignHeaderLeft( counterPartyColumn );

        final TableColumn<FillAndInstrumentRow, String> tradeSlipColumn = new TableColumn<>( "Trade Slip" );
        tradeSlipColumn.setCellValueFactory( new ObservableValueFactory<FillAndInstrumentRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( final FillAndInstrumentRow row )
            {
                return row.getOrderFillProxy().lastSecondaryTradeReferenceProperty();
            }
        } );
        tradeSlipColumn.setMinWidth( 76 );
        tradeSlipColumn.setPrefWidth( 80 );
        Styles.alignHeaderLeft( tradeSlipColumn );

        final TableColumn<FillAndInstrumentRow, String> crossRefColumn = new TableColumn<>( "XRef" );
        crossRefColumn.setCellValueFactory( new ObservableValueFactory<FillAndInstrumentRow, String>() {
            @Override
            protected ObservableValue<String> getObservableValue( final FillAndInstrumentRow row )
            {
                return row.getOrderFillProxy().marketOrderProperty().get().orderProperty().get().clientReferenceProperty();
            }
        } );
        crossRefColumn.setMinWidth( 60 );
        crossRefColumn.setPrefWidth( 80 );
        Styles.alignHeaderLeft( crossRefColumn );

        final TableColumn<FillAndInstrumentRow, BigDecimal> quantityColumn = new TableColumn<>( "Quantity" );
        quantityColumn.setCellValueFactory( new ObservableValueFactory<FillAndInstrumentRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue( final FillAndInstrumentRow row )
            {
                return row.getOrderFillProxy().unitsProperty();
            }
        } );
        // Quantities are shown through AbbreviatedNumberCell; unlike the other columns no header
        // alignment is set here.
        quantityColumn.setCellFactory( column -> new AbbreviatedNumberCell() );
        quantityColumn.setMinWidth( 54 );
        quantityColumn.setPrefWidth( 60 );

        final TableColumn<FillAndInstrumentRow, BigDecimal> priceColumn = new TableColumn<>( "Price" );
        priceColumn.setCellValueFactory( new ObservableValueFactory<FillAndInstrumentRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue( final FillAndInstrumentRow row )
            {
                return row.getOrderFillProxy().priceProperty();
            }
        } );
        priceColumn.setCellFactory( new BigDecimalCellFactory( Formats.CURRENCY_FORMAT ) );
        priceColumn.setMinWidth( 50 );
        priceColumn.setPrefWidth( 60 );
        Styles.alignHeaderRight( priceColumn );

        final TableColumn<FillAndInstrumentRow, BigDecimal> valueColumn = new TableColumn<>( "Value" );
        valueColumn.setCellValueFactory( new ObservableValueFactory<FillAndInstrumentRow, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue( final FillAndInstrumentRow row )
            {
                // Value is the fill's total: price times units, scaled by the instrument's factors
                // when both are present.
                final BigDecimal units = row.getOrderFillProxy().unitsProperty().get();
                final BigDecimal price = row.getOrderFillProxy().priceProperty().get();
                // A missing price, missing units or missing instrument leaves the cell with no
                // value at all.
                if ( units == null || price == null ) {
                    return null;
                }

                final Instrument instrument = row.getInstrument();
                if ( instrument == null ) {
                    return null;
                }

                // Example: price 2.50, units 1000, quotation factor 0.01 and premium multiplier
                // 100 give 2.50 × (1000 × 0.01 × 100) = 2500. If either factor is null, the result
                // is just 2.50 × 1000 = 2500.
                final BigDecimal quotationFactor = instrument.getPriceQuotationFactor();
                final BigDecimal premiumMultiplier = instrument.getPremiumMultiplier();
                if ( quotationFactor == null || premiumMultiplier == null ) {
                    return new ReadOnlyObjectWrapper<>( price.multiply( units ) );
                }

                return new ReadOnlyObjectWrapper<>( price.multiply( units.multiply( quotationFactor ).multiply( premiumMultiplier ) ) );
            }
        } );
        valueColumn.setCellFactory( new DollarCellFactory() );
        valueColumn.setId( "valueColumn" );
        valueColumn.setMinWidth( 75 );
        valueColumn.setPrefWidth( 85 );
        Styles.alignHeaderRight( valueColumn );

        // The display order differs from the order the columns were built in: account and broker
        // come before time, and price comes before quantity.
        orderFillTable.getColumns().addAll( orderIdColumn, descriptionColumn, accountNumberColumn, sideColumn, counterPartyColumn, timeColumn, priceColumn, quantityColumn,
            valueColumn, tradeSlipColumn, crossRefColumn );

        // Sort by fill time, newest first
        timeColumn.setSortType( TableColumn.SortType.DESCENDING );
        orderFillTable.getSortOrder().setAll( timeColumn );
    }

    /**
     * Sets the end of the range to the current time from the aspect's calendar, then moves the
     * same calendar back one day for the start. Calendar.add carries across month and year
     * boundaries and keeps the time of day, so the start is exactly 24 hours earlier on the
     * calendar.
     */
    private void resetDateRange()
    {
        // Calendar.getInstance() routed through the server time aspect
        final JoinPoint point = Factory.makeJP( resetCalendarCall, this, null );
        final TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
        // The aspect is handed a closure holding this view and the join point; running the closure
        // returns getInstance_aroundBody0, a plain Calendar.getInstance(). The aspect's method
        // returns Object, which is why the result is cast.
        final Calendar cal = (Calendar) aspect.serverTimeOffsetCalendar( new FillsHistoryView$AjcClosure1( new Object[] { this, point } )
            .linkClosureAndJoinPoint( 4096 ) );
        dateRange.toProperty().setValue( cal.getTime() );
        cal.add( Calendar.DAY_OF_YEAR, -1 );
        dateRange.fromProperty().setValue( cal.getTime() );
    }

    private void onSearch()
    {
        // An invalid range ends the search here, with no refresh and no range-length check.
        if ( !dateRange.validate( DateRange.MustBeInPast.class ) ) {
            return;
        }

        // Calendar.getInstance() routed through the server time aspect
        final JoinPoint point = Factory.makeJP( searchCalendarCall, this, null );
        final TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
        final Calendar cal = (Calendar) aspect.serverTimeOffsetCalendar( new FillsHistoryView$AjcClosure3( new Object[] { this, point } )
            .linkClosureAndJoinPoint( 4096 ) );
        // The calendar's time is replaced by the end date, so only its other settings carry over
        // from the aspect.
        cal.setTime( dateRange.toProperty().get() );
        // Checks the range is shorter than 60 days. Example: with the start 30 days before the
        // end, end minus 60 days is earlier than the start, so the widget refreshes. With the
        // start 60 or more days before the end, that point is not strictly before the start, so an
        // error box is shown and nothing is searched.
        cal.add( Calendar.DAY_OF_YEAR, -60 );
        if ( cal.getTime().before( dateRange.fromProperty().get() ) ) {
            widget.refresh();
        }
        else {
            final MessageBox messageBox = new MessageBox();
            messageBox.showMessage( this, "Error", "Date range should not exceed 60 days" );
        }
    }

    /**
     * Calls dispose on each row before the list is emptied; destroy depends on this ordering.
     */
    public void clearTableAndDisposeRows()
    {
        for ( final FillAndInstrumentRow row : orderFillTable.getItems() ) {
            row.dispose();
        }
        orderFillTable.getItems().clear();
    }

    public void displayFills( final List<FillAndInstrumentRow> execution )
    {
        // Keeps the user's sort across reloads. It saves the spec, replaces the items, clears the
        // sort order and reapplies the saved spec. Changing the sort order makes the table sort
        // the new items by the saved columns.
        final String sortSpec = TableViewSortUtil.getSortSpec( orderFillTable );
        orderFillTable.getItems().setAll( execution );
        orderFillTable.getSortOrder().clear();
        TableViewSortUtil.setSortSpec( orderFillTable, sortSpec );
    }

    public TableView<FillAndInstrumentRow> getOrderFillTable()
    {
        return orderFillTable;
    }

    /**
     * Disposes the rows first, then hands the table to TableViewUtil for teardown.
     */
    public void destroy()
    {
        clearTableAndDisposeRows();
        TableViewUtil.destroy( orderFillTable );
    }

    public boolean isShowOnlyOptions()
    {
        return optionsCheckBox.isSelected();
    }

    public ObjectProperty<AdviserCodeProxy> getSelectedAdviserCodeProperty()
    {
        return adviserSuggestBox.selectedObjectProperty();
    }

    public boolean isOnlyMyOrders()
    {
        return onlyMyOrders.isSelected();
    }

    /**
     * Parses the order id field. Empty text, non-digits, surrounding spaces or a number outside
     * the int range all throw NumberFormatException and give null, which means no order id
     * criterion; for example "123" gives 123 and "12a" gives null.
     */
    public Integer getOrderId()
    {
        try {
            return Integer.valueOf( orderId.getText() );
        }
        catch ( final NumberFormatException nfe ) {
            return null;
        }
    }

    public Date getFromDate()
    {
        return dateRange.fromProperty().get ();
    }

    public Date getToDate()
    {
        return dateRange.toProperty().get ();
    }

    /**
     * Exposes the guard so callers can tell that a Clear is in progress.
     */
    public boolean isInClear()
    {
        return isInClear;
    }

    /**
     * Syncs the view with an instrument chosen elsewhere. A non-null instrument fills the security
     * text and disables options-only. Null clears the suggest box selection, which makes its
     * listener write null into the context, and enables options-only again.
     */
    public void updateView( final Instrument instrument )
    {
        if ( instrument != null ) {
            instrumentTextField.setText( instrument.getSecurityAndExchangeCode() );
        }
        else {
            instrumentSuggestBox.selectedObjectProperty().setValue( null );
        }
        optionsCheckBox.setDisable( instrument != null );
    }

    public void enableExportButton()
    {
        exportButton.setDisable( false );
    }

    public void disableExportButton()
    {
        exportButton.setDisable( true );
    }

    public void enableSearchButton()
    {
        searchButton.setDisable( false );
    }

    public void disableSearchButton()
    {
        searchButton.setDisable( true );
    }

    /**
     * Bodies run by the two closures when the aspect proceeds; each returns
     * Calendar.getInstance(), and the view and join point arguments are not used.
     */
    static final Calendar getInstance_aroundBody0( final FillsHistoryView view, final JoinPoint point )
    {
        return Calendar.getInstance();
    }

    static final Calendar getInstance_aroundBody2( final FillsHistoryView view, final JoinPoint point )
    {
        return Calendar.getInstance();
    }

    /**
     * Builds the two static join point descriptors, each describing a method call to
     * Calendar.getInstance. resetCalendarCall serves resetDateRange and searchCalendarCall serves
     * onSearch.
     */
    private static void initStaticParts()
    {
        final Factory factory = new Factory( "FillsHistoryView.java", FillsHistoryView.class );
        resetCalendarCall = factory.makeSJP( "method-call",
            factory.makeMethodSig( "9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar" ), 346 );
        searchCalendarCall = factory.makeSJP( "method-call",
            factory.makeMethodSig( "9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar" ), 354 );
    }
}
