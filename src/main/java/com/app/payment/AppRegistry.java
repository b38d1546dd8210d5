package com.app.payment;

/**
 * An item that HistoryRowRenderer shows as one or two lines of text.
 */
public interface AppRegistry {

    String getPrimaryText();

    /** Null shows the primary text alone, centred. */
    String getSecondaryText();
}
