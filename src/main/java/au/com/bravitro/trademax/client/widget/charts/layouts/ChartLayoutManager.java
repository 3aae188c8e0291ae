package au.com.bravitro.trademax.client.widget.charts.layouts;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.domain.UserSettingsProxy;
import au.com.bravitro.trademax.client.domain.types.UserSettingsTypeProxy;
import au.com.bravitro.trademax.client.service.UserSettingsContext;
import au.com.bravitro.trademax.client.widget.charts.ChartContext;
import au.com.bravitro.trademax.client.widget.charts.config.ChartConfigSerializer;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Iterator;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Holds the user's saved chart layouts. Every change writes the whole list back as the
 * CHART_LAYOUTS user setting.
 */
@Singleton
public class ChartLayoutManager
{
    public interface SavedChartConfig
    {
        void onChartConfigSaved(SavedChartLayout value);
    }

    private final ChartConfigSerializer chartConfigSerializer;
    private final UserSettingsContext userSettingsContext;
    private final ChartLayoutsSerializer chartLayoutsSerializer;
    private ObservableList<SavedChartLayout> savedChartLayouts = FXCollections.observableArrayList();

    /**
     * Any time the user makes a modification to a stored chart layout,
     * this listener will detect it and trigger an update request to the
     * back end.
     */
    private ChangeListener<String> jsonChangeListener = new ChangeListener<String>(){
        @Override
        public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue)
        {
            // Update back end
            updateChartLayoutsUserSettings(new AbstractReceiver<Void>(){
                @Override
                public void onSuccess(Void response)
                {
                    // Do nothing
                }
            });
        }
    };

    @Inject
    public ChartLayoutManager(ChartConfigSerializer chartConfigSerializer, UserSettingsContext userSettingsContext, ChartLayoutsSerializer chartLayoutsSerializer)
    {
        this.chartConfigSerializer = chartConfigSerializer;
        this.userSettingsContext = userSettingsContext;
        this.chartLayoutsSerializer = chartLayoutsSerializer;
    }

    /**
     * Replaces the list with the saved layouts once the response arrives. The JSON listener is
     * attached here to layouts loaded from the back end, and to each newly created layout.
     */
    public void init(){
        // Load user's saved chart layouts
        userSettingsContext.getUserSettings(UserSettingsTypeProxy.CHART_LAYOUTS).fire(new AbstractReceiver<UserSettingsProxy>()
        {
            @Override
            public void onSuccess(UserSettingsProxy response)
            {
                // Cleared before the null check, so a null response leaves the list empty.
                savedChartLayouts.clear();

                if (response != null)
                {
                    // Deserialize what we got from the back end into a java object list
                    List<SavedChartLayout> savedChartLayouts = chartLayoutsSerializer.toList(response.getValue());

                    for (SavedChartLayout savedLayout : savedChartLayouts)
                    {
                        // When the saved chart layout is updated (via a property change) notify our listener
                        savedLayout.chartConfigJsonProperty().addListener(jsonChangeListener);
                    }

                    // Add them in all at once
                    ChartLayoutManager.this.savedChartLayouts.addAll(savedChartLayouts);
                }
            }
        });
    }

    /**
     * Throws IllegalArgumentException if the name is taken, and then nothing is added or sent.
     * Otherwise the layout is added locally before the back end replies, and callback runs only on
     * success.
     */
    public void createChartLayout(String name, ChartContext chartContext, final SavedChartConfig callback) throws IllegalArgumentException
    {
        checkNameUnique(name);

        final String json = chartConfigSerializer.serializeChartContext(chartContext);
        final SavedChartLayout wrapper = new SavedChartLayout(name, json);
        wrapper.chartConfigJsonProperty().addListener(jsonChangeListener);

        savedChartLayouts.add(wrapper);

        // Update back end
        updateChartLayoutsUserSettings(new AbstractReceiver<Void>(){
            @Override
            public void onSuccess(Void response)
            {
                callback.onChartConfigSaved(wrapper);
            }
        });
    }

    /**
     * Exact, case-sensitive match against every saved name; throws IllegalArgumentException with
     * no message. Renaming a layout to its current name also throws.
     */
    private void checkNameUnique(String name)
    {
        SavedChartLayout savedChartConfig;

        for (Iterator<SavedChartLayout> it = savedChartLayouts.iterator(); it.hasNext();){
            savedChartConfig = it.next();

            // If a config with this name already exists then tell caller the name is taken
            if (savedChartConfig.nameProperty().getValue().equals(name))
            {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Same uniqueness rule as create. The name changes locally before the save is sent.
     */
    public void renameChartLayout(SavedChartLayout value, String newName)
    {
        checkNameUnique(newName);

        // Update the name
        value.nameProperty().setValue(newName);

        // And persist
        updateChartLayoutsUserSettings(new AbstractReceiver<Void>(){
            @Override
            public void onSuccess(Void response)
            {
                // Do nothing
            }
        });
    }

    /**
     * Removing a layout that is not in the list still sends a save of the unchanged list.
     */
    public void deleteChartLayout(SavedChartLayout chartLayout)
    {
        // Remove from our list
        savedChartLayouts.remove(chartLayout);

        // Update user settings
        updateChartLayoutsUserSettings(new AbstractReceiver<Void>(){
            @Override
            public void onSuccess(Void response)
            {
                // Don't care
            }
        });
    }

    /**
     * Returns null when no layout has that name.
     */
    public SavedChartLayout getChartLayoutByName(String chartLayoutName)
    {
        SavedChartLayout savedChartLayout;

        for (Iterator<SavedChartLayout> it = savedChartLayouts.iterator(); it.hasNext();){
            savedChartLayout = it.next();

            // Return the first layout with the requested name
            if (savedChartLayout.nameProperty().getValue().equals(chartLayoutName))
            {
                return savedChartLayout;
            }
        }

        return null;
    }

    private void updateChartLayoutsUserSettings(Receiver<Void> receiver)
    {
        // Sync with back end
        String chartLayoutsJson = chartLayoutsSerializer.toJson(savedChartLayouts);

        // The whole list is serialized on every call, so each save carries all layouts, not just
        // the changed one.
        userSettingsContext.updateUserSettings(UserSettingsTypeProxy.CHART_LAYOUTS, 1, chartLayoutsJson).fire(receiver);
    }

    /**
     * Returns the live list, not a copy. Changes made through it are persisted only when a later
     * save runs.
     */
    public ObservableList<SavedChartLayout> getSavedChartLayouts()
    {
        return savedChartLayouts;
    }
}
