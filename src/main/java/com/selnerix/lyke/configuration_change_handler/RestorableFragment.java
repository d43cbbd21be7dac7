package com.selnerix.lyke.configuration_change_handler;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * A fragment whose state outlives a configuration change through the activity's
 * ConfigurationChangeHandler; the activity must implement ConfigurationChangeHandler.Provider.
 *
 * Order: the handler is taken in onAttach; restoreData and then initUICommands run in onCreate,
 * before the views are made and before any command; saveData runs in onSaveInstanceState, while
 * the views still exist.
 */
public abstract class RestorableFragment extends Fragment {

    /**
     * Kept after detach, so background work of an old instance still reaches the handler.
     */
    private ConfigurationChangeHandler configurationChangeHandler;

    public abstract void saveData(ConfigurationChangeHandler configurationChangeHandler);

    public abstract void restoreData(ConfigurationChangeHandler configurationChangeHandler);

    /**
     * Registers this instance's command actions; none by default.
     */
    public void initUICommands(ConfigurationChangeHandler configurationChangeHandler) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        configurationChangeHandler = ((ConfigurationChangeHandler.Provider) activity).getConfigurationChangeHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreData(configurationChangeHandler);
        initUICommands(configurationChangeHandler);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getView() != null) {
            saveData(configurationChangeHandler);
        }
    }

    /**
     * Runs the command registered under this name on the main thread; safe from any thread.
     */
    protected void executeUICommand(String command) {
        configurationChangeHandler.executeUICommand(command);
    }
}
