package edu.berkeley.icsi.haystack.arrayadapters;

/**
 * Implemented by UI code that must react once a domain dialog is closed.
 */
public interface FlowListDomainCloseListener {
    /**
     * Listener to signal UI to take action when dialog is closed
     */
    void handleDialogClose();
}
