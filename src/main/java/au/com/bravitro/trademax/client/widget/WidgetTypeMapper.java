package au.com.bravitro.trademax.client.widget;

import com.google.inject.ImplementedBy;

/**
 * Maps a widget type to an implementation instance.
 */
@ImplementedBy(WidgetTypeMapperImpl.class)
public interface WidgetTypeMapper {
    /**
     * @param type the type of widget we want an instance of.
     * @param <T> the exact type of the widget to create.
     * @return an instance of widget of the exact requested type.
     */
    <T extends Widget> T getWidget(WidgetType type);
}
