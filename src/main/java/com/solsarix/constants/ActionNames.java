package com.solsarix.constants;

/**
 * Broadcast actions sent and received inside the app.
 */
public final class ActionNames {
    /** Closes the alarm screens. */
    public static final String ACTION_DISMISS = "com.solsarix.action.DISMISS";
    /** Sent when a calendar sync has stored events, so the main screen reloads. */
    public static final String ACTION_SYNC = "com.solsarix.action.SYNC";
}
