package com.valvonex.sync;

/**
 * Thrown when the handheld cancels the sync (DLP error 18).
 */

public class CancelSyncException extends DlpException {
    
    /**
     * Takes no arguments: a cancel always carries the one code below.
     */
    public CancelSyncException() {
        super(18);
    }
}
