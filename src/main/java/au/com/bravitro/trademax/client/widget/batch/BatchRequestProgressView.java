/*
 * Shows the progress of a batch of requests with a lazily created progress bar, a current-request
 * label, a table of items with a status icon each, and a stop button. The presenter drives the
 * view through setProgress, setCurrentRequestLabel and reset. In the other direction, onStop and
 * the collapsible details pane call into the presenter to cancel requests and to resize the dialog
 * stage.
 */
package au.com.bravitro.trademax.client.widget.batch;

import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import javax.annotation.Nonnull;

public class BatchRequestProgressView extends AbstractFXView<BatchRequestProgressPresenter> {

    /**
     * Stage height used whenever the details pane is expanded; the stage width is left as it is.
     */
    private static final double HEIGHT_EXPANDED = 445;

    @FXML
    private StackPane progressContainer;

    private ProgressBar progressBar;
    @FXML
    private TitledPane detailsPane;

    @FXML
    private TableView<BatchRequestItem> requestTableView;

    @FXML
    public TableColumn<BatchRequestItem, BatchRequestItem.Status> statusColumn;

    @FXML
    public TableColumn<BatchRequestItem, String> descriptionColumn;

    /**
     * Null until the details pane is first toggled, then set once and never reassigned, so later
     * manual resizing of the stage is not picked up.
     */
    private Double originalHeight;

    @FXML
    private Label currentRequestLabel;

    @FXML
    private Button stopButton;

    /**
     * The button's text right after binding, kept so reset() can undo the "Stopping..." text that
     * onStop sets.
     */
    private String stopButtonText;

    public BatchRequestProgressView() {
        initWidget(FXBinder.createAndBindUi(this));
        // This line and the setup below read @FXML fields, so they must run after the binding call
        // above.
        stopButtonText = stopButton.getText();

        configureTable();

        detailsPane.expandedProperty().addListener((observable, oldValue, newValue) -> {
            // remember the collapsed height so it can be restored when the details are hidden again
            if (originalHeight == null) {
                originalHeight = getPresenter().getDialogStage().getHeight();
            }
            // Example: with the stage collapsed at 200, expanding records 200 and resizes to 445,
            // and collapsing again resizes back to 200.
            getPresenter().resizeStage(getPresenter().getDialogStage().widthProperty().get(), newValue ? HEIGHT_EXPANDED : originalHeight);
        });
    }

    public TableView<BatchRequestItem> getRequestTableView() {
        return requestTableView;
    }

    private void configureTable() {
        final double sizeLimit = 20.0;

        statusColumn.setCellValueFactory(ObservableValueFactory.create(BatchRequestItem::statusProperty));
        statusColumn.setCellFactory(column -> new AbstractTableCell<BatchRequestItem, BatchRequestItem.Status>() {

            @Override
            protected void updateItemNotEmpty(@Nonnull BatchRequestItem.Status item) {
                // A new graphic node is built on every update and capped at sizeLimit, so each row
                // stays compact.
                switch (item) {
                case IN_PROGRESS:
                    ProgressIndicator indicator = new ProgressIndicator();
                    indicator.setMaxWidth(sizeLimit);
                    indicator.setMaxHeight(sizeLimit);
                    indicator.setPrefSize(sizeLimit, sizeLimit);
                    setGraphic(indicator);
                    break;

                case SUCCESS:
                case FAILURE:
                    // The icon path comes from the lowercased status name; for example, FAILURE
                    // loads /icons/batch/failure.png.
                    ImageView imageView = new ImageView(new Image(getClass().getResourceAsStream("/icons/batch/" + item.name().toLowerCase() + ".png")));
                    imageView.setFitWidth(sizeLimit);
                    imageView.setFitHeight(sizeLimit);
                    setGraphic(imageView);
                    break;

                default:
                    // Any other status clears the graphic, so a reused cell does not keep an
                    // earlier icon.
                    setGraphic(null);
                    break;
                }
            }
        });

        descriptionColumn.setCellValueFactory(ObservableValueFactory.create(BatchRequestItem::descriptionProperty));
    }

    private ProgressBar getProgressBar() {
        // Created on first use and added to the container only once; afterwards its width follows
        // the container's width.
        if (progressBar == null) {
            progressBar = new ProgressBar(0);
            progressBar.setPrefHeight(30);
            progressBar.prefWidthProperty().bind(progressContainer.widthProperty());
            progressContainer.getChildren().add(progressBar);
        }
        return progressBar;
    }

    public void setProgress(double progress) {
        // JavaFX reads values from 0 to 1 as the fraction done and a negative value as
        // indeterminate.
        getProgressBar().setProgress(progress);
    }

    public void setCurrentRequestLabel(String text) {
        currentRequestLabel.textProperty().set(text);
    }

    public void reset() {
        setProgress(0);
        setCurrentRequestLabel("Please wait...");
        stopButton.textProperty().set(stopButtonText);
        stopButton.disableProperty().set(false);
    }

    public void onStop(ActionEvent actionEvent) {
        // Disabled before cancelling so repeated clicks cannot ask again while the stop is under
        // way; reset() enables it again.
        stopButton.disableProperty().set(true);
        stopButton.textProperty().set("Stopping...");
        getPresenter().cancelRequests();
    }
}
