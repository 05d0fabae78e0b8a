package com.cysato.android;

/**
 * This listener defines the callback for pending message requests.
 */
public interface CysatoPendingMessageListener {
    /**
     * Returns the number of pending messages.
     */
    public void	pendingMessageCount(int cnt);

    /**
     * Indicates that for some reason we could not retrieve the pending message count.
     */
    public void	pendingMessageLookupFailed();

}
