/*
 * Tree table cell that writes its item's text through a formatter and keeps at most one
 * value-chosen style class on itself. Classes given at construction are left in place by
 * applyStyle. Both update paths end in applyStyle, which swaps the previously chosen class for the
 * new one.
 */
package au.com.bravitro.trademax.client.support.cell;

import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Tree table counterpart of {@link FormattedTableCell}.
 */
class FormattedTreeTableCell<S, T> extends AbstractTreeTableCell<S, T> {

    private final Function<Object, String> formatter;
    private final Function<Object, String> styler;
    private String appliedStyle;

    FormattedTreeTableCell(Function<Object, String> formatter, Function<Object, String> styler, String... styleClasses) {
        this.formatter = formatter;
        this.styler = styler;
        getStyleClass().addAll(styleClasses);
    }

    @Override
    protected void updateItemEmpty() {
        // The base empty handling runs first, then the chosen class is cleared, so an empty row
        // keeps no style from its last item.
        super.updateItemEmpty();
        applyStyle(null);
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull T item) {
        setText(formatter.apply(item));
        applyStyle(styler == null ? null : styler.apply(item));
    }

    /**
     * Cells are reused for different items, so the class remembered in appliedStyle is removed
     * before the new one is added. For example, an item styled "passive" followed by one whose
     * styler gives null leaves neither class.
     */
    private void applyStyle(String style) {
        if (appliedStyle != null) {
            getStyleClass().remove(appliedStyle);
        }
        appliedStyle = style;
        if (style != null) {
            getStyleClass().add(style);
        }
    }
}
