/*
 * Lists the client's statement destinations in an editable table, where the user ticks the ones to
 * use and picks an output format for each row. As a DestinationView, showMeAndUpdate attaches the
 * view and loads the rows. setOutputFormats installs the format choice cells, and getDestinations
 * reads back the ticked rows. Each tick change turns the reprint button on when at least one
 * destination is ticked and off when none is. Format choices reach each proxy through a two-way
 * binding between a cell's ChoiceBox and the row's outputFormatProperty, and also through the
 * column's edit-commit handler.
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

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class ClientDestinationView extends AbstractFXView<CnotesReprintPresenter> implements IsNode, DestinationView {

    @FXML
    TableView<StatementDestinationProxy> clientDestinationTable;

    @FXML
    TableColumn<StatementDestinationProxy, Boolean> selectCommColumn;

    @FXML
    TableColumn<StatementDestinationProxy, String> commTypeColumn;

    @FXML
    TableColumn<StatementDestinationProxy, String> commDescriptionColumn;

    @FXML
    TableColumn<StatementDestinationProxy, String> deliveryTypeColumn;

    @FXML
    TableColumn<StatementDestinationProxy, String> destinationIdColumn;

    @FXML
    TableColumn<StatementDestinationProxy, BrokerCodeProxy> outputFormatColumn;

    /**
     * Root node from the FXML load. The same instance is returned by asNode and added to the
     * parent list by showMeAndUpdate.
     */
    private final Parent selfView;

    public ClientDestinationView() {
        selfView = FXBinder.createAndBindUi(this);
        clientDestinationTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        // Editing is switched on for the whole table. JavaFX cells can enter edit mode only when
        // their table allows editing, so without this no edit commit could reach the output format
        // column.
        clientDestinationTable.setEditable(true);

        commDescriptionColumn.setCellValueFactory(new ObservableValueFactory<StatementDestinationProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(StatementDestinationProxy value) {
                return value.commDescriptionProperty();
            }
        });

        // The comm type column shows destDescription, while the comm description column above
        // shows commDescription.
        commTypeColumn.setCellValueFactory(new ObservableValueFactory<StatementDestinationProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(StatementDestinationProxy value) {
                return value.destDescriptionProperty();
            }
        });

        deliveryTypeColumn.setCellValueFactory(new ObservableValueFactory<StatementDestinationProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(StatementDestinationProxy value) {
                return value.deliveryTypeProperty();
            }
        });

        destinationIdColumn.setCellValueFactory(new ObservableValueFactory<StatementDestinationProxy, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(StatementDestinationProxy value) {
                return value.addressProperty();
            }
        });

        // Returns the row's output format property itself. OutputFormatTableCell casts this value
        // to ObjectProperty and binds its ChoiceBox to it.
        outputFormatColumn.setCellValueFactory(new ObservableValueFactory<StatementDestinationProxy, BrokerCodeProxy>() {

            @Override
            protected ObservableValue<BrokerCodeProxy> getObservableValue(StatementDestinationProxy value) {
                return value.outputFormatProperty();
            }
        });


        selectCommColumn.setCellValueFactory(new ObservableValueFactory<StatementDestinationProxy, Boolean>() {
            @Override
            protected ObservableValue<Boolean> getObservableValue(StatementDestinationProxy value) {
                return value.selectProperty();
            }
        });

        // The callback creates a new CheckBoxCellFactory object for every cell and uses it
        // directly as the TableCell.
        selectCommColumn.setCellFactory(new Callback<TableColumn<StatementDestinationProxy, Boolean>, TableCell<StatementDestinationProxy, Boolean>>() {
                @Override
                public TableCell<StatementDestinationProxy, Boolean> call(TableColumn<StatementDestinationProxy, Boolean> p) {
                    return new CheckBoxCellFactory();
                }
            });
    }

    public TableColumn<StatementDestinationProxy, BrokerCodeProxy> getOutputFormatColumn() {
        return outputFormatColumn;
    }

    public TableColumn<StatementDestinationProxy, String> getCommTypeColumn() {
        return commTypeColumn;
    }

    /**
     * Replaces the column's cell factory, so each output-format cell built from now on offers the
     * given formats behind a leading blank entry. The commit handler writes the chosen value into
     * the proxy of the edited row.
     */
    @Override
    public void setOutputFormats(final List<BrokerCodeProxy> outputFormats) {
        outputFormatColumn.setCellFactory(
            new Callback<TableColumn<StatementDestinationProxy, BrokerCodeProxy>, TableCell<StatementDestinationProxy, BrokerCodeProxy>>() {
                @Override
                public TableCell<StatementDestinationProxy, BrokerCodeProxy> call(TableColumn<StatementDestinationProxy, BrokerCodeProxy> column) {
                    return new OutputFormatTableCell(outputFormats);
                }
            });

        outputFormatColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<StatementDestinationProxy, BrokerCodeProxy>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<StatementDestinationProxy, BrokerCodeProxy> event) {
                // The row index from the table position is used as an index into the table's
                // current item list.
                int row = event.getTablePosition().getRow();
                StatementDestinationProxy destination = event.getTableView().getItems().get(row);
                destination.outputFormatProperty().setValue(event.getNewValue());
            }
        });
    }

    @Override
    public Parent asNode() {
        return selfView;
    }

    @Override
    public StatementDestinationTypeProxy viewType() {
        return StatementDestinationTypeProxy.CLIENT;
    }

    /**
     * Adds the root to the given parent list, attaches a tick listener to each destination, then
     * loads the rows. Ticking a box enables the button at once. Unticking one enables it only if
     * reprintSelected finds another ticked row. Example: with rows A and B both ticked, unticking
     * A keeps the button on because B is still ticked, and then unticking B turns it off.
     */
    @Override
    public void showMeAndUpdate(ObservableList<Node> parentNode, final List<StatementDestinationProxy> destinations, final ReprintButtonView reprintButtonView) {
        parentNode.add(selfView);

        for (StatementDestinationProxy destination : destinations) {
            destination.selectProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean selected) {
                    boolean enable = selected;
                    if (!enable) {
                        enable = reprintSelected(destinations);
                    }
                    reprintButtonView.enableReprintButton(enable);
                }
            });
        }
        
        clientDestinationTable.getItems().setAll(destinations);
    }

    /**
     * Scans in list order and stops at the first ticked destination; an empty list gives false.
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
     * Reads from the table's items, not from the list passed to showMeAndUpdate, and keeps their
     * order. Returns an empty list when nothing is ticked.
     */
    @Override
    public List<StatementDestinationProxy> getDestinations() {
        List<StatementDestinationProxy> destinationList = new ArrayList<>();
        for (StatementDestinationProxy destination : clientDestinationTable.getItems()) {
            if (destination.selectProperty().getValue()) {
                destinationList.add(destination);
            }
        }
        return destinationList;
    }

    /**
     * Always shows a ChoiceBox rather than switching into an edit mode. The box is two-way bound
     * to the row's output format property, so a choice updates the proxy directly and a change
     * made to the proxy shows up in the box.
     */
    static class OutputFormatTableCell extends TableCell<StatementDestinationProxy, BrokerCodeProxy> {

        private final ChoiceBox<BrokerCodeProxy> choiceBox;
        private ObjectProperty<BrokerCodeProxy> binding;

        private OutputFormatTableCell(final List<BrokerCodeProxy> outputFormatTypes) {
            // Works on a copy, so the caller's list is not changed. The null at index 0 lets the
            // user choose no format, and the converter shows it as an empty string.
            List<BrokerCodeProxy> types = new ArrayList<>(outputFormatTypes);
            types.add(0, null);

            choiceBox = new ChoiceBox<>(FXCollections.observableList(types));
            choiceBox.setConverter(new BrokerCodeStringConverter() {
                @Override
                public String toString(BrokerCodeProxy brokerCode) {
                    if (brokerCode == null) {
                        return "";
                    }
                    return super.toString(brokerCode);
                }
            });
            setGraphic(choiceBox);
        }

        @Override
        protected void updateItem(BrokerCodeProxy item, boolean empty) {
            super.updateItem(item, empty);
            // Emptiness comes from the row, not from the item, because a real row can hold a null
            // format and must still show the choice box.
            final boolean rowIsEmpty = getTableRow().isEmpty();
            if (rowIsEmpty) {
                removeBinding();
                setGraphic(null);
            } else {
                // Looks up the property for this cell's current row index. The cast requires the
                // column's value factory to return an ObjectProperty, which outputFormatColumn's
                // factory does.
                final ObservableValue<BrokerCodeProxy> observableValue = getTableColumn().getCellObservableValue(getIndex());
                final ObjectProperty<BrokerCodeProxy> objectProperty = (ObjectProperty<BrokerCodeProxy>) observableValue;
                // was property changed?
                if (objectProperty != binding) {
                    // Cells are reused across rows, so the old binding is dropped before binding
                    // to the new row's property. Otherwise one box would drive two proxies.
                    removeBinding();
                    if (objectProperty != null) {
                        binding = objectProperty;
                        choiceBox.valueProperty().bindBidirectional(binding);
                    }
                }
                setGraphic(choiceBox);
            }
        }

        /**
         * Does nothing when no binding is held. Clearing the field makes the next updateItem bind
         * afresh.
         */
        private void removeBinding() {
            if (binding != null) {
                choiceBox.valueProperty().unbindBidirectional(binding);
                binding = null;
            }
        }
    }
}
