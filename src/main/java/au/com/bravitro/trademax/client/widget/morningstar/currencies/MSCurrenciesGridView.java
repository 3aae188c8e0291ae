/*
 * Shows a matrix of mid rates between currencies: each subscribed currency pair is collected, and
 * the grid is rebuilt once every ordered pair of distinct codes seen so far has arrived. Visible
 * codes form the header row and header column, in list order. Each data cell's text and colour
 * stay bound to the pair's live mid price and net change. A checkable menu behind the top-left
 * button adds or removes codes from the visible list and re-renders. Clicking a data cell finds
 * the pair from its header labels and posts an instrument-selected event on the event bus.
 */
package au.com.bravitro.trademax.client.widget.morningstar.currencies;

import au.com.bravitro.trademax.client.desktop.ComponentIcons;
import au.com.bravitro.trademax.client.events.MSInstrumentSelectedEvent;
import au.com.bravitro.trademax.client.jfx.property.LiteObjectProperty;
import au.com.bravitro.trademax.client.marketdata.data.MSCurrencyPair;
import au.com.bravitro.trademax.client.marketdata.data.MSInstrument;

import com.google.common.eventbus.EventBus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBuilder;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;
import javafx.util.StringConverter;

public class MSCurrenciesGridView {


    /**
     * Every pair received since the last clear(), in arrival order; getCurrencyPair searches it
     * linearly.
     */
    private final List<MSCurrencyPair> currencyPairs = new ArrayList<>();

    /**
     * Order of this list sets the row and column order. It is changed in place by the menu items,
     * so it must be mutable, and it must be set before the first addCurrencyPair because the menu
     * item code reads it.
     */
    private List<String> visibleCurrencyCodes;

    /**
     * Distinct left-hand codes seen so far. It is not emptied by clear(), so it drives both the
     * completeness count and the one-menu-item-per-code rule across re-subscriptions.
     */
    private final List<String> currencyCodes = new ArrayList<>();

    private final GridPane gridPane = new GridPane();

    private final EventBus eventBus;

    private final MSCurrenciesWidget widget;

    private Button settingsButton;

    private ContextMenu currencySelectionMenu;

    /**
     * Menu items keyed by currency code, one per distinct code added.
     */
    private final Map<String, CheckMenuItem> currencySelectionMenuItems = new HashMap<String, CheckMenuItem>();

    public MSCurrenciesGridView(MSCurrenciesWidget widget, EventBus eventBus) {
        this.widget = widget;
        this.eventBus = eventBus;

        generateSettingsComponents();
    }

    public void addCurrencyPair(MSCurrencyPair currencyPair) {
        currencyPairs.add(currencyPair);
        String currencyCode = currencyPair.leftProperty().getValue();
        if (!currencyCodes.contains(currencyCode)) {
            currencyCodes.add(currencyCode);
            addCurrencyMenuItem(currencyCode);
        }

        // Render once every ordered pair of distinct currencies has arrived
        if (currencyPairs.size() == Math.pow(currencyCodes.size(), 2) - currencyCodes.size()) {
            // With 3 codes the grid waits for 3*3-3 = 6 pairs. A seventh pair with no new code
            // makes the sizes 7 and 6, so it does not trigger another render.
            render();
        }
    }

    public void setVisibleCurrencyCodes(List<String> visibleCurrencyCodes) {
        this.visibleCurrencyCodes = visibleCurrencyCodes;
    }

    public List<String> getVisibleCurrencyCodes() {
        return visibleCurrencyCodes;
    }

    /**
     * The item starts checked if the code is already visible. Checking appends the code to the end
     * of the visible list, so it shows as the last row and column. Unchecking removes it. Either
     * change re-renders the whole grid.
     */
    private void addCurrencyMenuItem(final String currencyCode) {
        CheckMenuItem item = new CheckMenuItem(currencyCode);
        item.setSelected(visibleCurrencyCodes.contains(currencyCode));
        item.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                if (oldValue != newValue) {
                    if (newValue) {
                        visibleCurrencyCodes.add(currencyCode);
                    } else {
                        visibleCurrencyCodes.remove(currencyCode);
                    }
                    render();
                }
            }
        });
        currencySelectionMenu.getItems().add(item);
        currencySelectionMenuItems.put(currencyCode, item);
    }

    public Node getNode() {
        return gridPane;
    }

    /**
     * Clears the grid and rebuilds it from scratch, so new text and fill bindings are made on
     * every call. Row and column 0 hold headers, so each code sits at its list index plus 1. For
     * example, with [AUD, USD], AUD heads column 1 and row 1, and the AUD/USD cell is at column 2,
     * row 1.
     */
    private void render() {
        gridPane.getChildren().clear();

        setGridPaneLayout();

        gridPane.add(createTopLeftHeaderCell(settingsButton), 0, 0);

        for (String leftCurrencyCode : visibleCurrencyCodes) {
            gridPane.add(createTopHeaderCell(createLabel(leftCurrencyCode)), visibleCurrencyCodes.indexOf(leftCurrencyCode) + 1, 0);
            gridPane.add(createLeftHeaderCell(createLabel(leftCurrencyCode)), 0, visibleCurrencyCodes.indexOf(leftCurrencyCode) + 1);

            for (String rightCurrencyCode : visibleCurrencyCodes) {
                MSCurrencyPair currencyPair = getCurrencyPair(leftCurrencyCode, rightCurrencyCode);

                Label label = createLabel("");

                // Without a matching pair, such as on the diagonal, the cell keeps an empty label.
                // It is still clickable, but onCellSelected finds nothing to post.
                if (currencyPair != null) {
                    label.textProperty().bind(toStringObjectProperty(currencyPair.midProperty()));
                    label.textFillProperty().bind(toTextFillProperty(currencyPair.netChangeProperty()));
                }

                gridPane.add(createCurrencyPairCell(label), visibleCurrencyCodes.indexOf(rightCurrencyCode) + 1,  visibleCurrencyCodes.indexOf(leftCurrencyCode) + 1);

            }
        }
    }

    private StackPane createLeftHeaderCell(Node child) {
        StackPane cell = createCellBase(child);
        cell.getStyleClass().add("ms-currency-grid-header-cell-left");
        StackPane.setAlignment(cell, Pos.CENTER);
        return cell;
    }

    private StackPane createTopHeaderCell(Node child) {
        StackPane cell = createCellBase(child);
        cell.getStyleClass().add("ms-currency-grid-header-cell-top");
        StackPane.setAlignment(cell, Pos.CENTER);
        return cell;
    }

    private StackPane createTopLeftHeaderCell(Node child) {
        StackPane cell = createCellBase(child);
        cell.getStyleClass().add("ms-currency-grid-header-cell-top-left");
        return cell;
    }

    /**
     * Only data cells get the click handler; header cells do not react to clicks.
     */
    private StackPane createCurrencyPairCell(Node child) {
        StackPane cell = createCellBase(child);
        cell.getStyleClass().add("ms-currency-grid-cell");
        StackPane.setAlignment(cell, Pos.CENTER_RIGHT);
        attachCellEvents(cell);
        return cell;
    }

    private StackPane createCellBase(Node child) {
        StackPane cell = new StackPane();
        cell.setPadding(new Insets(3, 3, 3, 3));
        cell.getChildren().add(child);
        GridPane.setHalignment(cell, HPos.RIGHT);
        GridPane.setHalignment(child, HPos.RIGHT);
        return cell;
    }

    private Label createLabel(String labelText) {
        Label label = new Label(labelText);
        label.getStyleClass().add("ms-currency-grid-cell-text");
        return label;
    }

    /**
     * Text is the value rounded to 4 places with half-even rounding: 0.12345 becomes "0.1234" and
     * 0.12355 becomes "0.1236". The label binds one way to this property, so fromString is only
     * reached if this string property itself is set.
     */
    private StringProperty toStringObjectProperty(ObjectProperty<BigDecimal> property) {
        StringProperty stringProperty = new SimpleStringProperty();
        Bindings.bindBidirectional(stringProperty, property, new StringConverter<BigDecimal>() {
            @Override
            public String toString(BigDecimal t) {
                return t.setScale(4, RoundingMode.HALF_EVEN).toString();
            }

            @Override
            public BigDecimal fromString(String s) {
                return new BigDecimal(s);
            }
        });
        return stringProperty;
    }

    /**
     * The colour is computed once now and again on every change of the net change value. Because
     * getTextColour calls signum, the value must be non-null each time.
     */
    private ObjectProperty<Paint> toTextFillProperty(final ObservableObjectValue<BigDecimal> property) {

        final ObjectProperty<Paint> paintObjectProperty = new LiteObjectProperty<>();
        paintObjectProperty.setValue(getTextColour(property.getValue()));

        property.addListener(new ChangeListener<BigDecimal>() {
            @Override
            public void changed(ObservableValue<? extends BigDecimal> observableValue, BigDecimal bigDecimal, BigDecimal bigDecimal2) {
                paintObjectProperty.setValue(getTextColour(bigDecimal2));
            }
        });

        return paintObjectProperty;
    }

    /**
     * Green for a positive net change, red for a negative one, blue for exactly zero.
     */
    private Paint getTextColour(BigDecimal value) {
        Paint paint;

        if (value.signum() > 0) {
            paint = Paint.valueOf("#008000");
        } else if (value.signum() < 0) {
            paint = Paint.valueOf("#ff0000");
        } else {
            paint = Paint.valueOf("#0000ff");
        }

        return paint;
    }

    /**
     * Adds one column and one row constraint per visible code, plus one for the headers. All of
     * them grow, so the cells share the available space evenly.
     */
    private void setGridPaneLayout() {
        gridPane.getColumnConstraints().clear();
        gridPane.getRowConstraints().clear();
        for (int i = 0; i < visibleCurrencyCodes.size() + 1; i++) {
            gridPane.getColumnConstraints().add(createColumnConstraints());
            gridPane.getRowConstraints().add(createRowConstraints());
        }
    }

    private ColumnConstraints createColumnConstraints() {
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.ALWAYS);
        return columnConstraints;
    }

    private RowConstraints createRowConstraints() {
        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setVgrow(Priority.ALWAYS);
        return rowConstraints;
    }

    /**
     * Returns the first pair whose left and right codes both match, or null if none does.
     */
    private MSCurrencyPair getCurrencyPair(String leftCurrencyCode, String rightCurrencyCode) {
        for (MSCurrencyPair currencyPair : currencyPairs) {
            if (Objects.equals(currencyPair.leftProperty().getValue(), leftCurrencyCode) &&
                    Objects.equals(currencyPair.rightProperty().getValue(), rightCurrencyCode)) {
                return currencyPair;
            }
        }

        return null;
    }

    private void attachCellEvents(final Node node) {
        node.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                onCellSelected(node);
            }
        });
    }

    /**
     * The codes are read back from the header label text, so the headers must show exactly the
     * pair's codes. The instrument name joins them, for example "AUD" and "USD" give "AUDUSD". It
     * shares the pair's live mid, net change and percentage change properties, plus two new empty
     * BigDecimal properties.
     */
    private void onCellSelected(Node node) {
        String leftCurrencyCode = getLeftHeaderForNode(node);
        String rightCurrencyCode = getTopHeaderForNode(node);

        MSCurrencyPair currencyPair = getCurrencyPair(leftCurrencyCode, rightCurrencyCode);
        if (currencyPair != null) {
            SimpleStringProperty nameProperty = new SimpleStringProperty();
            nameProperty.setValue(new StringBuilder(String.valueOf(currencyPair.leftProperty().getValue())).append(currencyPair.rightProperty().getValue()).toString());
            MSInstrument msInstrument = new MSInstrument(currencyPair.getInstrumentId(), nameProperty,
                    currencyPair.midProperty(), currencyPair.netChangeProperty(), currencyPair.percentageChangeProperty(),
                    new SimpleObjectProperty<BigDecimal>(), new SimpleObjectProperty<BigDecimal>());
            // The event carries the owning widget's window along with the built instrument.
            eventBus.post(new MSInstrumentSelectedEvent(widget.getWindow(), msInstrument));
        }
    }

    /**
     * Looks for the child at column 0 in the clicked node's row and returns its label text. The
     * top-left cell holds the settings button rather than a Label, so it never matches. Returns
     * null if no label is found.
     */
    private String getLeftHeaderForNode(Node sourceNode) {
        int columnIndex = 0;
        int rowIndex = GridPane.getRowIndex(sourceNode);

        for (Node node : gridPane.getChildren()) {
            if (columnIndex == GridPane.getColumnIndex(node) && rowIndex == GridPane.getRowIndex(node)) {

                if (node instanceof StackPane) {
                    Node label = ((StackPane) node).getChildren().get(0);
                    if (label instanceof Label) {
                        return ((Label) label).getText();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same scan as getLeftHeaderForNode, but for row 0 in the clicked node's column.
     */
    private String getTopHeaderForNode(Node sourceNode) {
        int columnIndex = GridPane.getColumnIndex(sourceNode);
        int rowIndex = 0;

        for (Node node : gridPane.getChildren()) {
            if (columnIndex == GridPane.getColumnIndex(node) && rowIndex == GridPane.getRowIndex(node)) {

                if (node instanceof StackPane) {
                    Node label = ((StackPane) node).getChildren().get(0);
                    if (label instanceof Label) {
                        return ((Label) label).getText();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Runs in the constructor so that the menu exists before addCurrencyMenuItem adds items to it.
     */
    private void generateSettingsComponents() {
        currencySelectionMenu = new ContextMenu();

        settingsButton = ButtonBuilder.create()
                .focusTraversable(false)
                .styleClass("windowButton")
                .graphic(ComponentIcons.makePlusIcon()).build();

        settingsButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                if (currencySelectionMenu != null) {
                    currencySelectionMenu.show(settingsButton, Side.BOTTOM, 0, 0);
                }
            }
        });

        // Also attaching the menu as the button's context menu lets a right-click open it as well
        // as a normal press.
        settingsButton.setContextMenu(currencySelectionMenu);
    }

    /**
     * Empties the grid and the received pairs, but keeps the known codes and their menu items. As
     * a result, pairs arriving after a re-subscribe create no duplicate menu items, and rendering
     * waits for the full set again.
     */
    public void clear() {
        gridPane.getChildren().clear();
        gridPane.getColumnConstraints().clear();
        gridPane.getRowConstraints().clear();
        currencyPairs.clear();
    }
}
