/*
 * Displays the error dialog: an icon, a title that counts the errors, a fixed hint, and a table of
 * failed request descriptions with their error summaries. The table and the title both read from
 * one observable list, which setItems refills in place, so neither has to be rebound.
 * Double-clicks on rows and the close action are passed on to the presenter.
 */
package au.com.bravitro.trademax.client.widget.batch;

import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class BatchRequestErrorsView extends AbstractFXView<BatchRequestErrorsPresenter> {

    @FXML
    private ImageView imageView;

    @FXML
    private Label title;

    @FXML
    private Label message;

    @FXML
    private TableView<BatchRequestItem> errorTableView;

    @FXML
    private TableColumn<BatchRequestItem, String> descriptionColumn;

    @FXML
    private TableColumn<BatchRequestItem, String> errorSummaryColumn;

    /**
     * The single list behind both the table and the title count; it is never replaced, only
     * cleared and refilled.
     */
    private final ObservableList<BatchRequestItem> requests = FXCollections.observableList(new ArrayList<>());

    public BatchRequestErrorsView() {
        initWidget(FXBinder.createAndBindUi(this));
        configureTable();
        // The icon is loaded from a classpath resource each time a view is constructed.
        imageView.setImage(new Image(getClass().getResourceAsStream("/icons/batch/failure.png")));
        // Recomputed whenever the list size changes: 1 item gives "1 Error Occurred", 3 give "3
        // Errors Occurred", and an empty list gives "0 Errors Occurred".
        title.textProperty().bind(Bindings.concat(Bindings.size(requests),
                Bindings.when(Bindings.size(requests).isEqualTo(1)).then(" Error").otherwise(" Errors"),
                " Occurred"));
        message.setText("Double click on the individual items below to view the error(s)");
    }

    private void configureTable() {
        errorTableView.setItems(requests);
        descriptionColumn.setCellValueFactory(ObservableValueFactory.create(BatchRequestItem::descriptionProperty));
        errorSummaryColumn.setCellValueFactory(ObservableValueFactory.create(BatchRequestItem::errorProperty));
        // Each row gets its own click handler. A double-click on an empty row, whose item is null,
        // is ignored.
        errorTableView.setRowFactory(tableView -> {
            final TableRow<BatchRequestItem> tableRow = new TableRow<>();
            tableRow.setOnMouseClicked(event -> {
                MouseEvent mouseEvent = event;
                if (mouseEvent.getClickCount() == 2 && tableRow.getItem() != null) {
                    getPresenter().onRequestItemDoubleClicked(tableRow.getItem());
                }
            });
            return tableRow;
        });
    }

    public void setItems(List<BatchRequestItem> requests) {
        // Clearing and refilling the same list, rather than swapping in a new one, keeps the table
        // items and the title binding attached.
        this.requests.clear();
        this.requests.addAll(requests);
    }

    public void onClose(ActionEvent actionEvent) {
        getPresenter().close();
    }
}
