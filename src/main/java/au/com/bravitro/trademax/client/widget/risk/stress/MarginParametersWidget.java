/*
 * Shows a scenario's margin parameters in a table of commodity code, PSR and VSR, with PSR and VSR
 * formatted as whole-number percentages, and offers new, edit, calculate and view actions.
 * Construction binds the FXML and the columns only. init must run before any toolbar action,
 * because it supplies the event bus, presenter factory and runner and sets which buttons the user
 * can press. setData then supplies the scenario that the table, the edit callbacks, the runner and
 * the posted event all share. New and edit open the margin parameters dialog, and its save
 * callback writes the result back into the table rows and the scenario.
 */
package au.com.bravitro.trademax.client.widget.risk.stress;

import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestMarginParametersBeanProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.risk.events.RiskStressTestSelectedEvent;

import com.google.common.eventbus.EventBus;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

public class MarginParametersWidget extends VBox {

    @FXML
    private ToolBar toolbar;
    @FXML
    private MyTableView<StressTestMarginParametersBeanProxy> parametersTable;
    @FXML
    private TableColumn<StressTestMarginParametersBeanProxy,String> commodityCodeColumn;
    @FXML
    private TableColumn<StressTestMarginParametersBeanProxy,BigDecimal> psrColumn;
    @FXML
    private TableColumn<StressTestMarginParametersBeanProxy,BigDecimal> vsrColumn;
    @FXML
    private Button calculateButton;
    @FXML
    private Button newButton;
    @FXML
    private Button editButton;

    /**
     * These three stay null until init is called, and stressTest until setData; the action
     * handlers use them directly.
     */
    private EventBus eventBus;
    private PresenterFactory presenterFactory;
    private StressTestRunner stressTestRunner;
    private StressTestBeanProxy stressTest;

    public MarginParametersWidget() {
        FXBinder.bindRootUi(this);

        parametersTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        initColumns();

        // Every selection change toggles a marker style class on the toolbar, which makes JavaFX
        // re-apply the toolbar's CSS.
        parametersTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<StressTestMarginParametersBeanProxy>() {
            @Override
            public void changed(ObservableValue<? extends StressTestMarginParametersBeanProxy> observableValue,
                                StressTestMarginParametersBeanProxy oldValue, StressTestMarginParametersBeanProxy newValue) {
                forceRepaint(toolbar);
            }
        });
    }

    public void init(EventBus eventBus, PresenterFactory presenterFactory, StressTestRunner stressTestRunner, boolean canEdit) {
        this.eventBus = eventBus;
        this.presenterFactory = presenterFactory;
        this.stressTestRunner = stressTestRunner;
        // Without edit rights, new, edit and calculate are all disabled. With edit rights, new and
        // calculate are enabled and edit follows the selection.
        newButton.setDisable(!canEdit);
        if (canEdit) {
            // Edit is enabled only while a row is selected.
            editButton.disableProperty().bind(Bindings.isNull(parametersTable.getSelectionModel().selectedItemProperty()));
        } else {
            editButton.setDisable(true);
        }
        calculateButton.setDisable(!canEdit);
    }

    public void setData(StressTestBeanProxy stressTest) {
        this.stressTest = stressTest;
        ListProperty<StressTestMarginParametersBeanProxy> marginParametersBeans = stressTest.marginParametersProperty();
        // Sorts the scenario's own list in place, so the scenario's order changes too; for
        // example, codes WTI, BRENT, GOLD become BRENT, GOLD, WTI by String.compareTo.
        Collections.sort(marginParametersBeans, new Comparator<StressTestMarginParametersBeanProxy>() {
            @Override
            public int compare(StressTestMarginParametersBeanProxy o1, StressTestMarginParametersBeanProxy o2) {
                return o1.commodityCodeProperty().getValue().compareTo(o2.commodityCodeProperty().getValue());
            }
        });
        // setAll copies the sorted entries into the table's list.
        parametersTable.getItems().setAll(marginParametersBeans);
    }

    private void initColumns() {
        commodityCodeColumn.setCellValueFactory(new ObservableValueFactory<StressTestMarginParametersBeanProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(StressTestMarginParametersBeanProxy value) {
                return value.commodityCodeProperty();
            }
        });
        psrColumn.setCellValueFactory(new ObservableValueFactory<StressTestMarginParametersBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressTestMarginParametersBeanProxy value) {
                return value.psrProperty();
            }
        });
        // Both rate columns use the same zero-decimal percentage format.
        psrColumn.setCellFactory(new BigDecimalCellFactory<StressTestMarginParametersBeanProxy>(Formats.PERCENTAGE_FORMAT_0DP));
        vsrColumn.setCellValueFactory(new ObservableValueFactory<StressTestMarginParametersBeanProxy, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(StressTestMarginParametersBeanProxy value) {
                return value.vsrProperty();
            }
        });
        vsrColumn.setCellFactory(new BigDecimalCellFactory<StressTestMarginParametersBeanProxy>(Formats.PERCENTAGE_FORMAT_0DP));
    }

    @FXML
    public void onNewParameters(ActionEvent actionEvent) {
        // A null item asks the dialog for new parameters rather than an edit.
        presenterFactory.getEditMarginParametersPresenter(null, new EditMarginParametersPresenter.MarginParametersUpdatedCallback() {
            @Override
            public void onSaved(StressTestMarginParametersBeanProxy savedMarginParameters) {
                // New rows are appended at the end, unsorted, to both the table and the scenario's
                // margin parameters.
                parametersTable.getItems().add(savedMarginParameters);
                // The same saved bean goes into both lists, so later edits to it show in the table
                // and in the scenario.
                stressTest.marginParametersProperty().add(savedMarginParameters);
            }
        }).start(this);
    }

    @FXML
    public void onEditParameters(ActionEvent actionEvent) {
        // Captured before the dialog opens, so the callback updates this row even if the selection
        // changes while the dialog is showing.
        final StressTestMarginParametersBeanProxy selectedItem = parametersTable.getSelectionModel().getSelectedItem();

        presenterFactory.getEditMarginParametersPresenter(selectedItem, new EditMarginParametersPresenter.MarginParametersUpdatedCallback() {
            @Override
            public void onSaved(StressTestMarginParametersBeanProxy savedMarginParameters) {
                // Only PSR and VSR are copied onto the existing bean; its commodity code and list
                // position stay the same. The cells redraw because the column value factories
                // return these same properties.
                selectedItem.psrProperty().setValue(savedMarginParameters.psrProperty().getValue());
                selectedItem.vsrProperty().setValue(savedMarginParameters.vsrProperty().getValue());
            }
        }).start(this);
    }

    @FXML
    public void runTest(ActionEvent actionEvent) {
        // Passes this widget as the node argument, together with the scenario set by setData.
        stressTestRunner.runStressTest(this, stressTest);
    }

    @FXML
    public void viewTestPicture(ActionEvent actionEvent) {
        eventBus.post(new RiskStressTestSelectedEvent(stressTest, false));
    }

    /**
     * Each call flips whether "force-repaint" is present: removed if present, added if absent, so
     * the style class list always changes.
     */
    private void forceRepaint(Node node) {
        if (node.getStyleClass().contains("force-repaint")) {
            node.getStyleClass().remove("force-repaint");
        } else {
            node.getStyleClass().add("force-repaint");
        }
    }
}
