/*
 * Shows one instrument's live prices in a single-row JavaFX table that can grow to list its
 * underlying instruments and that drops columns as its width shrinks. The constructor builds every
 * column and stacks the real table over a second, empty table. It also registers ten column sets
 * from widest to narrowest and listens to layout bounds, so each resize shows the widest set that
 * fits. setPriceData puts the instrument in row zero and, through expandUnderlyingPriceDatas and
 * collapseUnderlyingPriceDatas, adds or removes the rows below it and resizes the pane to match.
 * The expanded field is shared by the expand button, the cell value factories and the widget
 * context flag, so initContext must run before any non-null price data arrives.
 */
package au.com.bravitro.trademax.client.widget.pricerow;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentAnnouncementStatus;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedDollarValueCell;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedNumberCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.NullTableViewSelectionModel;
import au.com.bravitro.trademax.client.support.table.TableViewClean;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.watchlist.AnnouncementReceivedTableCell;
import au.com.bravitro.trademax.client.widget.watchlist.RGBCell;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.TimelineBuilder;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.CacheHint;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Line;
import javafx.util.Callback;
import javafx.util.Duration;

public class InstrumentPriceTableView extends StackPane {

	/**
	 * Builds cells for the expander column: a cell shows a button only when its Boolean value is
	 * true, which the column's value factory sets for rows that have underlying price data.
	 */
	private class ExpandColumnFactory
	implements
	Callback<TableColumn<InstrumentPriceData, Boolean>, TableCell<InstrumentPriceData, Boolean>> {

		public TableCell<InstrumentPriceData, Boolean> call(
				final TableColumn<InstrumentPriceData, Boolean> instrumentPriceDataBooleanTableColumn) {

			// Each cell builds a new button on every update, so the icon always reflects the value
			// of expanded at the moment the cell was last refreshed.
			return new TableCell<InstrumentPriceData, Boolean>() {

				@Override
				protected void updateItem(final Boolean item, final boolean empty) {
					super.updateItem(item, empty);

					// Empty cells, null values and rows without underlyings get no graphic, so the
					// button never shows on underlying rows that have none of their own.
					if (!empty && item != null && item.booleanValue()) {
						// create an expand button
						final Button button = new Button(null, expanded ? makeMinusIcon()
								: makePlusIcon());

						button.getStyleClass().add("expandButton");

						button.setOnAction(new EventHandler<ActionEvent>() {

							@Override
							public void handle(final ActionEvent actionEvent) {
								// The click toggles on the shared expanded flag rather than on any
								// state held by the button, and swaps the icon before the rows
								// change so the graphic matches the new state.
								if (!expanded) {
									button.setGraphic(makeMinusIcon());
									expandUnderlyingPriceDatas();
								} else {
									button.setGraphic(makePlusIcon());
									collapseUnderlyingPriceDatas();
								}
							}
						});

						setGraphic(button);
					} else {
						setGraphic(null);
					}
				}
			};
		}
	}

	/**
	 * Name of the flag stored in the widget context while the table is expanded; initContext reads
	 * it back so the expanded state carries over.
	 */
	private static final String CONTEXT_FLAG = "INSTRUMENT_PRICE_EXPAND_FLAG";

	/**
	 * Height in pixels given to each data row when the pane sizes itself; one row plus the header
	 * gives the collapsed height of 50.
	 */
	private static final int TABLE_ROW_HEIGHT = 24;

	private static final int TABLE_HEADER_HEIGHT = 26;

	/**
	 * Candidate column lists ordered from most to fewest columns; adjustColumnsToWidth shows the
	 * first one whose estimated width fits.
	 */
	private final List<List<TableColumn<InstrumentPriceData, ?>>> columnSets = Lists.newArrayList();

	private final TableColumn<InstrumentPriceData, Boolean> expandCollapseColumn;

	/**
	 * The instrument shown in row zero; expandUnderlyingPriceDatas reads its underlying list, so
	 * it must be non-null whenever the table is expanded.
	 */
	private InstrumentPriceData priceData;

	/**
	 * Whether the current instrument has underlyings; it controls the expander column's visibility
	 * and adds 20 pixels to every width estimate.
	 */
	private boolean hasExpandCollapse;

	/**
	 * Shared expand state read by the cell value factories, the expand button and setPriceData; it
	 * is set only through initContext, expandUnderlyingPriceDatas and
	 * collapseUnderlyingPriceDatas.
	 */
	private boolean expanded = false;

	private WidgetContext widgetContext;

	/**
	 * The set now shown, compared by reference in makeColumnSetActive so an unchanged set causes
	 * no column updates and no fade.
	 */
	private List<TableColumn<InstrumentPriceData, ?>> activeColumnSet;

	private TableViewClean<InstrumentPriceData> tableView;

	/**
	 * A second table with one untitled column and an empty placeholder, placed beneath the real
	 * table in the stack.
	 */
	private TableViewClean<Object> tableViewFake;

	public InstrumentPriceTableView(final MarketData marketData,
			final AnnouncementReceivedTableCell.NewsIndicatorClickedCallback<InstrumentPriceData> newsIndicatorClickedCallback) {

		tableView = new TableViewClean<InstrumentPriceData>(TableViewClean.CleanSide.VERTICAL);
		tableView.setColumnResizePolicy(FixedConstrainedResizePolicy.<InstrumentPriceData> getInstance());

		tableViewFake = new TableViewClean<Object>(TableViewClean.CleanSide.VERTICAL);

		final Label placeHolder = new Label("");
		tableViewFake.setPlaceholder(placeHolder);

		tableViewFake.getColumns().add(new TableColumn<Object, Object>(""));
		// Order matters in a StackPane: the first child is drawn underneath, so tableViewFake sits
		// behind tableView.
		getChildren().setAll(tableViewFake, tableView);

		// Caching is on with a quality hint, so the pane may render from a cached bitmap.
		setCacheHint(CacheHint.QUALITY);
		setCache(true);

		// expander

		expandCollapseColumn = new TableColumn<InstrumentPriceData, Boolean>();
		// The value is true only when the row has at least one underlying, and it drives whether
		// ExpandColumnFactory shows a button.
		expandCollapseColumn
		.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, Boolean>() {

			@Override
			protected ObservableValue<Boolean> getObservableValue(final InstrumentPriceData value) {
				return new SimpleBooleanProperty(value.getUnderlyingPriceDatas().size() > 0);
			}
		});
		expandCollapseColumn.setCellFactory(new ExpandColumnFactory());
		// Fixed at 20 pixels, which matches the extra 20 pixels adjustColumnsToWidth adds when
		// hasExpandCollapse is true.
		expandCollapseColumn.setResizable(false);
		expandCollapseColumn.setMinWidth(20);
		expandCollapseColumn.setMaxWidth(20);

		final TableColumn<InstrumentPriceData, String> instrumentId = new TableColumn<InstrumentPriceData, String>(
				"Id");
		instrumentId
		.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(final InstrumentPriceData value) {
				// When expanded, rows without underlyings (the rows added below the root) get an
				// empty property, so their id is blank; when collapsed every row shows its code.
				if (expanded && value.getUnderlyingPriceDatas().size() > 0 || !expanded) {
					return value.securityAndExchangeCodeProperty();
				} else {
					return new SimpleStringProperty();
				}
			}
		});
		instrumentId.setMinWidth(60);
		instrumentId.setSortable(false);
		Styles.alignHeaderLeft(instrumentId);

		final TableColumn<InstrumentPriceData, String> venue = new TableColumn<InstrumentPriceData, String>(
				"V");
		venue.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(final InstrumentPriceData value) {
				return new SimpleStringProperty(value.getExchangeMarket().getDisplayName());
			}
		});
		venue.setMinWidth(35);
		venue.setMaxWidth(35);
		venue.setSortable(false);
		Styles.alignHeaderLeft(venue);

		final TableColumn<InstrumentPriceData, InstrumentAnnouncementStatus> announcementReceived = new TableColumn<InstrumentPriceData, InstrumentAnnouncementStatus>(
				"N");
		announcementReceived
		.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, InstrumentAnnouncementStatus>() {

			@Override
			protected ObservableValue<InstrumentAnnouncementStatus> getObservableValue(
					final InstrumentPriceData value) {
				// Same rule as the id column: while expanded, rows without underlyings get a fixed
				// NONE status instead of their live announcement status.
				if (expanded && value.getUnderlyingPriceDatas().size() > 0 || !expanded) {
					return value.announcementStatusProperty();
				} else {
					return new SimpleObjectProperty<InstrumentAnnouncementStatus>(
							InstrumentAnnouncementStatus.NONE);
				}
			}
		});
		announcementReceived
		.setCellFactory(new Callback<TableColumn<InstrumentPriceData, InstrumentAnnouncementStatus>, TableCell<InstrumentPriceData, InstrumentAnnouncementStatus>>() {

			@Override
			public TableCell<InstrumentPriceData, InstrumentAnnouncementStatus> call(
					final TableColumn<InstrumentPriceData, InstrumentAnnouncementStatus> instrumentPriceDataBooleanTableColumn) {
				// Each cell gets the callback passed to the constructor, so clicks on the news
				// indicator are reported to the caller with the row's price data.
				return new AnnouncementReceivedTableCell<InstrumentPriceData>(
						newsIndicatorClickedCallback);
			}
		});
		announcementReceived.setMinWidth(20);
		announcementReceived.setSortable(false);
		Styles.alignHeaderLeft(announcementReceived);

		final TableColumn<InstrumentPriceData, String> basisOfQuotation = new TableColumn<InstrumentPriceData, String>(
				"BoQ");
		basisOfQuotation
		.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(final InstrumentPriceData value) {
				// Follows the same blanking rule as the id and announcement columns for rows that
				// have no underlyings while expanded.
				if (expanded && value.getUnderlyingPriceDatas().size() > 0 || !expanded) {
					return value.basisOfQuotationProperty();
				} else {
					return new SimpleStringProperty();
				}
			}
		});
		basisOfQuotation.setMinWidth(50);
		basisOfQuotation.setSortable(false);
		Styles.alignHeaderLeft(basisOfQuotation);

		final TableColumn<InstrumentPriceData, BigDecimal> bid = new TableColumn<InstrumentPriceData, BigDecimal>(
				"Bid");
		bid.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
				return value.bestBidProperty();
			}
		});
		bid.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {

			@Override
			public TableCell<InstrumentPriceData, BigDecimal> call(
					final TableColumn<InstrumentPriceData, BigDecimal> instrumentPriceDataBigDecimalTableColumn) {
				// The WatchListCell gets a second accessor that returns the same bestBidProperty
				// used as the column's value.
				final WatchListCell<InstrumentPriceData, BigDecimal> bestBidCell = new WatchListCell<InstrumentPriceData, BigDecimal>(
						new Callback<InstrumentPriceData, ChangingObjectProperty<?>>() {
							@Override
							public ChangingObjectProperty<?> call(
									final InstrumentPriceData instrumentPriceData) {
								return instrumentPriceData.bestBidProperty();
							}
						});

				bestBidCell.getStyleClass().add("watchListBestBid");
				return bestBidCell;
			}
		});
		bid.setMinWidth(40);
		bid.setSortable(false);
		Styles.alignHeaderRight(bid);

		final TableColumn<InstrumentPriceData, BigDecimal> ask = new TableColumn<InstrumentPriceData, BigDecimal>(
				"Ask");
		ask.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
				return value.bestAskProperty();
			}
		});
		ask.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {

			@Override
			public TableCell<InstrumentPriceData, BigDecimal> call(
					final TableColumn<InstrumentPriceData, BigDecimal> instrumentPriceDataBigDecimalTableColumn) {
				// Mirrors the bid column, with the ask property passed both as the column value
				// and to the cell's accessor.
				final WatchListCell<InstrumentPriceData, BigDecimal> bestAskCell = new WatchListCell<InstrumentPriceData, BigDecimal>(
						new Callback<InstrumentPriceData, ChangingObjectProperty<?>>() {
							@Override
							public ChangingObjectProperty<?> call(
									final InstrumentPriceData instrumentPriceData) {
								return instrumentPriceData.bestAskProperty();
							}
						});

				bestAskCell.getStyleClass().add("watchListBestAsk");
				return bestAskCell;
			}
		});
		ask.setMinWidth(40);
		ask.setSortable(false);
		Styles.alignHeaderRight(ask);

		final TableColumn<InstrumentPriceData, BigDecimal> last = new TableColumn<InstrumentPriceData, BigDecimal>(
				"Last");
		last.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
				return value.lastProperty();
			}
		});
		last.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {

			@Override
			public TableCell<InstrumentPriceData, BigDecimal> call(
					final TableColumn<InstrumentPriceData, BigDecimal> column) {
				// Built like the bid and ask cells, but without an extra style class.
				final WatchListCell<InstrumentPriceData, BigDecimal> cell = new WatchListCell<InstrumentPriceData, BigDecimal>(
						new Callback<InstrumentPriceData, ChangingObjectProperty<?>>() {

							@Override
							public ChangingObjectProperty<?> call(
									final InstrumentPriceData instrumentPriceData) {
								return instrumentPriceData.lastProperty();
							}
						});

				return cell;
			}
		});
		last.setMinWidth(40);
		last.setSortable(false);
		Styles.alignHeaderRight(last);

		final TableColumn<InstrumentPriceData, BigDecimal> pointsChange = new TableColumn<InstrumentPriceData, BigDecimal>(
				"Chg");
		pointsChange
		.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
				return value.pointsChangeProperty();
			}
		});
		pointsChange
		.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {

			@Override
			public TableCell<InstrumentPriceData, BigDecimal> call(
					final TableColumn<InstrumentPriceData, BigDecimal> column) {
				// Both change columns use RGBCell; the points and percentage values come straight
				// from the price data properties.
				return new RGBCell<InstrumentPriceData, BigDecimal>();
			}
		});
		pointsChange.setMinWidth(30);
		pointsChange.setSortable(false);
		Styles.alignHeaderRight(pointsChange);

		final TableColumn<InstrumentPriceData, BigDecimal> percentageChange = new TableColumn<InstrumentPriceData, BigDecimal>(
				"%Chg");
		percentageChange
		.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
				return value.percentageChangeProperty();
			}
		});
		percentageChange
		.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {

			@Override
			public TableCell<InstrumentPriceData, BigDecimal> call(
					final TableColumn<InstrumentPriceData, BigDecimal> column) {
				return new RGBCell<InstrumentPriceData, BigDecimal>();
			}
		});
		percentageChange.setMinWidth(30);
		percentageChange.setSortable(false);
		Styles.alignHeaderRight(percentageChange);

		final TableColumn<InstrumentPriceData, Long> turnover = new TableColumn<InstrumentPriceData, Long>(
				"Volume");
		turnover.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, Long>() {

			@Override
			protected ObservableValue<Long> getObservableValue(final InstrumentPriceData value) {
				return value.turnoverProperty();
			}
		});
		turnover.setCellFactory(new Callback<TableColumn<InstrumentPriceData, Long>, TableCell<InstrumentPriceData, Long>>() {

			@Override
			public TableCell<InstrumentPriceData, Long> call(
					final TableColumn<InstrumentPriceData, Long> instrumentPriceDataLongTableColumn) {
				// Volume is a Long and goes to AbbreviatedNumberCell, while the dollar value below
				// is a BigDecimal and uses AbbreviatedDollarValueCell.
				return new AbbreviatedNumberCell<InstrumentPriceData, Long>();
			}
		});
		turnover.setMinWidth(60);
		turnover.setSortable(false);
		Styles.alignHeaderRight(turnover);

		final TableColumn<InstrumentPriceData, BigDecimal> turnoverValue = new TableColumn<InstrumentPriceData, BigDecimal>(
				"Value");
		turnoverValue
		.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
				return value.turnoverValueProperty();
			}
		});
		turnoverValue
		.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {

			@Override
			public TableCell<InstrumentPriceData, BigDecimal> call(
					final TableColumn<InstrumentPriceData, BigDecimal> instrumentPriceDataBigDecimalTableColumn) {
				return new AbbreviatedDollarValueCell<InstrumentPriceData, BigDecimal>();
			}
		});
		turnoverValue.setMinWidth(60);
		turnoverValue.setSortable(false);
		Styles.alignHeaderRight(turnoverValue);

		final TableColumn<InstrumentPriceData, BigDecimal> high = new TableColumn<InstrumentPriceData, BigDecimal>(
				"High");
		high.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
				return value.highProperty();
			}
		});
		// High, low, open, close and VWAP all share the CURRENCY_FORMAT cell factory.
		high.setCellFactory(new BigDecimalCellFactory<InstrumentPriceData>(Formats.CURRENCY_FORMAT));
		high.setMinWidth(40);
		high.setSortable(false);
		Styles.alignHeaderRight(high);

		final TableColumn<InstrumentPriceData, BigDecimal> low = new TableColumn<InstrumentPriceData, BigDecimal>(
				"Low");
		low.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
				return value.lowProperty();
			}
		});
		low.setCellFactory(new BigDecimalCellFactory<InstrumentPriceData>(Formats.CURRENCY_FORMAT));
		low.setMinWidth(40);
		low.setSortable(false);
		Styles.alignHeaderRight(low);

		final TableColumn<InstrumentPriceData, BigDecimal> open = new TableColumn<InstrumentPriceData, BigDecimal>(
				"Open");
		open.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
				return value.openProperty();
			}
		});
		open.setCellFactory(new BigDecimalCellFactory<InstrumentPriceData>(Formats.CURRENCY_FORMAT));
		open.setMinWidth(40);
		open.setSortable(false);
		Styles.alignHeaderRight(open);

		final TableColumn<InstrumentPriceData, BigDecimal> close = new TableColumn<InstrumentPriceData, BigDecimal>(
				"Close");
		close.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
				return value.closeProperty();
			}
		});
		close.setCellFactory(new BigDecimalCellFactory<InstrumentPriceData>(Formats.CURRENCY_FORMAT));
		close.setMinWidth(40);
		close.setSortable(false);
		Styles.alignHeaderRight(close);

		final TableColumn<InstrumentPriceData, String> statusNote = new TableColumn<InstrumentPriceData, String>(
				"SN");
		statusNote.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(final InstrumentPriceData value) {
				return value.statusNoteProperty();
			}
		});
		statusNote.setMinWidth(40);
		Styles.alignHeaderLeft(statusNote);

		final TableColumn<InstrumentPriceData, BigDecimal> vwap = new TableColumn<InstrumentPriceData, BigDecimal>(
				"VWAP");
		vwap.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
				return value.vwapProperty();
			}
		});
		vwap.setCellFactory(new BigDecimalCellFactory<InstrumentPriceData>(Formats.CURRENCY_FORMAT));
		vwap.setMinWidth(50);
		vwap.setSortable(false);
		Styles.alignHeaderRight(vwap);

		// Every column is added once, in display order; later code changes only visibility, so the
		// order here is the order on screen.
		tableView.getColumns().addAll(expandCollapseColumn, instrumentId, venue,
				announcementReceived, basisOfQuotation, bid, ask, last, pointsChange,
				percentageChange,
				turnover, turnoverValue, high, low, open, close, statusNote, vwap);

		// The pane starts at the collapsed height of one row plus the header (24 + 26 = 50) and
		// may stretch horizontally but not vertically.
		setMinHeight(TABLE_ROW_HEIGHT + TABLE_HEADER_HEIGHT);
		setMaxSize(Double.MAX_VALUE, TABLE_ROW_HEIGHT + TABLE_HEADER_HEIGHT);

		// Replaces the table's default selection model with a NullTableViewSelectionModel bound to
		// this table.
		tableView
		.setSelectionModel((TableView.TableViewSelectionModel<InstrumentPriceData>) new NullTableViewSelectionModel<InstrumentPriceData>(
				tableView));

		tableView.setPlaceholder(new Label());

		// Sets shrink from all 17 data columns down to id, venue and last; id and venue appear in
		// every set, and the announcement column is dropped from the seventh set on.
		columnSets.add(Lists.<TableColumn<InstrumentPriceData, ?>> newArrayList(instrumentId,
				venue, announcementReceived, basisOfQuotation, bid, ask, last, pointsChange,
				percentageChange, turnover,
				turnoverValue, high, low, open, close, statusNote, vwap));
		columnSets.add(Lists.<TableColumn<InstrumentPriceData, ?>> newArrayList(instrumentId,
				venue, announcementReceived, basisOfQuotation, bid, ask, last, pointsChange,
				percentageChange, turnover,
				turnoverValue, high, low, open, close, statusNote));
		columnSets.add(Lists.<TableColumn<InstrumentPriceData, ?>> newArrayList(instrumentId,
				venue, announcementReceived, basisOfQuotation, bid, ask, last, pointsChange,
				percentageChange, turnover,
				turnoverValue, high, low, open, close));
		columnSets.add(Lists.<TableColumn<InstrumentPriceData, ?>> newArrayList(instrumentId,
				venue, announcementReceived, basisOfQuotation, bid, ask, last, pointsChange,
				percentageChange, turnover,
				turnoverValue, high, low));

		columnSets.add(Lists.<TableColumn<InstrumentPriceData, ?>> newArrayList(instrumentId,
				venue, announcementReceived, basisOfQuotation, bid, ask, last, pointsChange,
				percentageChange, turnover,
				turnoverValue));

		columnSets.add(Lists.<TableColumn<InstrumentPriceData, ?>> newArrayList(instrumentId,
				venue, announcementReceived, basisOfQuotation, bid, ask, last, pointsChange,
				percentageChange));

		columnSets.add(Lists.<TableColumn<InstrumentPriceData, ?>> newArrayList(instrumentId,
				venue, basisOfQuotation, bid, ask, last, pointsChange));

		columnSets.add(Lists.<TableColumn<InstrumentPriceData, ?>> newArrayList(instrumentId,
				venue, basisOfQuotation, bid, ask, last));
		columnSets.add(Lists.<TableColumn<InstrumentPriceData, ?>> newArrayList(instrumentId,
				venue, basisOfQuotation, last));
		columnSets.add(Lists.<TableColumn<InstrumentPriceData, ?>> newArrayList(instrumentId,
				venue, last));

		// Picks a column set on each bounds change, skipping changes with zero or negative height,
		// such as before the pane is laid out.
		layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

			@Override
			public void changed(final ObservableValue<? extends Bounds> observableValue,
					final Bounds oldVal,
					final Bounds newVal) {
				if (newVal.getHeight() > 0) {
					adjustColumnsToWidth(newVal);
				}
			}
		});

	}

	/**
	 * Must be called before setPriceData with non-null data, because expanding and collapsing both
	 * write the flag through widgetContext.
	 */
	public void initContext(final WidgetContext widgetContext) {
		this.widgetContext = widgetContext;

		// Restores the expanded state from the context flag; setPriceData applies it only if the
		// new instrument has underlyings.
		expanded = widgetContext.getFlags().contains(CONTEXT_FLAG);
	}

	public void setPriceData(final InstrumentPriceData priceData) {

		this.priceData = priceData;

		// Old rows are cleared first. With null data the table stays empty, and the expander
		// visibility and pane height keep their previous values.
		tableView.getItems().clear();

		if (priceData != null) {
			tableView.getItems().add(priceData);

			// The expander column is shown only for instruments with underlyings, and
			// adjustColumnsToWidth counts its 20 pixels from this flag.
			hasExpandCollapse = priceData.getUnderlyingPriceDatas().size() > 0;
			expandCollapseColumn.setVisible(hasExpandCollapse);

			// A stored expanded state with no underlyings falls to the collapse branch, which
			// clears the flag so it does not carry over to the next instrument.
			if (hasExpandCollapse && expanded) {
				expandUnderlyingPriceDatas();
			} else {
				expanded = false;
				collapseUnderlyingPriceDatas();
			}
		}

	}

	public TableViewClean<InstrumentPriceData> getTableView() {
		return tableView;
	}

	/**
	 * Appends rows below the root instrument and sets the flag in the widget context. It does not
	 * clear rows first, so callers reach it only after setPriceData has left just the root row or
	 * after a collapse.
	 */
	private void expandUnderlyingPriceDatas() {
		expanded = true;
		widgetContext.setFlag(CONTEXT_FLAG);

		// only the first warrant is shown if there is one
		final List<InstrumentPriceData> warrantList = new ArrayList<InstrumentPriceData>();
		// Only the first underlying that passes isWarrant is kept, because of the break. If none
		// does, all underlyings are added instead.
		for (final InstrumentPriceData ip : priceData.getUnderlyingPriceDatas()) {
			if (isWarrant(ip)) {
				warrantList.add(ip);
				break;
			}
		}
		if (warrantList.isEmpty()) {
			tableView.getItems().addAll(priceData.getUnderlyingPriceDatas());
		} else {
			tableView.getItems().addAll(warrantList);
		}

		// The height is based on the full count of underlyings plus the root row. For example,
		// three underlyings give 26 + 24 × 4 = 122 pixels.
		final int height = TABLE_HEADER_HEIGHT
				+ (TABLE_ROW_HEIGHT * (priceData.getUnderlyingPriceDatas().size() + 1));

		// Min, pref and max are all set to the same value, which pins the pane to exactly this
		// height.
		setMinHeight(height);
		setPrefHeight(height);
		setMaxHeight(height);
	}

	/**
	 * True when the instrument reports itself as a warrant, or when it trades on
	 * ExchangeMarket.CXA and its type id equals "WARRANT" in any letter case.
	 */
	private boolean isWarrant(final InstrumentPriceData priceData) {

		final Instrument instrument = priceData.getInstrument();

		if (!instrument.isWarrant()) {

			if (priceData.getExchangeMarket() == ExchangeMarket.CXA) {

				if ("WARRANT".equalsIgnoreCase(instrument.getInstrumentTypeId())) {
					return true;
				}

			}

		} else {
			return true;
		}

		return false;
	}

	/**
	 * Keeps only row zero, the root instrument, clears the context flag and pins the height back
	 * to the single-row 50 pixels.
	 */
	private void collapseUnderlyingPriceDatas() {
		expanded = false;
		widgetContext.removeFlag(CONTEXT_FLAG);

		// Removing index 1 until one row is left deletes every added row, whether that was one
		// warrant or all the underlyings.
		while (tableView.getItems().size() > 1) {
			tableView.getItems().remove(1);
		}

		setMinHeight(TABLE_ROW_HEIGHT + TABLE_HEADER_HEIGHT);
		setPrefHeight(TABLE_ROW_HEIGHT + TABLE_HEADER_HEIGHT);
		setMaxHeight(TABLE_ROW_HEIGHT + TABLE_HEADER_HEIGHT);
	}

	/**
	 * Hands both the real table and the background table to TableViewUtil.destroy.
	 */
	public void dispose() {
		TableViewUtil.destroy(tableView);
		TableViewUtil.destroy(tableViewFake);
	}

	/**
	 * Estimates each set's width as 20, plus 20 when the expander is shown, plus each column's
	 * minimum width plus 5. For example, the full 17-column set needs 20 + 715 + 85 = 820, and the
	 * smallest set (id, venue, last) needs 20 + 135 + 15 = 170. The first set whose estimate is
	 * below the bounds' maxX wins.
	 */
	private void adjustColumnsToWidth(final Bounds newBounds) {
		for (final List<TableColumn<InstrumentPriceData, ?>> columnSet : columnSets) {
			double minWidthForColumnSet = 20 + (hasExpandCollapse ? 20 : 0);

			for (final TableColumn<InstrumentPriceData, ?> column : columnSet) {
				// each column takes 5 beyond its minimum width
				minWidthForColumnSet += column.getMinWidth() + 5;
			}

			// The comparison is strict, so a width exactly equal to the estimate falls through to
			// the next, narrower set.
			if (minWidthForColumnSet < newBounds.getMaxX()) {
				makeColumnSetActive(columnSet);
				return;
			}
		}

		// When no set fits, the narrowest set is used anyway, so some set is always active after a
		// resize.
		makeColumnSetActive(columnSets.get(columnSets.size() - 1));

	}

	private void makeColumnSetActive(final List<TableColumn<InstrumentPriceData, ?>> columnSet) {

		// Runs only on an actual change of set, which keeps repeated resizes within the same range
		// from restarting the fade.
		if (columnSet != activeColumnSet) {
			// The table is made transparent before the columns change and then faded back to full
			// opacity over 200 ms, so the column swap is hidden behind the fade.
			tableView.setOpacity(0);

			for (final TableColumn<InstrumentPriceData, ?> column : tableView.getColumns()) {
				// The expander column is skipped because its visibility depends only on
				// hasExpandCollapse, set in setPriceData, and not on width.
				if (column != expandCollapseColumn) {
					final boolean shouldBeVisible = columnSet.contains(column);
					if (shouldBeVisible != column.isVisible()) {
						column.setVisible(shouldBeVisible);
					}
				}
			}

			TimelineBuilder
					.create()
					.keyFrames(
							new KeyFrame(Duration.millis(200), "opacity", new KeyValue(tableView
									.opacityProperty(), 1)))
									.build().play();

			// Recorded after the update, so the next call can compare against it by reference.
			activeColumnSet = columnSet;

		}

	}

	/**
	 * Draws a plus sign from two 6-pixel lines crossing at (4.5, 4.5). The stroke takes the CSS
	 * text fill colour, so the icon follows the button's text colour.
	 */
	private Node makePlusIcon() {
		final Group group = new Group();

		final Line line1 = new Line(1.5, 4.5, 7.5, 4.5);
		line1.setStrokeWidth(1);
		line1.setStyle("-fx-stroke: -fx-text-fill");

		final Line line2 = new Line(4.5, 1.5, 4.5, 7.5);
		line2.setStrokeWidth(1);
		line2.setStyle("-fx-stroke: -fx-text-fill");

		group.getChildren().addAll(line1, line2);

		return group;
	}

	/**
	 * The minus icon is the plus icon's horizontal line on its own, with the same position and
	 * style.
	 */
	private Node makeMinusIcon() {
		final Line line1 = new Line(1.5, 4.5, 7.5, 4.5);
		line1.setStrokeWidth(1);
		line1.setStyle("-fx-stroke: -fx-text-fill");

		return line1;
	}
}
