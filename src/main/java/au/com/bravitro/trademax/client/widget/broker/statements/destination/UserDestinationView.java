/*
 * Shows the user statement destinations as an editable table, one row per destination, with a
 * checkbox, a description, an address and an output format. The constructor builds the UI from
 * FXML and binds each column to the matching property of the row's proxy. setOutputFormats turns
 * the output format column into a choice box over the given formats. showMeAndUpdate adds the view
 * to a parent, loads the rows and updates the reprint button on each selection change.
 * getDestinations returns only the checked rows.
 */
package au.com.bravitro.trademax.client.widget.broker.statements.destination;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.domain.types.StatementDestinationTypeProxy;
import au.com.bravitro.trademax.client.support.cell.CheckBoxCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.fxmvp.IsNode;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.cnotes.reprint.CnotesReprintPresenter;
import au.com.bravitro.trademax.client.widget.broker.cnotes.reprint.ReprintButtonView;
import au.com.bravitro.trademax.client.widget.broker.util.BrokerCodeStringConverter;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.util.Callback;

public class UserDestinationView extends AbstractFXView<CnotesReprintPresenter> implements IsNode, DestinationView {
    @FXML
    TableView<StatementDestinationProxy> userDestinationTable;
    @FXML
    TableColumn<StatementDestinationProxy, Boolean> selectCommColumn;
    @FXML
    TableColumn<StatementDestinationProxy, String> commDescriptionColumn;
    @FXML
    TableColumn<StatementDestinationProxy, String> addressColumn;
    @FXML
    TableColumn<StatementDestinationProxy, BrokerCodeProxy> outputFormatColumn;

    /**
     * Root node built from FXML; asNode returns it and showMeAndUpdate adds it to the caller's
     * parent.
     */
    private final Parent selfView;

    public UserDestinationView() {
        // Every line below uses the @FXML fields, so it relies on this call having built the UI
        // and filled them in.
        selfView = FXBinder.createAndBindUi(this);

        userDestinationTable.setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());

        // Each value factory returns the proxy's own property rather than a copy of its value, so
        // a change made on the proxy shows in its cell without reloading the table.
        commDescriptionColumn.setCellValueFactory(new ObservableValueFactory<StatementDestinationProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(StatementDestinationProxy value) {
                return value.commDescriptionProperty();
            }
        });

        addressColumn.setCellValueFactory(new ObservableValueFactory<StatementDestinationProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(StatementDestinationProxy value) {
                return value.addressProperty();
            }
        });

        outputFormatColumn.setCellValueFactory(new ObservableValueFactory<StatementDestinationProxy, BrokerCodeProxy>() {
            @Override
            protected ObservableValue<BrokerCodeProxy> getObservableValue(StatementDestinationProxy value) {
                return value.outputFormatProperty();
            }
        });

        // The checkbox column is bound to selectProperty, the same property that the listeners in
        // showMeAndUpdate and getDestinations read.
        selectCommColumn.setCellValueFactory(new ObservableValueFactory<StatementDestinationProxy, Boolean>() {
            @Override
            protected ObservableValue<Boolean> getObservableValue(StatementDestinationProxy value) {
                return value.selectProperty();
            }
        });

        // Each cell the column asks for gets its own new CheckBoxCellFactory instance.
        selectCommColumn.setCellFactory(new Callback<TableColumn<StatementDestinationProxy, Boolean>, TableCell<StatementDestinationProxy, Boolean>>() {
            @Override
            public TableCell<StatementDestinationProxy, Boolean> call(TableColumn<StatementDestinationProxy, Boolean> p) {
                return new CheckBoxCellFactory();
            }
        });

        // Cells can only edit when the table itself is editable; the output format column is also
        // made editable in setOutputFormats.
        userDestinationTable.setEditable(true);
    }

    public TableColumn<StatementDestinationProxy, BrokerCodeProxy> getOutputFormatColumn() {
        return outputFormatColumn;
    }

    /**
     * Until this is called, the output format column keeps its FXML cell factory and just shows
     * the value; afterwards each cell is a choice box whose items and labels come from the given
     * list via BrokerCodeStringConverter.
     */
    @Override
    public void setOutputFormats(List<BrokerCodeProxy> outputFormats) {
        outputFormatColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(new BrokerCodeStringConverter(), FXCollections.observableList(outputFormats)));
        outputFormatColumn.setEditable(true);
    }

    @Override
    public Parent asNode() {
        return selfView;
    }

    @Override
    public void showMeAndUpdate(final ObservableList<Node> parentNode, final List<StatementDestinationProxy> destinations, final ReprintButtonView reprintButtonView) {
        // Adds this view's root to the caller's node list, then replaces any earlier rows with the
        // given destinations.
        parentNode.add(selfView);
        userDestinationTable.getItems().setAll(destinations);
        for (final StatementDestinationProxy destination : destinations) {
            // Selecting a row always enables the button; deselecting one rescans the list. For
            // example, with rows A and B checked, unchecking A leaves the button enabled because B
            // is still checked, and then unchecking B disables it.
            destination.selectProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean selected) {
                    boolean enable = true;
                    if (!selected) {
                        enable = reprintSelected(destinations);
                    }
                    reprintButtonView.enableReprintButton(enable);
                }
            });
        }
    }

    /**
     * Returns true at the first checked destination and false when none is checked, including for
     * an empty list.
     */
    private boolean reprintSelected(List<StatementDestinationProxy> destinations) {
        for (StatementDestinationProxy destination : destinations) {
            if (destination.selectProperty().get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks this view as the USER kind of destination view.
     */
    @Override
    public StatementDestinationTypeProxy viewType() {
        return StatementDestinationTypeProxy.USER;
    }

    /**
     * Reads the table's current items, not the list passed to showMeAndUpdate, and returns a new
     * list of the checked rows in table order, or an empty list when none is checked.
     */
    @Override
    public List<StatementDestinationProxy> getDestinations() {
        List<StatementDestinationProxy> destinationList = new ArrayList<>();
        for (StatementDestinationProxy destination : userDestinationTable.getItems()) {
            if (destination.selectProperty().getValue()) {
                destinationList.add(destination);
            }
        }

        return destinationList;
    }
}
