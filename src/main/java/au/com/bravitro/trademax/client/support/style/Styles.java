package au.com.bravitro.trademax.client.support.style;

import javafx.scene.control.TableColumnBase;

/**
 * Style classes that the style sheet gives meaning to. A column's style classes reach its header
 * and its cells; the header rules are {@code .column-header.align-header-left > .label} and the
 * like.
 */
public final class Styles {

    public static final String ALIGN_HEADER_LEFT = "align-header-left";
    public static final String ALIGN_HEADER_RIGHT = "align-header-right";
    public static final String ALIGN_HEADER_CENTRE = "align-header-centre";

    private Styles() {
    }

    public static void alignHeaderLeft(TableColumnBase<?, ?> column) {
        alignHeader(column, ALIGN_HEADER_LEFT);
    }

    public static void alignHeaderRight(TableColumnBase<?, ?> column) {
        alignHeader(column, ALIGN_HEADER_RIGHT);
    }

    public static void alignHeaderCentre(TableColumnBase<?, ?> column) {
        alignHeader(column, ALIGN_HEADER_CENTRE);
    }

    private static void alignHeader(TableColumnBase<?, ?> column, String styleClass) {
        column.getStyleClass().removeAll(ALIGN_HEADER_LEFT, ALIGN_HEADER_RIGHT, ALIGN_HEADER_CENTRE);
        column.getStyleClass().add(styleClass);
    }
}
