/*
 * Defines a reusable table of contact rows with thirteen text columns, one for each contact field
 * of the proxy. The constructor binds the FXML with this table as its root, which fills the column
 * fields, then links each column to the matching property of the proxy. It also switches off
 * constrained resizing so that the wide column set can scroll sideways.
 */
package au.com.bravitro.trademax.client.gbst.crm.contacts;

import au.com.bravitro.trademax.client.domain.gbst.GbstContactProxy;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class GbstContactsTable extends MyTableView<GbstContactProxy> {
    @FXML private TableColumn<GbstContactProxy, String> salutation;
    @FXML private TableColumn<GbstContactProxy, String> givenName;
    @FXML private TableColumn<GbstContactProxy, String> surname;
    @FXML private TableColumn<GbstContactProxy, String> type;
    @FXML private TableColumn<GbstContactProxy, String> source;
    @FXML private TableColumn<GbstContactProxy, String> email;
    @FXML private TableColumn<GbstContactProxy, String> fax;
    @FXML private TableColumn<GbstContactProxy, String> homePhone;
    @FXML private TableColumn<GbstContactProxy, String> workPhone;
    @FXML private TableColumn<GbstContactProxy, String> mobilePhone;
    @FXML private TableColumn<GbstContactProxy, String> position;
    @FXML private TableColumn<GbstContactProxy, String> department;
    @FXML private TableColumn<GbstContactProxy, String> comment;

    public GbstContactsTable() {
        // Binding with this object as the root fills the @FXML column fields; configureColumns
        // reads them, so this step must come first.
        FXBinder.bindRootUi(this);
        configureColumns();
        // With the unconstrained policy, each column keeps its own width instead of being squeezed
        // to fit, so the thirteen columns scroll horizontally when they are wider than the view.
        setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Each column reads its cell value through the proxy's property accessor for the same field,
     * wrapped by ObservableValueFactory.create.
     */
    private void configureColumns() {
        salutation.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::salutationProperty));
        givenName.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::givenNameProperty));
        surname.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::surnameProperty));
        type.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::typeProperty));
        source.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::sourceProperty));
        email.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::emailProperty));
        fax.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::faxProperty));
        homePhone.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::homePhoneProperty));
        workPhone.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::workPhoneProperty));
        mobilePhone.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::mobilePhoneProperty));
        position.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::positionProperty));
        department.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::departmentProperty));
        comment.setCellValueFactory(ObservableValueFactory.create(GbstContactProxy::commentProperty));
    }
}
