/*
 * Holds a fixed list of two built-in ServerEntry records, each built from an id, a short label, a
 * host and two port numbers.
 */
package app.login;

import app.collections.CollectionHelpers;

import java.util.List;

public abstract class ServerRegistry {
    public static final List<ServerEntry> servers = CollectionHelpers.asListOrEmpty(new ServerEntry[]{
            new ServerEntry(1, "S1", "203.0.113.10", 9339, 8339),
            new ServerEntry(2, "S2", "203.0.113.20", 9439, 8439)
    });
}
