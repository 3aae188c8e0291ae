/*
 * Wraps one batch request as a table row with observable status, description and error text. The
 * constructor reads the request's result once. No result means AWAITING; a result with errors
 * means FAILURE and stores the error summary; a result with a non-null value means SUCCESS. Any
 * later status change comes from outside through statusProperty, as the progress dialog does.
 */
package au.com.bravitro.trademax.client.widget.batch;

import au.com.bravitro.trademax.client.batch.BatchRequest;
import au.com.bravitro.trademax.client.batch.BatchRequestResult;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class BatchRequestItem {
    private final BatchRequest<?, ?> batchRequest;

    public enum Status {
        AWAITING,
        IN_PROGRESS,
        SUCCESS,
        FAILURE
    }

    private final Property<Status> status = new SimpleObjectProperty<>(Status.AWAITING);
    private final Property<String> description = new SimpleStringProperty();
    private final Property<String> error = new SimpleStringProperty();

    public BatchRequestItem(final BatchRequest<?, ?> batchRequest) {
        this.batchRequest = batchRequest;
        // A result that has no errors but a null value also leaves the status at AWAITING.
        Status status = Status.AWAITING;

        final BatchRequestResult<?> result = batchRequest.getResult();
        if (result != null) {
            if (result.hasErrors()) {
                status = Status.FAILURE;
                // The error text is filled only here, so it stays null for every status other than
                // FAILURE.
                error.setValue(result.getErrorSummary());
            } else if (result.getResult() != null) {
                status = Status.SUCCESS;
            }
        }

        this.status.setValue(status);
        this.description.setValue(batchRequest.getDescription());
    }

    public Status getStatus() {
        return status.getValue();
    }

    public Property<Status> statusProperty() {
        return status;
    }

    public String getDescription() {
        return description.getValue();
    }

    public Property<String> descriptionProperty() {
        return description;
    }

    public BatchRequest<?, ?> getBatchRequest() {
        return batchRequest;
    }

    public String getError() {
        return error.getValue();
    }

    public Property<String> errorProperty() {
        return error;
    }

}
