/*
 * A JavaFX panel that lists stress tests of one type, shows the conditions of the selected test,
 * and lets the user create, edit, delete, run and reschedule tests. The constructor binds the FXML
 * layout, init wires the collaborators and listeners and must run before any other call, and
 * destroy removes the event bus registration. Each table row wraps a proxy together with the
 * shared status map. Saved edits, frequency changes and finished runs replace the whole row with a
 * new one rather than changing it. A binding driven by the selection rebuilds the context menu,
 * while a selection listener enables the toolbar buttons.
 */
package au.com.bravitro.trademax.client.widget.risk.stress;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.risk.StressConditionLevel;
import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestConditionBeanProxy;
import au.com.bravitro.trademax.client.domain.risk.StressTestFrequencyType;
import au.com.bravitro.trademax.client.domain.risk.StressTestType;
import au.com.bravitro.trademax.client.marketdata.data.RiskStressTestStatusMap;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetProgress;
import au.com.bravitro.trademax.client.widget.risk.events.RiskRunFilteredWorstCaseScenarioEvent;
import au.com.bravitro.trademax.client.widget.risk.events.RiskStressTestFinishedEvent;
import au.com.bravitro.trademax.client.widget.risk.events.RiskStressTestPictureClearedEvent;
import au.com.bravitro.trademax.client.widget.risk.events.RiskStressTestSelectedEvent;
import au.com.bravitro.trademax.client.widget.risk.shared.StressConditionsTable;
import au.com.bravitro.trademax.client.widget.risk.shared.StressTestTableRow;
import au.com.bravitro.trademax.client.widget.risk.shared.StressTestsTable;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuBuilder;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import javax.annotation.Nullable;

import org.apache.shiro.SecurityUtils;

public class StressTestListWidget extends VBox {

    @FXML private ToolBar toolBar;

    @FXML private Button calculateButton;

    @FXML private Button editButton;

    @FXML private Button newButton;

    @FXML private Button deleteButton;

    @FXML private StressTestsTable stressTestsTable;

    @FXML private StressConditionsTable stressTestConditionsTable;

    private EventBus eventBus;

    private Provider<RiskContext> riskContextProvider;

    private WidgetProgress widgetProgress;

    private MessageBox messageBox;

    /**
     * Chooses the tests this panel handles: it picks the editor and the STEL sort order, and USER
     * turns off frequency editing.
     */
    private StressTestType stressTestType;

    private StressTestRunner stressTestRunner;

    /**
     * Shared with every row built here; it stays null until setStressTestStatusMap is called, so
     * it should be set before setData.
     */
    private RiskStressTestStatusMap stressTestStatusMap;

    /**
     * Read only by the context menu; init forces it to false for USER tests whatever the caller
     * passes.
     */
    private boolean canUpdateFrequency;

    private boolean canEdit;

    private PresenterFactory presenterFactory;

    /**
     * Recomputes the table's context menu each time the selected rows change, because
     * bind(selection) invalidates the value on every list change.
     */
    private class StressTestContextMenuBinding extends ObjectBinding<ContextMenu> {

        private final ObservableList<StressTestTableRow> selection;

        public StressTestContextMenuBinding(ObservableList<StressTestTableRow> selection) {
            this.selection = selection;
            bind(selection);
        }

        @Override
        public void dispose() {
            unbind(selection);
        }

        @Override
        protected ContextMenu computeValue() {
            // Returning null leaves the table with no context menu, so right-clicking with nothing
            // selected shows nothing.
            if (selection == null || selection.size() == 0) {
                return null;
            }
            ContextMenu contextMenu = new ContextMenu();
            List<MenuItem> menuItems = new ArrayList<>();
            // With exactly one row, the menu offers that test's own actions; with several rows, it
            // offers a single action over all of them.
            if (selection.size() == 1) {
                final StressTestTableRow selectedItem = selection.get(0);
                final StressTestBeanProxy selectedStressTest = selectedItem.getProxy();
                // The picture items appear only when the test has a stored picture id; the boolean
                // in the event is false for the current picture and true for the overnight one.
                if (selectedStressTest.currentStressPictureIdProperty().getValue() != null) {
                    menuItems.add(
                        MenuItemBuilder.create().text("Show current picture").onAction(new EventHandler<ActionEvent>() {

                            @Override
                            public void handle(ActionEvent actionEvent) {
                                eventBus.post(new RiskStressTestSelectedEvent(selectedItem.getProxy(), false));
                            }
                        }).build());
                }
                if (selectedStressTest.overnightStressPictureIdProperty().getValue() != null) {
                    menuItems.add(MenuItemBuilder.create().text("Show overnight picture")
                        .onAction(new EventHandler<ActionEvent>() {

                            @Override
                            public void handle(ActionEvent actionEvent) {
                                eventBus.post(new RiskStressTestSelectedEvent(selectedItem.getProxy(), true));
                            }
                        }).build());
                }
                // The "None" choice passes a null frequency, which is how an unscheduled test is
                // represented here.
                if (canUpdateFrequency) {
                    MenuItem frequencyNoneMenuItem =
                        buildUpdateFrequencyMenuItem("None", null, selectedStressTest);
                    MenuItem frequencyDailyMenuItem =
                        buildUpdateFrequencyMenuItem("Daily", StressTestFrequencyType.DAILY,
                            selectedStressTest);
                    MenuItem frequencyHourlyMenuItem =
                        buildUpdateFrequencyMenuItem("Hourly", StressTestFrequencyType.HOURLY,
                            selectedStressTest);
                    menuItems.add(MenuBuilder.create()
                        .text("Frequency")
                        .items(
                            frequencyNoneMenuItem,
                            frequencyDailyMenuItem,
                            frequencyHourlyMenuItem)
                        .build());
                }
            }
            else {
                // The permission is checked each time the menu is rebuilt, so it follows the
                // current subject.
                if (SecurityUtils.getSubject().isPermitted(ClientPermission.RISK_RUN_FILTERED_WCS)) {
                    // The ids are taken when the menu is built, so the action uses the rows that
                    // were selected then, even if the selection changes before the click.
                    final List<Integer> stressTestIds = new ArrayList<>();
                    for (StressTestTableRow row : selection) {
                        stressTestIds.add(row.getProxy().idProperty().getValue());
                    }
                    menuItems.add(MenuItemBuilder.create()
                        .text("Worst Case Scenarios")
                        .onAction(new EventHandler<ActionEvent>() {

                            @Override
                            public void handle(ActionEvent actionEvent) {
                                eventBus.post(new RiskRunFilteredWorstCaseScenarioEvent(stressTestIds));
                            }
                        }).build());
                }
            }
            // A multi-row selection without the permission, or a single test with no pictures and
            // no frequency rights, yields no items, and null is returned rather than an empty
            // menu.
            if (menuItems.size() > 0) {
                contextMenu.getItems().setAll(menuItems);
                return contextMenu;
            }
            return null;
        }

        /**
         * The item for the test's current frequency is disabled. For example, a test with a null
         * frequency gets "None" greyed out and "Daily" and "Hourly" enabled.
         */
        private MenuItem buildUpdateFrequencyMenuItem(
            String text,
            final StressTestFrequencyType frequency,
            final StressTestBeanProxy selectedStressTest) {
            return
                MenuItemBuilder.create()
                    .text(text)
                    .onAction(new EventHandler<ActionEvent>() {

                        @Override
                        public void handle(ActionEvent actionEvent) {
                            updateStressTestFrequency(selectedStressTest, frequency);
                        }
                    })
                    .disable(selectedStressTest.frequencyProperty().getValue() == frequency)
                    .build();
        }

    }

    public StressTestListWidget() {
        // Edit, run and delete start disabled; the selection listener added in init enables them
        // once exactly one idle row is chosen.
        FXBinder.bindRootUi(this);
        calculateButton.setDisable(true);
        editButton.setDisable(true);
        deleteButton.setDisable(true);
    }

    /**
     * canEdit controls new, edit and delete, and canRun controls calculate; neither can be changed
     * after this call.
     */
    public void init(
        final EventBus eventBus,
        Provider<RiskContext> riskContextProvider,
        WidgetProgress widgetProgress,
        MessageBox messageBox,
        PresenterFactory presenterFactory,
        StressTestRunner stressTestRunner,
        StressTestType stressTestType,
        boolean canUpdateFrequency,
        final boolean canEdit,
        final boolean canRun) {
        this.eventBus = eventBus;
        this.riskContextProvider = riskContextProvider;
        this.widgetProgress = widgetProgress;
        this.messageBox = messageBox;
        this.presenterFactory = presenterFactory;
        this.stressTestType = stressTestType;
        this.stressTestRunner = stressTestRunner;
        // USER tests carry no schedule, so the column is dropped and frequency editing is forced
        // off whatever canUpdateFrequency says.
        if (stressTestType == StressTestType.USER) {
            stressTestsTable.removeFrequencyColumn();
            this.canUpdateFrequency = false;
        }
        else {
            this.canUpdateFrequency = canUpdateFrequency;
        }
        this.canEdit = canEdit;
        // Registration lets onStressTestFinishedEvent receive events posted on this bus; destroy
        // must undo it, or the bus keeps the widget alive.
        this.eventBus.register(this);
        newButton.setDisable(!canEdit);
        // Multiple selection exists only for the Worst Case Scenarios action; every other action
        // needs exactly one row.
        stressTestsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        stressTestsTable.getSelectionModel()
            .getSelectedItems()
            .addListener(new ListChangeListener<StressTestTableRow>() {

                @Override
                public void onChanged(Change<? extends StressTestTableRow> change) {
                    ObservableList<StressTestTableRow> selection = stressTestsTable.getSelectionModel().getSelectedItems();
                    if (selection.size() == 1) {
                        StressTestTableRow selectedRow = selection.get(0);
                        // isRunning is read only when the selection changes, so a row that starts
                        // or stops running keeps its button states until the selection changes
                        // again.
                        editButton.setDisable(!canEdit || selectedRow.isRunning());
                        calculateButton.setDisable(!canRun || selectedRow.isRunning());
                        deleteButton.setDisable(!canEdit || selectedRow.isRunning());
                        // The conditions table always mirrors the single selected test and is
                        // cleared for zero or several rows.
                        stressTestConditionsTable.getItems().setAll(selectedRow.getProxy().conditionsProperty());
                    }
                    else {
                        stressTestConditionsTable.getItems().clear();
                        editButton.setDisable(true);
                        deleteButton.setDisable(true);
                        calculateButton.setDisable(true);
                    }
                    forceRepaint(toolBar);
                }
            });
        stressTestsTable.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent mouseEvent) {
                // A double click opens the current picture, not the overnight one, of the row
                // under selection, and does nothing when nothing is selected.
                if (mouseEvent.getClickCount() == 2 && stressTestsTable.getSelectionModel()
                    .getSelectedItem() != null) {
                    eventBus.post(new RiskStressTestSelectedEvent(stressTestsTable.getSelectionModel()
                        .getSelectedItem()
                        .getProxy(), false));
                }
            }
        });
        // The binding is created here because it needs the selection model that the table
        // supplies.
        stressTestsTable.contextMenuProperty()
            .bind(new StressTestContextMenuBinding(stressTestsTable.getSelectionModel()
                .getSelectedItems()));
    }

    public void destroy() {
        eventBus.unregister(this);
    }

    // Toggles a style class so the node gets re-laid out and redrawn.
    private void forceRepaint(Node node) {
        if (node.getStyleClass().contains("force-repaint")) {
            node.getStyleClass().remove("force-repaint");
        }
        else {
            node.getStyleClass().add("force-repaint");
        }
    }

    /**
     * Only rows built after this call pick up the new map; existing rows keep the one they were
     * built with.
     */
    public void setStressTestStatusMap(RiskStressTestStatusMap stressTestStatusMap) {
        this.stressTestStatusMap = stressTestStatusMap;
    }

    public void setData(List<StressTestBeanProxy> stressTests) {
        // Only STEL tests are reordered, and the caller's list is sorted in place before the rows
        // are built.
        if (stressTestType == StressTestType.STEL) {
            Collections.sort(stressTests, new Comparator<StressTestBeanProxy>() {

                @Override
                public int compare(StressTestBeanProxy o1, StressTestBeanProxy o2) {
                    // Ranks are compared first and names break ties. For example, B with one
                    // MARKET condition, A with two conditions, D with one STOCK condition and C
                    // with none sort as B, A, D, C.
                    int c = Integer.compare(getOrder(o1), getOrder(o2));
                    if (c == 0) {
                        return o1.nameProperty().getValue().compareTo(o2.nameProperty().getValue());
                    }
                    return c;
                }

                // A single MARKET condition ranks 0, a single STOCK condition ranks 2, any other
                // non-empty set ranks 1, and no conditions ranks last; Integer.compare handles the
                // MAX_VALUE rank without overflow.
                private int getOrder(StressTestBeanProxy p) {
                    if (p.conditionsProperty().size() > 0) {
                        StressTestConditionBeanProxy firstCondition = p.conditionsProperty().get(0);
                        if (firstCondition.levelProperty().getValue() == StressConditionLevel.MARKET
                            && p.conditionsProperty().size() == 1) {
                            return 0;
                        }
                        if (firstCondition.levelProperty().getValue() == StressConditionLevel.STOCK
                            && p.conditionsProperty().size() == 1) {
                            return 2;
                        }
                        return 1;
                    }
                    return Integer.MAX_VALUE;
                }
            });
        }
        // Lists.transform returns a lazy view, and setAll reads it once, so each proxy gets a new
        // row at this point.
        stressTestsTable.getItems()
            .setAll(Lists.transform(stressTests, new Function<StressTestBeanProxy, StressTestTableRow>() {

                @Override
                @Nullable
                public StressTestTableRow apply(StressTestBeanProxy input) {
                    return new StressTestTableRow(stressTestStatusMap, input);
                }
            }));
        // Clearing the selection also runs the listener, which disables the buttons and empties
        // the conditions table.
        stressTestsTable.getSelectionModel().clearSelection();
    }

    public List<StressTestTableRow> getItems() {
        return stressTestsTable.getItems();
    }

    @FXML
    public void newTest(ActionEvent e) {
        // A null test asks the editor for a new one; the saved result is appended as a new row and
        // selected, so the listener refreshes the buttons and conditions.
        presenterFactory.getEditStressScenarioPresenter(stressTestType, null, new EditStressScenarioPresenter.StressTestSavedCallback() {

            @Override
            public void onStressTestSaved(StressTestBeanProxy updatedStressTest) {
                StressTestTableRow row = new StressTestTableRow(stressTestStatusMap, updatedStressTest);
                stressTestsTable.getItems().add(row);
                stressTestsTable.getSelectionModel().select(row);
            }
        }).start(this);
    }

    @FXML
    public void editTest(ActionEvent e) {
        // The button is enabled only with one row selected, so a row is expected here; it is kept
        // so the callback can find its position later.
        final StressTestTableRow selectedStressTest = stressTestsTable.getSelectionModel().getSelectedItem();
        presenterFactory.getEditStressScenarioPresenter(
            stressTestType,
            selectedStressTest.getProxy(),
            new EditStressScenarioPresenter.StressTestSavedCallback() {

                @Override
                public void onStressTestSaved(StressTestBeanProxy updatedStressTest) {
                    // The position is found by row identity when the save returns, so rows added
                    // or removed while the editor was open do not shift the target.
                    int index = stressTestsTable.getItems().indexOf(selectedStressTest);
                    StressTestTableRow row = new StressTestTableRow(stressTestStatusMap, updatedStressTest);
                    stressTestsTable.getItems().set(index, row);
                    stressTestsTable.getSelectionModel().select(row);
                    // A saved test with no last run has no result to show, so listeners are told
                    // to clear any picture for that id.
                    if (updatedStressTest.lastRunProperty().getValue() == null) {
                        eventBus.post(new RiskStressTestPictureClearedEvent(updatedStressTest.idProperty().getValue()));
                    }
                }
            }).start(this);
    }

    @FXML
    public void runTest(ActionEvent e) {
        ObservableList<StressTestTableRow> selection = stressTestsTable.getSelectionModel().getSelectedItems();
        // Several selected rows are ignored; the runner also refuses if any other test is still
        // running.
        if (selection.size() == 1) {
            stressTestRunner.runStressTest(this, selection.get(0).getProxy());
        }
    }

    @FXML
    public void deleteTest(ActionEvent e) {
        final StressTestTableRow selectedStressTest = stressTestsTable.getSelectionModel().getSelectedItem();
        if (selectedStressTest == null) {
            return;
        }
        // The server call runs only when Delete is pressed; Cancel has no handler and just closes
        // the message.
        MessageBox.ButtonDescriptor deleteButton =
            MessageBox.ButtonDescriptor.newBuilder("Delete")
                .defaultButton()
                .eventHandler(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent actionEvent) {
                        riskContextProvider.get()
                            .deleteStressTest(selectedStressTest.getProxy().idProperty().getValue())
                            .fire(new AbstractReceiver<Void>(widgetProgress, StressTestListWidget.this) {

                                @Override
                                public void onSuccess(Void response) {
                                    // The row is looked up again at reply time, and the index
                                    // check skips removal if the row has already left the table.
                                    int index = stressTestsTable.getItems().indexOf(selectedStressTest);
                                    if (index > -1) {
                                        stressTestsTable.getItems().remove(index);
                                    }
                                }
                            });
                    }
                })
                .build();
        MessageBox.ButtonDescriptor cancelButton = MessageBox.ButtonDescriptor.newBuilder("Cancel").build();
        messageBox.showMessage(
            this,
            "Delete Stress Test?",
            String.format("Delete Stress Test '%s'?", selectedStressTest.getProxy().nameProperty().getValue()),
            deleteButton, cancelButton);
    }

    private void updateStressTestFrequency(StressTestBeanProxy stressTest, StressTestFrequencyType frequency) {
        // The change is made on a clone, so the proxy in the table keeps its old frequency unless
        // the save succeeds.
        StressTestBeanProxy toUpdate = EntityProxy.makeClone(stressTest);
        toUpdate.frequencyProperty().setValue(frequency);
        riskContextProvider.get()
            .saveStressTest(toUpdate)
            .fire(new AbstractReceiver<StressTestBeanProxy>(widgetProgress, StressTestListWidget.this) {

                @Override
                public void onSuccess(StressTestBeanProxy updatedStressTest) {
                    // The row is found by id rather than by identity, because earlier saves may
                    // have replaced the row object.
                    int index = getIndexOfStressTestId(updatedStressTest.idProperty().getValue());
                    StressTestTableRow row = new StressTestTableRow(stressTestStatusMap, updatedStressTest);
                    stressTestsTable.getItems().set(index, row);
                    stressTestsTable.getSelectionModel().select(row);
                }
            });
    }

    /**
     * Linear scan by id, giving -1 when no row matches; equals compares the boxed id by value,
     * which == would not.
     */
    private int getIndexOfStressTestId(int stressTestId) {
        for (StressTestTableRow stressTest : stressTestsTable.getItems()) {
            if (stressTest.getProxy().idProperty().getValue().equals(stressTestId)) {
                return stressTestsTable.getItems().indexOf(stressTest);
            }
        }
        return -1;
    }

    @Subscribe
    public void onStressTestFinishedEvent(RiskStressTestFinishedEvent event) {
        final int stressTestId = event.getStressTestId();
        // The position is looked up again when the reply arrives, because the list may have
        // changed while the request was pending.
        final int index = getIndexOfStressTestId(stressTestId);
        // The request is made only if this list shows the test, so panels of other types skip the
        // server call.
        if (index >= 0) {
            riskContextProvider.get()
                .findStressTest(stressTestId)
                .fire(new AbstractReceiver<StressTestBeanProxy>() {

                    @Override
                    public void onSuccess(StressTestBeanProxy response) {
                        // When the reply arrives the row is replaced and selected, and the
                        // conditions table is filled from the fresh proxy.
                        int currentIndex = getIndexOfStressTestId(stressTestId);
                        if (currentIndex < 0) {
                            return;
                        }
                        StressTestTableRow row = new StressTestTableRow(stressTestStatusMap, response);
                        stressTestsTable.getItems().set(currentIndex, row);
                        stressTestsTable.getSelectionModel().select(row);
                        stressTestConditionsTable.getItems().setAll(response.conditionsProperty());
                    }
                });
        }
    }

}
