package co.gartania.sdk.ui.components;

import co.gartania.sdk.pojo.Session;

/**
 * Listener to indicate that we need to start a particular session again,
 * in case the user selects it from the history tab
 */
public interface HistoryStartAgainListener {
    /**
     * Receives the session chosen from the history tab so it can be started again.
     */
    public void onStart(Session session);
}
