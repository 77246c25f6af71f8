/*
 * Keeps inbox and filter pairs, and on each notify call tests every pair in the order it was
 * added.
 */
package io.aldaza;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each payload to every attached inbox whose filter is null or accepts it.
 */
public class Notifier {

    /**
     * Each entry holds the inbox at index 0 and its filter at index 1. The copy-on-write list lets
     * notify iterate a snapshot while inboxes are added or removed, even from inside a callback.
     */
    private final List<Object[]> inboxes = new CopyOnWriteArrayList<>();

    public void addInbox(Inbox inbox, Filter filter) {
        inboxes.add(new Object[]{inbox, filter});
    }

    public void removeInbox(Inbox inbox, Filter filter) {
        // The inbox must be the same instance, and the filter must be equal or both null, so the
        // exact pair given to addInbox has to be passed back.
        inboxes.removeIf(entry -> entry[0] == inbox && Objects.equals(entry[1], filter));
    }

    public void notify(byte[] payload, Json options) {
        for (Object[] entry : inboxes) {
            Filter filter = (Filter) entry[1];
            if (filter == null || filter.call(payload, options)) {
                ((Inbox) entry[0]).call(payload, options);
            }
        }
    }

}
