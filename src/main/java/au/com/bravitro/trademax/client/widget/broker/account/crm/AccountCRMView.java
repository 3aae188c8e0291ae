/*
 * Builds the account CRM screen by loading its FXML and filling two VBox columns. The summary and
 * contacts sub-views go on the left, and three HBox sections from the overview sub-view go on the
 * right. Setting the presenter also hands it to the summary sub-view.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm;

import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.inject.Inject;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

public class AccountCRMView extends AbstractFXView<AccountCRMPresenter> {

	final AccountSummarySubView accountSummarySubView;
	final AccountContactsSubView accountContactsSubView;
	final AccountOverviewSubView accountOverviewSubView;
	@FXML
	private VBox leftItems;

	@FXML
	private VBox rightItems;

	@Inject
	public AccountCRMView(final AccountSummarySubView accountSummarySubView, 
			              final AccountContactsSubView accountContactsSubView,
			              final AccountOverviewSubView accountOverviewSubView) {
		this.accountSummarySubView = accountSummarySubView;
		this.accountContactsSubView = accountContactsSubView;
		this.accountOverviewSubView = accountOverviewSubView;
		// This must run before the lines below, because they use leftItems and rightItems, which
		// this binding fills in.
		initWidget(FXBinder.createAndBindUi(this));
		leftItems.getChildren().add(accountSummarySubView.asNode());
		leftItems.getChildren().add(accountContactsSubView.asNode());
		// The overview's HBoxes are added directly rather than its root node; JavaFX moves a node
		// out of its old parent when it is added to a new one.
		rightItems.getChildren().add(accountOverviewSubView.recentActivityHbox);
		rightItems.getChildren().add(accountOverviewSubView.barChartHbox);
		rightItems.getChildren().add(accountOverviewSubView.lineChartHbox);
	}

	@Override
	public void setPresenter(AccountCRMPresenter presenter) {
		super.setPresenter(presenter);
		// super.setPresenter runs first, so getPresenter() already returns the new presenter here.
		this.accountSummarySubView.setPresenter(getPresenter());
	}

}
