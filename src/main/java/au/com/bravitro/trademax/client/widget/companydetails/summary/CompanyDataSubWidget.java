/*
 * Shows a company summary panel for the currently selected security. When the security code
 * changes, onSecurityCodeChanged resets every label through clear, cancels the outstanding summary
 * request and fires a new one. That request's success callback fills the labels, rebuilds the
 * website link, and shows or collapses the industry row. Text values pass through format, which
 * turns null into an empty string. Numeric strings pass through toDecimalFormat, which turns
 * missing or unparseable input into "--".
 */
package au.com.bravitro.trademax.client.widget.companydetails.summary;

import au.com.bravitro.trademax.client.context.AbstractRisReceiver;
import au.com.bravitro.trademax.client.context.RequestHandle;
import au.com.bravitro.trademax.client.domain.company.CompanySummaryProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.support.PlatformSupport;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.companydetails.AbstractSubWidget;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;

public class CompanyDataSubWidget extends AbstractSubWidget {

	/**
	 * Groups thousands with commas and shows no fraction digits, so "1234567" prints as
	 * "1,234,567" and "1234.56" rounds to "1,235".
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,###");
	private static final Logger logger = Logger.getLogger(CompanyDataSubWidget.class.getName());
	private static final DateFormat DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");
	private final Provider<CompanyContext> companyContextProvider;
	private final PlatformSupport platformSupport;
	private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;
	@FXML
	TitledPane titlePane;
	@FXML
	GridPane gridPane;
	@FXML
	Label sector;
	@FXML
	Label industryGroup;
	@FXML
	Label industryTitle;
	@FXML
	Label industry;
	@FXML
	Label subIndustry;
	@FXML
	Label subIndustryId;
	@FXML
	Label totalClassIssue;
	@FXML
	Label marketCap;
	@FXML
	Label fyEnds;
	@FXML
	Label address;
	@FXML
	Pane urlPane;
	@FXML
	Label shareRegistry;
	@FXML
	Label shareRegistryPhone;
	@FXML
	Label tradingStatus;
	/**
	 * Handle of the summary request fired last, kept so the next security change can cancel it
	 * before issuing another.
	 */
	private RequestHandle requestHandle;
	private SubscriptionHandle priceSubscriptionHandle;

	@Inject
	public CompanyDataSubWidget(Provider<CompanyContext> companyContextProvider, PlatformSupport platformSupport,
			InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager) {
		this.companyContextProvider = companyContextProvider;
		this.platformSupport = platformSupport;
		this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
	}

	private <T> String format(ObservableValue<T> property) {
		return format(property, null);
	}

	/**
	 * Returns "" when the property holds null, the formatter's result when a formatter is given,
	 * and otherwise the value's toString. A formatter that throws is logged at WARNING with the
	 * offending value and yields "", so one bad field does not stop the rest of the panel being
	 * filled.
	 */
	private <T> String format(ObservableValue<T> property, Function<T, String> formatter) {

		T value = property.getValue();
		if (value != null) {
			if (formatter != null) {
				try {
					return formatter.apply(value);
				} catch (Exception e) {
					logger.log(Level.WARNING, String.format("Failed to format value '%s'", value), e);
					return ""; //$NON-NLS-1$
				}
			}
			return value.toString();
		}
		return "";
	}

	@Override
	protected void onSecurityCodeChanged(String securityCode, InstrumentId instrumentId) {

		// Clearing first leaves blanks and the default "Company" title on screen while the new
		// request is pending.
		clear();
		// Cancels the request still outstanding for the previous code, if any, before its handle
		// is overwritten below.
		if (requestHandle != null) {
			requestHandle.cancel();
		}

		unsubscribePriceData();

		requestHandle = companyContextProvider.get().getCompanySummary(securityCode).fire(
				new AbstractRisReceiver<CompanySummaryProxy>(getWidgetProgress(), asNode()) {
					@Override
					public void onSuccess(final CompanySummaryProxy companyData) {

						ReadOnlyStringProperty companyNameProperty = companyData.companyNameProperty();
						// The title changes only for a non-empty name; a null property or an empty
						// name keeps the "Company" title set by clear.
						if (companyNameProperty != null && !Strings.isNullOrEmpty(companyNameProperty.get())) {
							titlePane.setText(format(companyNameProperty));
						}
						sector.setText(format(companyData.sectorProperty()));
						industryGroup.setText(format(companyData.industryGroupProperty()));
						subIndustry.setText(format(companyData.subIndustryProperty()));
						subIndustryId.setText(format(companyData.subIndustryIdProperty()));
						totalClassIssue.setText(toDecimalFormat(companyData.totalClassIssueProperty()));
						fyEnds.setText(format(companyData.fyEndsProperty()));
						address.setText(format(companyData.addressProperty()));

						// The url is read once and captured, so the click handler opens the same
						// address the link displays.
						final String url = companyData.websiteProperty().get();
						Hyperlink website = new Hyperlink(url);
						// Removing the old children first keeps exactly one link in the pane when
						// responses arrive repeatedly.
						urlPane.getChildren().clear();
						urlPane.getChildren().add(website);
						website.setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								platformSupport.openUrl(url);
							}
						});
						shareRegistry.setText(format(companyData.shareRegistryProperty()));
						shareRegistryPhone.setText(format(companyData.shareRegistryPhoneProperty()));
						tradingStatus.setText(format(companyData.tradingStatusProperty()));

						marketCap.setText(toDecimalFormat(companyData.marketCapProperty()));

						ObservableList<Node> children = gridPane.getChildren();
						// The code treats row constraint index 2 as the industry row: it is fixed
						// at 25 pixels when an industry is present and collapsed to 0 when not, so
						// the following rows close up instead of leaving a gap.
						if (companyData.industryProperty().get() != null) {
							industry.setText(format(companyData.industryProperty()));
							industryTitle.setVisible(true);
							industry.setVisible(true);
							RowConstraints rowConstraints = gridPane.getRowConstraints().get(2);
							rowConstraints.setMinHeight(25);
							rowConstraints.setMaxHeight(25);
							rowConstraints.setPrefHeight(25);

						} else {
							// Collapsing happens only while industryTitle is still a child of the
							// grid; otherwise the row constraints are left unchanged.
							if (children.contains(industryTitle)) {
								industry.setText("");
								industryTitle.setVisible(false);
								industry.setVisible(false);
								RowConstraints rowConstraints = gridPane.getRowConstraints().get(2);
								rowConstraints.setMinHeight(0);
								rowConstraints.setMaxHeight(0);
								rowConstraints.setPrefHeight(0);
							}
						}

					}
				});
	}

	private void unsubscribePriceData() {
		if (priceSubscriptionHandle != null) {
			priceSubscriptionHandle.unsubscribe();
			priceSubscriptionHandle = null;
		}
	}

	/**
	 * Resets every label to empty and the title to "Company", hides the industry labels and
	 * removes the website link. The industry row's height constraint is not touched here, so it
	 * keeps whatever the last response set.
	 */
	private void clear() {
		titlePane.setText("Company");
		sector.setText("");
		industryGroup.setText("");
		industry.setText("");
		industryTitle.setVisible(false);
		industry.setVisible(false);
		fyEnds.setText("");
		address.setText("");
		urlPane.getChildren().clear();

		shareRegistry.setText("");
		shareRegistryPhone.setText("");
		totalClassIssue.setText("");
		subIndustry.setText("");
		subIndustryId.setText("");
		tradingStatus.setText("");
		unsubscribePriceData();
		marketCap.setText("");
	}

	/**
	 * Releases any price subscription before the base class's stop handling runs.
	 */
	@Override
	public void onStop() {
		unsubscribePriceData();
		super.onStop();
	}

	private void shiftRowsByOne(boolean down, int firstRowToMove) {
		// Shift every row from firstRowToMove onwards one row down or up in the grid pane
		for (Node child : gridPane.getChildren()) {
			Integer row = GridPane.getRowIndex(child);

			if (row >= firstRowToMove) {
				GridPane.setRowIndex(child, down ? row + 1 : row - 1);
			}
		}
	}

	/**
	 * Parses the property's string as a BigDecimal and formats it with DECIMAL_FORMAT. A null
	 * property, a null value, or text BigDecimal cannot parse (for example "n/a") each give "--".
	 */
	private String toDecimalFormat(ReadOnlyStringProperty val) {

		try {
			if (val != null) {
				if (val.getValue() == null) {
					return "--";
				}
				return DECIMAL_FORMAT.format(new BigDecimal(val.getValue()));
			}
			return "--";
		} catch (Exception e) {
			return "--";
		}
	}

}
