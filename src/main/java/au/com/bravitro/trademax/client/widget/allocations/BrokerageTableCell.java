/*
 * Renders one allocation row's brokerage as a type combo box, a brokerage code combo box and a
 * numeric text field, and writes each edit straight back to the row's leg brokerage. The leg
 * brokerage is found by the cell's index in the table's items, so the listeners write nothing
 * while the cell has no table or no valid index. updateItemNotEmpty rebuilds the offered types,
 * then loads the type, code and value in that order, which lets the row's stored code and value
 * replace what the type listener sets. Every change reruns validate, which shows at most one
 * error, beside either the code box or the value field.
 */
package au.com.bravitro.trademax.client.widget.allocations;

import au.com.bravitro.trademax.client.domain.trading.OrderLegBrokerageBeanProxy;
import au.com.bravitro.trademax.client.domain.types.BrokerageType;
import au.com.bravitro.trademax.client.domain.types.BrokerageValueTypeProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Side;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import javax.annotation.Nonnull;

public class BrokerageTableCell extends AbstractTableCell<AllocationAndLegBrokerage, AllocationAndLegBrokerage> {
    private final ComboBox<BrokerageType> brokerageType;
    private final ComboBox<String> brokerageCode;
    private final TextField brokerageValue;
    private final HBox container;
    private final BrokerageScaleHelper brokerageScaleHelper;
    private final AdHocErrorVisualizer brokerageValueError;
    private final AdHocErrorVisualizer brokerageCodeError;

    /**
     * Starts true and is set from the row at the end of updateItemNotEmpty; it is half of the
     * condition that enables the code box.
     */
    private final BooleanProperty supportsScaleProperty = new SimpleBooleanProperty(true);

    /**
     * Maps each brokerage code to its display text for the current row's scale type; the code box
     * lists the keys and shows the values, and the map is replaced on every non-empty update.
     */
    private Map<String, String> brokerageCodeDescriptions;

    public BrokerageTableCell(final BrokerageScaleHelper brokerageScaleHelper) {
        this.brokerageScaleHelper = brokerageScaleHelper;

        brokerageType = new ComboBox<>(FXCollections.observableArrayList(BrokerageType.values()));
        brokerageType.setConverter(new EnumStringConverter<>());
        brokerageType.setPrefWidth(90);
        brokerageType.setMaxWidth(90);

        // Switching type rewrites the leg: SCALE clears the value type and the text and selects
        // the row's default code, while VALUE and PERCENTAGE clear the code and set the matching
        // value type. The listener reads brokerageCode and brokerageValue, which are assigned
        // further down; this works because the type is first set in updateItemNotEmpty, after
        // construction. A null type, as set while a row loads, writes nothing.
        brokerageType.valueProperty().addListener(new ChangeListener<BrokerageType>() {
            @Override
            public void changed(ObservableValue<? extends BrokerageType> observableValue, BrokerageType oldBrokerageType,
                               BrokerageType newBrokerageType) {
                OrderLegBrokerageBeanProxy legBrokerage = getLegBrokerage();

                if (legBrokerage != null && newBrokerageType != null) {
                    switch (newBrokerageType) {
                        case SCALE:
                            legBrokerage.brokerageValueTypeProperty().setValue(null);
                            brokerageValue.setText(null);
                            if (itemProperty().getValue() != null) {
                                brokerageCode.setValue(itemProperty().getValue().getDefaultBrokerageCode());
                            }
                            break;
                        case VALUE:
                            brokerageCode.setValue(null);
                            legBrokerage.brokerageValueTypeProperty().setValue(BrokerageValueTypeProxy.AMOUNT);
                            break;
                        case PERCENTAGE:
                            brokerageCode.setValue(null);
                            legBrokerage.brokerageValueTypeProperty().setValue(BrokerageValueTypeProxy.PERCENTAGE);
                            break;
                    }

                    validate(newBrokerageType, brokerageCode.getValue(), brokerageValue.getText());
                }
            }
        });

        brokerageCode = new ComboBox<>();
        // The code box is usable only while SCALE is chosen and the row supports scale; a row
        // loaded as SCALE because it already has a code, but without scale support, shows that
        // code disabled.
        brokerageCode.disableProperty()
                .bind(Bindings.notEqual(brokerageType.valueProperty(), BrokerageType.SCALE)
                        .or(supportsScaleProperty.not()));
        brokerageCode.setConverter(new ComboBoxStringConverter<String>() {
            @Override
            public String toString(String s) {
                return s != null ? brokerageCodeDescriptions.get(s) : "";
            }
        });
        brokerageCode.setPrefWidth(125);

        // Stores the code on the leg only when a leg is found, but validates either way.
        brokerageCode.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                OrderLegBrokerageBeanProxy legBrokerage = getLegBrokerage();

                if (legBrokerage != null) {
                    legBrokerage.brokerageCodeProperty().setValue(newValue);
                }

                validate(brokerageType.getValue(), newValue, brokerageValue.getText());
            }
        });

        brokerageValue = new TextField();
        // The value field is disabled exactly when SCALE is chosen.
        brokerageValue.disableProperty().bind(Bindings.equal(brokerageType.valueProperty(), BrokerageType.SCALE));
        brokerageValue.setPrefWidth(70);
        brokerageValue.setMaxWidth(70);

        // Validation here only shows errors: its result is not checked, and the text is converted
        // and stored on the leg whatever it holds.
        brokerageValue.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                OrderLegBrokerageBeanProxy legBrokerage = getLegBrokerage();

                if (legBrokerage != null) {
                    validate(brokerageType.getValue(), brokerageCode.getValue(), newValue);

                    legBrokerage.brokerageValueProperty().setValue(FormatHelper.toBigDecimal(newValue, false));
                }
            }
        });

        brokerageValueError = new AdHocErrorVisualizer(brokerageValue, brokerageValue.textProperty(), Side.TOP);
        brokerageCodeError = new AdHocErrorVisualizer(brokerageCode, brokerageCode.valueProperty(), Side.TOP);

        container = new HBox(5, brokerageType, brokerageCode, brokerageValue);
    }

    @Override
    protected void updateItemEmpty() {
        super.updateItemEmpty();

        supportsScaleProperty.unbind();
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull AllocationAndLegBrokerage allocationAndLegBrokerage) {
        supportsScaleProperty.unbind();

        setGraphic(container);

        // Setting the type to null passes through the listener's null guard, so the leg is not
        // rewritten; the setValue further down then fires a change even when the new row has the
        // same type as the old one.
        brokerageType.setValue(null);
        brokerageType.getItems().clear();

        // SCALE is offered when the row supports scale or already carries a code, VALUE is always
        // offered, and PERCENTAGE only when the row supports it.
        if (allocationAndLegBrokerage.supportsScale()
                || allocationAndLegBrokerage.brokerageCodeProperty().getValue()
                != null) {
            brokerageType.getItems().add(BrokerageType.SCALE);
        }

        brokerageType.getItems().add(BrokerageType.VALUE);

        if (allocationAndLegBrokerage.supportsPercentage()) {
            brokerageType.getItems().add(BrokerageType.PERCENTAGE);
        }

        // An existing code wins; with no value the row defaults to SCALE where supported;
        // otherwise the value type decides, and any value type other than AMOUNT, null included,
        // maps to PERCENTAGE. For example, no code, value 12.5 and value type PERCENTAGE gives
        // PERCENTAGE.
        BrokerageType type;

        if (allocationAndLegBrokerage.brokerageCodeProperty().getValue() != null) {
            type = BrokerageType.SCALE;
        } else if (allocationAndLegBrokerage.brokerageValueProperty().getValue() == null) {
            type = allocationAndLegBrokerage.supportsScale()
                    ? BrokerageType.SCALE
                    : BrokerageType.VALUE;
        } else {
            type = allocationAndLegBrokerage.brokerageValueTypeProperty()
                    .getValue() == BrokerageValueTypeProxy.AMOUNT
                    ? BrokerageType.VALUE
                    : BrokerageType.PERCENTAGE;
        }

        brokerageType.setValue(type);

        // Loaded before the code box items are set, because the converter reads this map to show
        // each code.
        brokerageCodeDescriptions =
                brokerageScaleHelper.getDescriptionForBrokerageCode(
                        allocationAndLegBrokerage.getScaleType());

        brokerageCode.getItems().setAll(brokerageCodeDescriptions.keySet());
        // Applied after the type so the row's own code replaces the default chosen by the SCALE
        // branch; a null code clears that default again.
        brokerageCode.setValue(allocationAndLegBrokerage.brokerageCodeProperty()
                .getValue());

        // Drops errors left by the previous row or raised by the listeners while the type and code
        // were loaded.
        brokerageCodeError.clear();
        brokerageValueError.clear();

        // toPlainString avoids exponent notation, so a stored 1E+2 shows as 100 and parses back to
        // the same number.
        if (allocationAndLegBrokerage.brokerageValueProperty().getValue() != null) {
            brokerageValue
                    .setText(allocationAndLegBrokerage.brokerageValueProperty()
                            .getValue()
                            .toPlainString());
        } else {
            brokerageValue.setText("");
        }

        // Set last, so the code box's enabled state switches to this row's scale support only
        // after its values are in place.
        supportsScaleProperty.setValue(allocationAndLegBrokerage.supportsScale());
    }

    /**
     * Left empty so the cell never enters the table's edit state; the embedded controls take edits
     * directly.
     */
    @Override
    public void startEdit() {

    }

    /**
     * Reads the row through the table's items at this cell's index instead of the cell's item,
     * returning null when the cell has no table or the index is out of range, such as -1 for an
     * unused cell.
     */
    private OrderLegBrokerageBeanProxy getLegBrokerage() {
        int index = getIndex();
        TableView<AllocationAndLegBrokerage> table = getTableView();

        if (table == null) {
            return null;
        }

        List<AllocationAndLegBrokerage> lines = table.getItems();

        if (lines != null
                && index
                >= 0
                && index
                < lines.size()) {
            return lines.get(index)
                    .getLegBrokerage();
        } else {
            return null;
        }
    }

    /**
     * Both errors are cleared first, so at most one message shows. SCALE needs only a code; the
     * other types need text that parses as a non-negative BigDecimal, and a percentage must be
     * under 100. For example, PERCENTAGE with 99.5 passes, 100 or 1e2 fails, and abc falls into
     * the catch with the numeric message.
     */
    private boolean validate(BrokerageType type, String brokerageCode, String brokerageVal) {
        brokerageValueError.clear();
        brokerageCodeError.clear();

        if (type == BrokerageType.SCALE) {
            if (brokerageCode == null) {
                brokerageCodeError.showError("Please select a brokerage schedule");
                return false;
            } else {
                return true;
            }
        }

        if (brokerageVal == null || brokerageVal.length() == 0) {
            brokerageValueError.showError("Please enter a numeric value");
            return false;
        }

        try {
            BigDecimal bd = new BigDecimal(brokerageVal);

            if (bd.signum() < 0) {
                brokerageValueError.showError("Please enter a not negative number");
                return false;
            } else if (type == BrokerageType.PERCENTAGE
                    && bd.compareTo(BigDecimal.valueOf(100)) >= 0) {
                brokerageValueError.showError("Percentage must be less than 100");
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            brokerageValueError.showError("Please enter a numeric value");
            return false;
        }
    }
}
