/*
 * Builds a stock-screener widget: a set of drop-down filters and an embedded web view that shows
 * the screener results for the chosen filters. The constructor binds the FXML layout, adds the web
 * view, binds the subtitle to a loading status, and fills each combo box with its choices and a
 * default selection. onSearch reads all eight selections, formats them into SCREENER_URL and hands
 * the URL to the shared engine's load call. That call's loading and loaded callbacks toggle the
 * progress indicator and subtitle, and once loaded the page is trimmed and restyled by script.
 */
package au.com.bravitro.trademax.client.widget.recognia;

import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.scene.web.WebViewBuilder;
import javafx.util.StringConverter;

public class RecogniaValueScreenerWidget extends AbstractWidget {

	@FXML
	private StackPane webViewContainer;
	@FXML
	private ComboBox<ExchangeItem> exchange;
	@FXML
	private ComboBox<Integer> earningsGrowth;
	@FXML
	private ComboBox<Tuple> earningsConsistency;
	@FXML
	private ComboBox<Integer> revenueGrowth;
	@FXML
	private ComboBox<Tuple> revenueConsistency;
	@FXML
	private ComboBox<Tuple> valuation;
	@FXML
	private ComboBox<Tuple> dividendYield;
	@FXML
	private ComboBox<Tuple> fundamentalHistory;
	@FXML
	private Button searchButton;
	
	/**
	 * Suffix appended to the fixed subtitle prefix; empty when idle and " (Loading...)" while a
	 * page loads.
	 */
	private final StringProperty displayText = new SimpleStringProperty("");
	private final StackPane view;
	private final WebView webView;
	/**
	 * Eight %s slots, filled in onSearch in this exact order: exchange, eps_growth, eps_quality,
	 * revenue_growth, revenue_quality, valuation, yield, years_history; reordering the query keys
	 * without reordering the format arguments sends filters under the wrong names.
	 */
	public static final String SCREENER_URL = "https://example.recognia.com/ausnz/serve.shtml?page=va_stock_screener_results&ref=va_stock_screener&exchange_list_type=va_screener&exchange=%s&eps_growth=%s&eps_quality=%s&revenue_growth=%s&revenue_quality=%s&valuation=%s&yield=%s&years_history=%s";
	
	@Inject
	public RecogniaValueScreenerWidget()
	{
		super(WidgetType.WIDGET_RECOGNIA_VALUE_SCREENER);
		
		// The @FXML fields above are only assigned by this binding, so it has to run before any of
		// them is touched below; the returned root is both the widget's node and the container
		// passed to the loader.
		view = (StackPane) FXBinder.createAndBindUi(this);
		initWidget(view);
		
		webView = WebViewBuilder.create().build();
		
		// With the prefix ending in a space and the loading text starting with one, the subtitle
		// reads "Value Screener  (Loading...)" while loading and "Value Screener " afterwards.
		StringExpression be = StringExpression.stringExpression(new SimpleStringProperty("Value Screener "))
				.concat(displayText);
		
		getSubTitleProperty().bind(be);
		webViewContainer.getChildren().add(webView);
		
		// Each configure call fills one combo box and selects a default, so every box has a value
		// before the first search; onSearch dereferences every value without a null check.
		configureExchanges();
		configureEarningsGrowth();
		configureEarningsQuality();
		configureHistory();
		configureRevenueGrowth();
		configureRevenueQuality();
		configureValuation();
		configureYield();
	}

	 @FXML
	 public void onSearch(ActionEvent ae)
	 {
		 // Integer boxes format their number directly and the others contribute their code, never
		 // the shown description. With the defaults this yields exchange=ASX, eps_growth=10,
		 // eps_quality=0.97, revenue_growth=7, revenue_quality=0.85, valuation=undervalued,
		 // yield=any, years_history=5.
		 final String url = String.format(SCREENER_URL, 
				 exchange.getValue().getCode(), 
				 earningsGrowth.getValue(), 
				 earningsConsistency.getValue().getCode(), 
				 revenueGrowth.getValue(), 
				 revenueConsistency.getValue().getCode(), 
				 valuation.getValue().getCode(), 
				 dividendYield.getValue().getCode(), 
				 fundamentalHistory.getValue().getCode());
		 
		 // The same WebView instance is reused for every search, so a new search replaces the
		 // previous results page.
		 RecogniaEngine.getInstance().load(webView, view, url, new RecogniaEngine.OnLoadCallback()
				{
					@Override
					public void onLoaded()
					{
						// Clearing the suffix returns the subtitle to its idle text; cleanPage
						// runs last because its scripts need the loaded document to act on.
						displayText.set("");
						hideProgress();
						cleanPage(webView.getEngine());
					}
				}, new RecogniaEngine.OnLoadingCallback()
				{
					@Override
					public void onLoading()
					{
						showProgress();
						displayText.set(" (Loading...)");
					}
				});
	 }
	
	/**
	 * Pairs the query value sent in the URL with the label shown in the combo box.
	 */
	private static class Tuple {
		private String code;
		private String description;
		
		private Tuple(String code, String description)
		{
			this.code = code;
			this.description = description;
		}
		
		private String getCode()
		{
			return code;
		}
		
		private String getDescription()
		{
			return description;
		}
		
		/**
		 * Equality and hash use only the code, so two tuples with the same code and different
		 * labels count as equal; within each combo box the codes are distinct, so selection by
		 * value stays unambiguous.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			
			Tuple tuple = (Tuple) o;
			return code.equals(tuple.code);
		}
		
		@Override
		public int hashCode()
		{
			return code.hashCode();
		}
	}
	
	/**
	 * Unlike Tuple, several exchange entries share a code, for example "ASX" for both "Australia"
	 * and "Australian Securities Exchange", so equality must include the description to tell them
	 * apart.
	 */
	private static class ExchangeItem
	{
		private String code;
		/**
		 * Takes part in equality and hashing but is not sent in the search URL.
		 */
		private int schedule;
		private String description;
		
		private ExchangeItem(String code, int schedule, String description)
		{
			this.code = code;
			this.schedule = schedule;
			this.description = description;
		}
		
		private String getCode()
		{
			return code;
		}
		
		private int getSchedule()
		{
			return schedule;
		}
		
		private String getDescription()
		{
			return description;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			
			ExchangeItem that = (ExchangeItem) o;
			
			if (schedule != that.schedule)
				return false;
			if (!code.equals(that.code))
				return false;
			if (!description.equals(that.description))
				return false;
			
			return true;
		}
		
		/**
		 * Standard 31-multiplier combination of all three fields, consistent with equals, so equal
		 * items always hash alike.
		 */
		@Override
		public int hashCode()
		{
			int result = code.hashCode();
			result = 31 * result + schedule;
			result = 31 * result + description.hashCode();
			return result;
		}
	}

	private void configureEarningsGrowth()
	{
		earningsGrowth.getItems().add(5);
		earningsGrowth.getItems().add(7);
		earningsGrowth.getItems().add(10);
		earningsGrowth.getItems().add(15);
		earningsGrowth.getItems().add(20);
		earningsGrowth.getItems().add(25);
		earningsGrowth.getItems().add(30);
		earningsGrowth.getItems().add(35);
		earningsGrowth.getItems().add(40);
		earningsGrowth.getItems().add(45);

		// Selection by value matches the boxed 10 against the list by equals, picking the third
		// entry.
		earningsGrowth.getSelectionModel().select(new Integer(10));
	}

	/**
	 * Shared by all five Tuple boxes: items show their description, and fromString walks the given
	 * list and returns the first item whose description matches exactly, or null when none does.
	 */
	private StringConverter<Tuple> makeConverter(final ObservableList<Tuple> items)
	{
		return new StringConverter<Tuple>()
		{
			@Override
			public String toString(Tuple tuple)
			{
				return tuple.getDescription();
			}

			@Override
			public Tuple fromString(String s)
			{
				for (Tuple item : items)
				{
					if (item.getDescription().equals(s))
					{
						return item;
					}
				}
				return null;
			}
		};
	}

	private void configureEarningsQuality()
	{
		Tuple any = new Tuple("any", "Any");
		// The code, not the label, goes into the eps_quality slot; "any" is the value for no
		// filter, and High maps to the largest threshold.
		Tuple high = new Tuple("0.985", "High");
		Tuple medium = new Tuple("0.97", "Medium");
		Tuple low = new Tuple("0.85", "Low");

		earningsConsistency.getItems().add(any);
		earningsConsistency.getItems().add(high);
		earningsConsistency.getItems().add(medium);
		earningsConsistency.getItems().add(low);

		// Tuple equality on code means selecting this instance selects the "0.97" entry.
		earningsConsistency.getSelectionModel().select(medium);
		earningsConsistency.setConverter(makeConverter(earningsConsistency.getItems()));
	}
	
	private void configureRevenueGrowth()
	{
		revenueGrowth.getItems().add(5);
		revenueGrowth.getItems().add(7);
		revenueGrowth.getItems().add(10);
		revenueGrowth.getItems().add(15);
		revenueGrowth.getItems().add(20);
		revenueGrowth.getItems().add(25);
		revenueGrowth.getItems().add(30);
		revenueGrowth.getItems().add(35);
		revenueGrowth.getItems().add(40);
		revenueGrowth.getItems().add(45);

		// Defaults differ from earnings growth: 7 here versus 10 there.
		revenueGrowth.getSelectionModel().select(new Integer(7));
	}

	private void configureRevenueQuality()
	{
		Tuple any = new Tuple("any", "Any");
		// Thresholds differ from the earnings-consistency ones even though the labels are the
		// same, so the two lists cannot share a builder.
		Tuple high = new Tuple("0.95", "High");
		Tuple medium = new Tuple("0.85", "Medium");
		Tuple low = new Tuple("0.7", "Low");

		revenueConsistency.getItems().add(any);
		revenueConsistency.getItems().add(high);
		revenueConsistency.getItems().add(medium);
		revenueConsistency.getItems().add(low);

		revenueConsistency.getSelectionModel().select(medium);
		revenueConsistency.setConverter(makeConverter(revenueConsistency.getItems()));
	}

	private void configureValuation()
	{
		Tuple any = new Tuple("any", "Any");
		// Codes are lowercase words that go into the valuation slot unchanged.
		Tuple underValued = new Tuple("undervalued", "Under Valued");
		Tuple fairValue = new Tuple("fairvalue", "Near Fair Value");
		Tuple overValued = new Tuple("overvalued", "Over Valued");

		valuation.getItems().add(any);
		valuation.getItems().add(underValued);
		valuation.getItems().add(fairValue);
		valuation.getItems().add(overValued);

		valuation.getSelectionModel().select(underValued);
		valuation.setConverter(makeConverter(valuation.getItems()));
	}
	
	private void configureYield()
	{
		Tuple any = new Tuple("any", "Any");
		// Labels are the code times one hundred, for example "0.05" is shown as "5"; "0.10" keeps
		// its trailing zero in the URL.
		Tuple one = new Tuple("0.01", "1");
		Tuple two = new Tuple("0.02", "2");
		Tuple three = new Tuple("0.03", "3");
		Tuple five = new Tuple("0.05", "5");
		Tuple ten = new Tuple("0.10", "10");
		Tuple fifteen = new Tuple("0.15", "15");
		Tuple twenty = new Tuple("0.20", "20");

		dividendYield.getItems().add(any);
		dividendYield.getItems().add(one);
		dividendYield.getItems().add(two);
		dividendYield.getItems().add(three);
		dividendYield.getItems().add(five);
		dividendYield.getItems().add(ten);
		dividendYield.getItems().add(fifteen);
		dividendYield.getItems().add(twenty);

		// The only box that defaults to "Any", so yield is unfiltered unless the user picks a
		// value.
		dividendYield.getSelectionModel().select(any);
		dividendYield.setConverter(makeConverter( dividendYield.getItems()));
	}

	private void configureHistory()
	{
		Tuple any = new Tuple("any", "Any");
		// Code and label are the same digit; it is sent as years_history, with "5" preselected
		// below.
		Tuple one = new Tuple("1", "1");
		Tuple two = new Tuple("2", "2");
		Tuple three = new Tuple("3", "3");
		Tuple four = new Tuple("4", "4");
		Tuple five = new Tuple("5", "5");
		Tuple six = new Tuple("6", "6");
		Tuple seven = new Tuple("7", "7");
		Tuple eight = new Tuple("8", "8");
		Tuple nine = new Tuple("9", "9");

		fundamentalHistory.getItems().add(any);
		fundamentalHistory.getItems().add(one);
		fundamentalHistory.getItems().add(two);
		fundamentalHistory.getItems().add(three);
		fundamentalHistory.getItems().add(four);
		fundamentalHistory.getItems().add(five);
		fundamentalHistory.getItems().add(six);
		fundamentalHistory.getItems().add(seven);
		fundamentalHistory.getItems().add(eight);
		fundamentalHistory.getItems().add(nine);

		fundamentalHistory.getSelectionModel().select(five);
		fundamentalHistory.setConverter(makeConverter(fundamentalHistory.getItems()));
	}

	private void configureExchanges()
	{
		// Installed before the items are added; fromString reads the live item list on each call,
		// so later additions are still found, and it returns the first entry whose description
		// matches or null.
		exchange.setConverter(new StringConverter<ExchangeItem>()
		{
			@Override
			public String toString(ExchangeItem exchangeItem)
			{
				return exchangeItem.getDescription();
			}

			@Override
			public ExchangeItem fromString(String s)
			{
				for (ExchangeItem exchangeItem : exchange.getItems())
				{
					if (exchangeItem.getDescription().equals(s))
					{
						return exchangeItem;
					}
				}
				return null;
			}
		});
		
		// Country entries and individual exchanges are mixed in one flat list in display order; a
		// country usually reuses its exchange's code, while multi-exchange countries such as
		// Canada or China have a code of their own.
		addExchange("US", 0, "USA");
		addExchange("AMEX", 0, "American Stock Exchange");
		addExchange("NASDAQ", 0, "NASDAQ");
		addExchange("NYSE", 0, "NYSE Euronext");
		addExchange("CA", 0, "Canada");
		addExchange("TORONTO", 0, "Toronto Stock Exchange");
		addExchange("TSXV", 0, "TSX Venture Exchange");
		addExchange("BUE", 0, "Argentina");
		addExchange("BUE", 0, "Buenos Aires Stock Exchange");
		addExchange("ASX", 0, "Australia");
		addExchange("ASX", 0, "Australian Securities Exchange");
		addExchange("VIE", 0, "Austria");
		addExchange("VIE", 0, "Wiener Borse");
		addExchange("BAH", 1, "Bahrain");
		addExchange("BAH", 1, "Bahrain Stock Exchange");
		addExchange("BD", 1, "Bangladesh");
		addExchange("CHT", 1, "Chittagong Stock Exchange");
		addExchange("DSE", 1, "Dhaka Stock Exchange");
		addExchange("BRU", 0, "Belgium");
		addExchange("BRU", 0, "Euronext Brussels");
		addExchange("SAO", 0, "Brazil");
		addExchange("SAO", 0, "Sao Paolo Stock Exchange");
		addExchange("CN", 0, "China");
		addExchange("SHH", 0, "Shanghai Stock Exchange");
		addExchange("SHZ", 0, "Shenzhen Stock Exchange");
		addExchange("CSE", 0, "Denmark");
		addExchange("CSE", 0, "OMX Nordic Exchange Copenhagen");
		addExchange("EGX", 1, "Egypt");
		addExchange("EGX", 1, "The Egyptian Exchange");
		addExchange("HEX", 0, "Finland");
		addExchange("HEX", 0, "OMX Nordic Exchange Helsinki");
		addExchange("PAR", 0, "France");
		addExchange("PAR", 0, "Euronext Paris");
		addExchange("DE", 0, "Germany");
		addExchange("FSE", 0, "Boerse Frankfurt");
		addExchange("XETRA", 0, "Xetra");
		addExchange("HKG", 0, "Hong Kong");
		addExchange("HKG", 0, "Hong Kong Exchange");
		addExchange("IN", 0, "India");
		addExchange("BSE", 0, "Bombay Stock Exchange");
		addExchange("NSI", 0, "National Stock Exchange of India");
		addExchange("JKT", 0, "Indonesia");
		addExchange("JKT", 0, "Jakarta Stock Exchange");
		addExchange("ISE", 0, "Ireland");
		addExchange("ISE", 0, "Irish Stock Exchange");
		addExchange("TLV", 1, "Israel");
		addExchange("TLV", 1, "Tel Aviv Stock Exchange");
		addExchange("MIL", 0, "Italy");
		addExchange("MIL", 0, "Borsa Italiana (Milan)");
		addExchange("TYO", 0, "Japan");
		addExchange("TYO", 0, "Tokyo Stock Exchange");
		addExchange("AMMAN", 1, "Jordan");
		addExchange("AMMAN", 1, "Amman Stock Exchange");
		addExchange("KSC", 0, "Korea");
		addExchange("KSC", 0, "Korean Exchange");
		addExchange("KUW", 1, "Kuwait");
		addExchange("KUW", 1, "Kuwait Stock Exchange");
		addExchange("BDB", 0, "Lebanon");
		addExchange("BDB", 0, "Beirut Stock Exchange");
		addExchange("MYX", 0, "Malaysia");
		addExchange("MYX", 0, "Bursa Malaysia");
		addExchange("MEX", 0, "Mexico");
		addExchange("MEX", 0, "Mexican Stock Exchange");
		addExchange("CAS", 0, "Morocco");
		addExchange("CAS", 0, "Casablanca Stock Exchange");
		addExchange("AEX", 0, "Netherlands");
		addExchange("AEX", 0, "Euronext Amsterdam");
		addExchange("NZE", 0, "New Zealand");
		addExchange("NZE", 0, "New Zealand Exchange Ltd");
		addExchange("OSL", 0, "Norway");
		addExchange("OSL", 0, "Oslo Bors");
		addExchange("MUS", 1, "Oman");
		addExchange("MUS", 1, "Muscat Securities Market");
		addExchange("KAR", 0, "Pakistan");
		addExchange("KAR", 0, "Karachi Stock Exchange");
		addExchange("PLS", 1, "Palestine");
		addExchange("PLS", 1, "Palestine Securities Exchange");
		addExchange("PSE", 0, "Philippines");
		addExchange("PSE", 0, "Philippine Stock Exchange");
		addExchange("LIS", 0, "Portugal");
		addExchange("LIS", 0, "Euronext Lisbon");
		addExchange("DSM", 1, "Qatar");
		addExchange("DSM", 1, "Qatar Exchange");
		addExchange("RTE", 0, "Russia");
		addExchange("RTE", 0, "Russian Trading System - RTE");
		// The only entries with schedule 2; most others use 0 and a group of Middle Eastern and
		// South Asian markets uses 1.
		addExchange("SAU", 2, "Saudi Arabia");
		addExchange("SAU", 2, "Saudi Arabian Stock Exchange");
		addExchange("SGX-ST", 0, "Singapore");
		addExchange("SGX-ST", 0, "Singapore Exchange");
		addExchange("JNB", 0, "South Africa");
		addExchange("JNB", 0, "Johannesburg Stock Exchange");
		addExchange("SIBE", 0, "Spain");
		addExchange("SIBE", 0, "Sistema De Interconexion Bursatil Espanol");
		addExchange("SSE", 0, "Sweden");
		addExchange("SSE", 0, "OMX Nordic Exchange Stockholm");
		addExchange("SWX", 0, "Switzerland");
		addExchange("SWX", 0, "SWX Swiss Exchange");
		addExchange("TAI", 0, "Taiwan");
		addExchange("TAI", 0, "Taiwan Stock Exchange");
		addExchange("SET", 0, "Thailand");
		addExchange("SET", 0, "Stock Exchange of Thailand");
		addExchange("TUN", 0, "Tunisia");
		addExchange("TUN", 0, "Bourse de Tunis");
		addExchange("IST", 0, "Turkey");
		addExchange("IST", 0, "Istanbul Stock Exchange");
		addExchange("AE", 1, "UAE");
		addExchange("DFM", 1, "Dubai Financial Market");
		addExchange("ADX", 1, "Abu Dhabi Stock Exchange");
		addExchange("LONDON", 0, "United Kingdom");
		addExchange("LONDON", 0, "London Stock Exchange");
		
		// A fresh item is matched by equals on code, schedule and description, so this selects the
		// "Australia" country entry and not the "Australian Securities Exchange" entry with the
		// same code.
		exchange.getSelectionModel().select(new ExchangeItem("ASX", 0, "Australia"));
	}

	/**
	 * Appends in call order, so the list order is the order of the calls above; duplicates are not
	 * checked.
	 */
	private void addExchange(String code, int schedule, String desc)
	{
		exchange.getItems().add(new ExchangeItem(code, schedule, desc));
	}
	
	/**
	 * Runs jQuery-style selector scripts in the loaded page, so it works only if that page defines
	 * $; each call hides navigation, footer, forms or specific table cells, or sets a white
	 * background and Arial 14px text.
	 */
	private void cleanPage(WebEngine engine)
	{
		// nth-child selectors depend on the exact position of elements in the page; if the page
		// layout shifts, these hide different elements or nothing.
		engine.executeScript("$('#RecogniaContent>form:nth-child(8)').hide()");
		engine.executeScript("$('#RecogniaContent > table:nth-child(5)').hide()");
		engine.executeScript("$('#RecogniaContent > p').hide()");
		engine.executeScript("$('#instrument_title').hide()");
		engine.executeScript("$('body > div.footer').hide()");
		engine.executeScript("$('body > div.page-content > div > div.sub-nav').hide()");
		engine.executeScript("$('body > div.nav').hide()");
		engine.executeScript("$('body > div.container2').hide()");
		engine.executeScript("$('body > div.page-content').css('background-color', '#fff')");
		engine.executeScript("$('p,td,th').css('font-family', 'Arial')");
		engine.executeScript("$('p,td,th').css('font-size', '14px')");
		engine.executeScript("$('#RecogniaContent > br').hide()");
		// These three target single links and inputs inside the results table by position, leaving
		// the rest of the table visible.
		engine.executeScript("$('#RecogniaContent > table.RecogniaVAContentTable > tbody > tr:nth-child(2) > td > table > tbody > tr > td:nth-child(6) > a').hide()");
		engine.executeScript("$('#RecogniaContent > table.RecogniaVAContentTable > tbody > tr:nth-child(2) > td > table > tbody > tr > td:nth-child(6) > input').hide()");
		engine.executeScript("$('#RecogniaContent > table.RecogniaVAContentTable > tbody > tr:nth-child(1) > td > div.RecogniaFloatRight > a').hide()");
	}

}
