/*
 * Sets up the account overview widgets: a recent-activity table and four unanimated charts, a line
 * and a bar version each for cnotes and for brokerage, whose y-axis ticks use abbreviated number
 * or currency formats. The sections sit in three HBoxes that other views can place directly, as
 * AccountCRMView does. The table is filled through clearRecentActivity and addRecentActivity, and
 * the column-order manager registers it after its columns are set.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.AbbreviatedCurrencyStringConverter;
import au.com.bravitro.trademax.client.support.format.AbbreviatedNumberStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidgetTableConfig;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.ValueAxis;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

public class AccountOverviewSubView implements IsNode {

	@FXML
	TableView<RecentActivityItem> recentActivityTableView;
	@FXML
	TableColumn<RecentActivityItem,String> recentActivityTypeColumn;
	@FXML
	TableColumn<RecentActivityItem,String> recentActivityDescriptionColumn;
	@FXML
	TableColumn<RecentActivityItem,Date> recentActivityDateColumn;
	
	@FXML
	LineChart<String, Number> cnotesChart;
	@FXML
	LineChart<String, Number> brokerageChart;
	@FXML
	BarChart<String, Number> cnotesBarChart;
	@FXML
	BarChart<String, Number> brokerageBarChart;
	
	@FXML
	HBox barChartHbox;
	
	@FXML
	HBox lineChartHbox;
	
	@FXML
	HBox recentActivityHbox;
	
	private final Parent parent = FXBinder.createAndBindUi(this);
	
	@Inject
	public AccountOverviewSubView(
			@Named("BrokerTableColumnOrderManager") final TableColumnOrderManager brokerTableColumnOrderManager) {

		// Each chart gets the shared statisticsChart class and then a cnotes or brokerage class,
		// so the line and bar chart of one series share styling.
		cnotesChart.getStyleClass().add("statisticsChart");
		brokerageChart.getStyleClass().add("statisticsChart");
		cnotesBarChart.getStyleClass().add("statisticsChart");
		brokerageBarChart.getStyleClass().add("statisticsChart");
				
		cnotesChart.getStyleClass().add("chart-cnotes");
		brokerageChart.getStyleClass().add("chart-brokerage");
		cnotesBarChart.getStyleClass().add("chart-cnotes");
		brokerageBarChart.getStyleClass().add("chart-brokerage");
		
		
		recentActivityTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
		
		// Set y axis format to human readability number format
		final ValueAxis<Number> lineChartCnoteYAxis = (ValueAxis<Number>) cnotesChart.getYAxis();
		lineChartCnoteYAxis.setTickLabelFormatter(new AbbreviatedNumberStringConverter());
		final ValueAxis<Number> lineChartBrokerageYAxis = (ValueAxis<Number>) brokerageChart.getYAxis();
		lineChartBrokerageYAxis.setTickLabelFormatter(new AbbreviatedCurrencyStringConverter());
		final ValueAxis<Number> barChartCnoteYAxis = (ValueAxis<Number>) cnotesBarChart.getYAxis();
		barChartCnoteYAxis.setTickLabelFormatter(new AbbreviatedNumberStringConverter());
		final ValueAxis<Number> barChartBrokerageYAxis = (ValueAxis<Number>) brokerageBarChart.getYAxis();
		barChartBrokerageYAxis.setTickLabelFormatter(new AbbreviatedCurrencyStringConverter());
		
		
		recentActivityTypeColumn.setCellValueFactory(new ObservableValueFactory<RecentActivityItem,String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					RecentActivityItem value) {
				return value.typeProperty();
			}
		});
		Styles.alignHeaderLeft(recentActivityTypeColumn);
		
		recentActivityDescriptionColumn.setCellValueFactory(new ObservableValueFactory<RecentActivityItem,String>() {
			@Override
			protected ObservableValue<String> getObservableValue(
					RecentActivityItem value) {
				return value.descriptionProperty();
			}
		});
		Styles.alignHeaderLeft(recentActivityDescriptionColumn);		
		
		recentActivityDateColumn.setCellValueFactory(new ObservableValueFactory<RecentActivityItem,Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(
					RecentActivityItem value ) {
				return value.dateProperty();
			}
		});
		// The date column needs this cell factory to render Date values, and it is the column that
		// addRecentActivity sorts by.
		recentActivityDateColumn.setCellFactory(new DateCellFactory<RecentActivityItem>());
		Styles.alignHeaderLeft(recentActivityDateColumn);
		
		cnotesBarChart.setAnimated(false);
		brokerageBarChart.setAnimated(false);
		cnotesChart.setAnimated(false);
		brokerageChart.setAnimated(false);
		
		// The table is registered last, once all three columns have their value factories.
		brokerTableColumnOrderManager
		.orderColumnsAndRegister(BrokerWidgetTableConfig.BROKER_CRM_ACCOUNT_OVERVIEW_RECENT_ACTIVITY_TABLE_ORDERING_KEY.getValue(),
				recentActivityTableView);
		
	}

	@Override
	public Parent asNode() {
		return parent;
	}

	public void clearRecentActivity() {
		// addRecentActivity only appends, so callers clear first to replace the list rather than
		// grow it.
		recentActivityTableView.getItems().clear();
	}

	public void addRecentActivity(List<RecentActivityItem> recentActivityItems) {
		this.recentActivityTableView.getItems().addAll(recentActivityItems);
		// Resets the sort order to the date column alone after each append, so new items are
		// placed by date and any extra sort columns the user picked are dropped; the direction
		// follows that column's sort type.
		this.recentActivityTableView
				.getSortOrder()
				.setAll(Collections.singleton(recentActivityDateColumn));

	}

}
