/*
 * Shows a table of recent activity for the selected account, with columns for date, type and
 * description. The constructor loads the FXML, which fills the annotated fields, and then sets up
 * the columns that read from each proxy. When an account is selected, the table is cleared at once
 * and then filled asynchronously from the context's recent-activity request. A request token
 * ensures that only the response for the latest selection is shown.
 */
package au.com.bravitro.trademax.client.gbst.crm.activity;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.gbst.GbstRecentActivityProxy;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class GbstRecentActivityWidget extends GbstAccountWidget {
    /**
     * Day/month/year pattern passed to the date column's cell factory, so 5 March 2024 is shown as
     * 05/03/2024.
     */
    private static final String DATE_FORMAT = "dd/MM/yyyy";

    @FXML private TableView<GbstRecentActivityProxy> recentActivityTable;
    @FXML private TableColumn<GbstRecentActivityProxy, Date> date;
    @FXML private TableColumn<GbstRecentActivityProxy, String> type;
    @FXML private TableColumn<GbstRecentActivityProxy, String> description;

    @Inject
    protected GbstRecentActivityWidget(@Named("GbstEventBus") EventBus eventBus,
                                       RequestTokenFactory requestTokenFactory,
                                       Provider<GbstContext> gbstContextProvider) {
        super(eventBus, requestTokenFactory, gbstContextProvider);
        // Loading and binding the UI fills the @FXML columns; configureColumns must run after this
        // step, or the columns would still be null.
        setNode(FXBinder.createAndBindUi(this));
        configureColumns();
    }

    private void configureColumns() {
        date.setCellValueFactory(ObservableValueFactory.create(GbstRecentActivityProxy::dateProperty));
        // The date column draws its cells with DateCellFactory, which gets DATE_FORMAT, while the
        // other two columns use the default cells.
        date.setCellFactory((Callback) new DateCellFactory(DATE_FORMAT));
        type.setCellValueFactory(ObservableValueFactory.create(GbstRecentActivityProxy::typeProperty));
        description.setCellValueFactory(ObservableValueFactory.create(GbstRecentActivityProxy::descriptionProperty));
    }

    @Override
    protected void onAccountSelected() {
        // Captures the token before the request goes out; a later selection makes this token
        // stale, and its response is then discarded.
        final RequestToken token = token();
        final AccountIdProxy accountId = getAccountId();
        // Clears the table straight away, so the previous account's rows are not left on screen
        // while loading or when no account is selected.
        setData(Collections.emptyList());

        if (accountId != null) {
            context().getRecentActivity(accountId).fire(
                    new AbstractReceiver<List<GbstRecentActivityProxy>>(getWidgetProgress(), getNode()) {
                        @Override
                        public void onSuccess(List<GbstRecentActivityProxy> response) {
                            // A null response is ignored, and the table stays empty because it was
                            // already cleared above.
                            if (token.isCurrent() && response != null) {
                                GbstRecentActivityWidget.this.setData(response);
                            }
                        }
                    });
        }
    }

    private void setData(List<GbstRecentActivityProxy> response) {
        // A list with rows replaces the table's contents; null or an empty list clears the table.
        if (response != null && !response.isEmpty()) {
            recentActivityTable.getItems().setAll(response);
        } else {
            recentActivityTable.getItems().clear();
        }
    }
}
