package au.com.bravitro.trademax.client.support.table;

import javafx.scene.control.TableView;
import javafx.util.Callback;

/**
 * Column resize policy that keeps the columns filling the table's width, like
 * {@link TableView#CONSTRAINED_RESIZE_POLICY}; one shared instance serves every table.
 */
public final class FixedConstrainedResizePolicy {

    private FixedConstrainedResizePolicy() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <S> Callback<TableView.ResizeFeatures, Boolean> getInstance() {
        return (Callback) TableView.CONSTRAINED_RESIZE_POLICY;
    }
}
