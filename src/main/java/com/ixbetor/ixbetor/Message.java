/*
 * Holds one message's fields and its opened and deleted flags.
 */
package com.ixbetor.ixbetor;

public class Message {
    String id, originator, messageText, date_time;
    boolean opened, deleted;
}
