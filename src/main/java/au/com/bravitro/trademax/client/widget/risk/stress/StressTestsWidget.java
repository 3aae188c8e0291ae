/*
 * Hosts the risk stress-test tabs: four StressTestListWidget tabs (STEL, user, library and library
 * 2) and a margin parameters tab, all injected from FXML. init must run before loadData or
 * setStressTestStatusMap. It stores the progress indicator and the RiskContext provider, then
 * hands every tab the shared event bus, runner and permission flags read from the current Shiro
 * subject. loadData fills every tab from one batched RiskContext request, and destroy tears down
 * the four list tabs.
 */
package au.com.bravitro.trademax.client.widget.risk.stress;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestType;
import au.com.bravitro.trademax.client.marketdata.data.RiskStressTestStatusMap;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetProgress;

import com.google.common.eventbus.EventBus;
import com.google.inject.Provider;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TabPane;

import org.apache.shiro.SecurityUtils;

public class StressTestsWidget extends TabPane {

	@FXML
	private StressTestListWidget stelTestsWidget;
	@FXML
	private StressTestListWidget libraryTestsWidget;
	@FXML
	private StressTestListWidget library2TestsWidget;
	@FXML
	private StressTestListWidget myTestsWidget;
	@FXML
	private MarginParametersWidget marginParametersWidget;

	/**
	 * Stored by init and used only by the fire receiver in loadData.
	 */
	private WidgetProgress widgetProgress;
	/**
	 * Set in init. loadData calls get() on it, so calling loadData before init throws
	 * NullPointerException. Each loadData call asks the provider for a context of its own.
	 */
	private Provider<RiskContext> riskContextProvider;

	public StressTestsWidget() {
		// The @FXML fields above are filled only by FXML loading, and init dereferences all five
		// of them, so this binding must happen before init is called.
		FXBinder.bindRootUi(this);
	}

	public void init(EventBus eventBus, WidgetProgress widgetProgress,
			Provider<RiskContext> riskContextProvider,
			MessageBox messageBox, PresenterFactory presenterFactory,
			StressTestRunner stressTestRunner) {
		this.widgetProgress = widgetProgress;
		this.riskContextProvider = riskContextProvider;

		// Permissions are read once from the current subject here. A later change to the subject's
		// permissions does not reach the tabs unless init runs again.
		boolean canUpdateStelFrequency = SecurityUtils.getSubject()
				.isPermitted(ClientPermission.RISK_SCHEDULE_STEL_TESTS);
		boolean canUpdateLibraryTests = SecurityUtils.getSubject().isPermitted(
				ClientPermission.RISK_EDIT_LIBRARY_TESTS);
		boolean canUpdateLibrary2Tests = SecurityUtils.getSubject()
				.isPermitted(ClientPermission.RISK_EDIT_LIBRARY_2_TESTS);
		// The STEL tab passes the scheduling permission as its first flag and a fixed false as its
		// second. The user tab below passes false then true, and each library tab passes its own
		// edit permission for both flags. Every list tab passes true as the last flag.
		stelTestsWidget.init(eventBus, riskContextProvider, widgetProgress,
				messageBox, presenterFactory, stressTestRunner,
				StressTestType.STEL, canUpdateStelFrequency, false, true);
		myTestsWidget.init(eventBus, riskContextProvider, widgetProgress,
				messageBox, presenterFactory, stressTestRunner,
				StressTestType.USER, false, true, true);
		libraryTestsWidget.init(eventBus, riskContextProvider, widgetProgress,
				messageBox, presenterFactory, stressTestRunner,
				StressTestType.LIBRARY, canUpdateLibraryTests,
				canUpdateLibraryTests, true);
		library2TestsWidget.init(eventBus, riskContextProvider,
				widgetProgress, messageBox, presenterFactory, stressTestRunner,
				StressTestType.LIBRARY_2, canUpdateLibrary2Tests,
				canUpdateLibrary2Tests, true);
		// The margin tab takes a single permission flag and, unlike the list tabs, is given no
		// progress indicator, context provider or message box.
		marginParametersWidget.init(eventBus, presenterFactory, stressTestRunner,
				SecurityUtils.getSubject().isPermitted(ClientPermission.RISK_EDIT_PSR_VSR));

	}

	public void setStressTestStatusMap(
			RiskStressTestStatusMap stressTestStatusMap) {
		// The same status map instance is shared by all four list tabs. The margin parameters tab
		// is not given it.
		stelTestsWidget.setStressTestStatusMap(stressTestStatusMap);
		myTestsWidget.setStressTestStatusMap(stressTestStatusMap);
		libraryTestsWidget.setStressTestStatusMap(stressTestStatusMap);
		library2TestsWidget.setStressTestStatusMap(stressTestStatusMap);
	}

	public void destroy() {
		stelTestsWidget.destroy();
		myTestsWidget.destroy();
		libraryTestsWidget.destroy();
		library2TestsWidget.destroy();
	}

	/**
	 * All five queries are registered on the one context fetched here. Each receiver fills only
	 * its own tab, and the context is fired once at the end.
	 */
	public void loadData() {
		final RiskContext ctx = riskContextProvider.get();
		ctx.findAsxStressTests().to(
				new AbstractReceiver<List<StressTestBeanProxy>>() {
					@Override
					public void onSuccess(List<StressTestBeanProxy> response) {
						stelTestsWidget.setData(response);
					}
				});
		ctx.findLibraryStressTests().to(
				new AbstractReceiver<List<StressTestBeanProxy>>() {

					@Override
					public void onSuccess(List<StressTestBeanProxy> response) {
						libraryTestsWidget.setData(response);
					}
				});

		ctx.findLibrary2StressTests().to(
				new AbstractReceiver<List<StressTestBeanProxy>>() {

					@Override
					public void onSuccess(List<StressTestBeanProxy> response) {
						library2TestsWidget.setData(response);
					}
				});
		ctx.findUserStressTests().to(
				new AbstractReceiver<List<StressTestBeanProxy>>() {
					@Override
					public void onSuccess(List<StressTestBeanProxy> response) {
						myTestsWidget.setData(response);
					}
				});
		ctx.getMarginParametersStressTest().to(
				new AbstractReceiver<StressTestBeanProxy>() {
					@Override
					public void onSuccess(StressTestBeanProxy response) {
						marginParametersWidget.setData(response);
					}
				});
		// Of the six receivers, only this one is given widgetProgress and this widget. The five
		// per-query receivers are not.
		ctx.fire(new AbstractReceiver<Void>(widgetProgress, this) {
			@Override
			public void onSuccess(Void response) {
			}
		});
	}

	/**
	 * Only the library tab is exposed to outside code this way.
	 */
	public StressTestListWidget getLibraryTestsWidget() {
		return libraryTestsWidget;
	}

}
