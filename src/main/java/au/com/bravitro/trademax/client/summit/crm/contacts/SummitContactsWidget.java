/*
 * Shows the contacts of the selected Summit account in a twelve-column table. The constructor
 * binds the UI and wires each column to a contact field. It then hands the table to the injected
 * column order manager under the contacts table key. When an account is selected,
 * onAccountSelected clears the table and requests the account's contacts. If the request is still
 * current when the response arrives, it goes to setData, which replaces the rows.
 */
package au.com.bravitro.trademax.client.summit.crm.contacts;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitContactProxy;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.summit.SummitWidgetTableConfig;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Collections;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class SummitContactsWidget extends SummitAccountWidget {

    @FXML
    private TableView<SummitContactProxy> contactsTable;

    @FXML
    private TableColumn<SummitContactProxy, String> idColumn;

    @FXML
    private TableColumn<SummitContactProxy, String> title;

    @FXML
    private TableColumn<SummitContactProxy, String> givenName;

    @FXML
    private TableColumn<SummitContactProxy, String> surname;

    @FXML
    private TableColumn<SummitContactProxy, String> position;

    @FXML
    private TableColumn<SummitContactProxy, String> function;

    @FXML
    private TableColumn<SummitContactProxy, String> homePhone;

    @FXML
    private TableColumn<SummitContactProxy, String> businessPhone;

    @FXML
    private TableColumn<SummitContactProxy, String> mobilePhone;

    @FXML
    private TableColumn<SummitContactProxy, String> email;

    @FXML
    private TableColumn<SummitContactProxy, String> fax;

    @FXML
    private TableColumn<SummitContactProxy, String> comments;

    @Inject
    public SummitContactsWidget(@Named("SummitEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory, Provider<SummitContext> summitContextProvider, @Named("SummitTableColumnOrderManager") TableColumnOrderManager summitTableColumnOrderManager) {
        super(eventBus, requestTokenFactory, summitContextProvider);

        // Must come first, because configureColumns and the column order manager both use the
        // injected table and columns.
        setNode(FXBinder.createAndBindUi(this));
        configureColumns();
        // Column ordering comes last, once binding has created the columns and configureColumns
        // has wired them, so the manager works on fully configured columns.
        summitTableColumnOrderManager.orderColumnsAndRegister(SummitWidgetTableConfig.SUMMIT_CRM_CONTACTS_TABLE_ORDERING_KEY.getValue(), contactsTable);
    }

    @Override
    protected void onAccountSelected() {
        // Captured before the request is fired, so the receiver checks against the selection that
        // started this request.
        final RequestToken token = token();

        final AccountIdProxy accountId = getAccountId();
        // Clears the rows at once, so the old account's contacts are not shown while loading, and
        // leaves the table empty when no account is selected.
        setData(Collections.<SummitContactProxy>emptyList());
        if (accountId != null) {
            context().getContacts(accountId).fire(new AbstractReceiver<List<SummitContactProxy>>(getWidgetProgress(), getNode()) {
                @Override
                public void onSuccess(List<SummitContactProxy> response) {
                    // ignore responses for an account that is no longer selected
                    if (token.isCurrent()) {
                        setData(response);
                    }
                }
            });
        }
    }

    /**
     * Most columns bind directly to the contact's observable properties, so changes to a loaded
     * contact appear in the table; the given name column is the exception.
     */
    private void configureColumns() {
        idColumn.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                return value.contactIdProperty();
            }
        });
        title.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                return value.titleProperty();
            }
        });
        givenName.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                // Joins the first and second names with one space, so "Ann" and "Marie" give "Ann
                // Marie"; as a new property it is a snapshot that does not follow later name
                // changes.
                return new SimpleStringProperty(value.getFirstName() + " " + value.getSecondName());
            }
        });
        surname.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                return value.surnameProperty();
            }
        });
        position.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                return value.positionProperty();
            }
        });
        function.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                return value.functionProperty();
            }
        });
        homePhone.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                return value.homePhoneProperty();
            }
        });
        businessPhone.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                return value.businessPhoneProperty();
            }
        });
        mobilePhone.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                return value.mobilePhoneProperty();
            }
        });
        email.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                return value.emailProperty();
            }
        });
        fax.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                return value.faxProperty();
            }
        });
        comments.setCellValueFactory(new ObservableValueFactory<SummitContactProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(SummitContactProxy value) {
                return value.commentsProperty();
            }
        });
    }

    /**
     * Null and empty responses both leave the table empty; otherwise setAll swaps in the whole
     * list in one change rather than appending to the old rows.
     */
    private void setData(List<SummitContactProxy> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            contactsTable.getItems().clear();
        } else {
            contactsTable.getItems().setAll(contacts);
        }
    }
}
