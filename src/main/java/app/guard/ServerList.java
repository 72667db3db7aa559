package app.guard;

import app.collections.CollectionHelpers;

import java.util.List;

public abstract class ServerList {
    /**
     * Built once at class load with two fixed entries.
     */
    public static final List<GameServer> servers = CollectionHelpers.asListOrEmpty(new GameServer[]{
            new GameServer(1, "S1", "203.0.113.10", 9339, 8339),
            new GameServer(2, "S2", "203.0.113.20", 9439, 8439)
    });
}
