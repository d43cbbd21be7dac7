package com.selnerix.lyke.configuration_change_handler;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries fragment data and UI commands across a configuration change. The activity owns one
 * instance, keeps it while it is recreated, calls pause() from onPause and resume() from onResume,
 * and hands it to its fragments through Provider.
 *
 * A command is run on the main thread by the action registered under its name at the moment it
 * runs, so a callback started by an old fragment reaches the new one. Commands executed while the
 * handler is paused wait, in order, until resume(). A new handler starts paused.
 */
public class ConfigurationChangeHandler {

    /**
     * Implemented by the activity that owns the handler.
     */
    public interface Provider {
        ConfigurationChangeHandler getConfigurationChangeHandler();
    }

    private final Map<String, Object> data = new HashMap<>();
    private final Map<String, Runnable> actions = new HashMap<>();
    /**
     * Only touched on the main thread.
     */
    private final List<String> pendingCommands = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean paused = true;

    public void saveData(String key, Object value) {
        data.put(key, value);
    }

    /**
     * @return the data saved under key, null if none.
     */
    public Object getData(String key) {
        return data.get(key);
    }

    public void setCommandAction(String command, Runnable action) {
        actions.put(command, action);
    }

    /**
     * Runs the command's action on the main thread: at once when called there while resumed,
     * otherwise posted, or held until resume().
     */
    public void executeUICommand(final String command) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runOrHold(command);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    runOrHold(command);
                }
            });
        }
    }

    /**
     * Holds commands from now on; call from the activity's onPause.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Runs the held commands against the current actions; call from the activity's onResume.
     */
    public void resume() {
        paused = false;
        while (!paused && !pendingCommands.isEmpty()) {
            run(pendingCommands.remove(0));
        }
    }

    private void runOrHold(String command) {
        if (paused) {
            pendingCommands.add(command);
        } else {
            run(command);
        }
    }

    private void run(String command) {
        Runnable action = actions.get(command);
        if (action != null) {
            action.run();
        }
    }
}
