/*
 * Immutable snapshot of one server as listed for login: its address and two ports, its player
 * counts, a status string, a login flag and a message. It is compared and hashed by every field
 * and printed under the constructor's parameter names.
 */
package app.login;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value type for one server entry. Every String field must be non-null, because hashCode
 * dereferences each one even though equals accepts nulls.
 */
public final class ServerInfo {
    public final int id;
    public final String name;
    public final String displayName;
    public final String host;
    public final int loginPort;
    public final int gamePort;
    public final int players;
    public final int maxPlayers;
    public final String status;
    public final boolean online;
    public final String notice;

    /**
     * Parameters map to differently named fields: code goes to name, name to displayName, online
     * to players, canLogin to online and message to notice. Callers passing arguments by position
     * must follow the parameter order, not the field names.
     */
    public ServerInfo(int serverId, String code, String name, String host, int loginPort, int gamePort, int online,
                  int maxPlayers, String status, boolean canLogin, String message) {
        this.id = serverId;
        this.name = code;
        this.displayName = name;
        this.host = host;
        this.loginPort = loginPort;
        this.gamePort = gamePort;
        this.players = online;
        this.maxPlayers = maxPlayers;
        this.status = status;
        this.online = canLogin;
        this.notice = message;
    }

    /**
     * All eleven fields take part, including online, status and message. Two snapshots of the same
     * server therefore differ once the player count or status changes.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServerInfo)) {
            return false;
        }
        ServerInfo other = (ServerInfo) o;
        if (id != other.id) {
            return false;
        }
        if (!Intrinsics.areEqual(name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(displayName, other.displayName)) {
            return false;
        }
        if (!Intrinsics.areEqual(host, other.host)) {
            return false;
        }
        if (loginPort != other.loginPort) {
            return false;
        }
        if (gamePort != other.gamePort) {
            return false;
        }
        if (players != other.players) {
            return false;
        }
        if (maxPlayers != other.maxPlayers) {
            return false;
        }
        if (!Intrinsics.areEqual(status, other.status)) {
            return false;
        }
        if (online != other.online) {
            return false;
        }
        if (!Intrinsics.areEqual(notice, other.notice)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Mirrors the field order of equals. Changing one without the other breaks the
        // equals/hashCode contract.
        int result = Integer.hashCode(id) * 31;
        result = (name.hashCode() + result) * 31;
        result = (displayName.hashCode() + result) * 31;
        result = (host.hashCode() + result) * 31;
        result = (Integer.hashCode(loginPort) + result) * 31;
        result = (Integer.hashCode(gamePort) + result) * 31;
        // Four more multiplications by 31 follow the players term. Two snapshots that differ only
        // by one player therefore hash 31 to the fourth power, 923521, apart.
        result = (Integer.hashCode(players) + result) * 31;
        result = (Integer.hashCode(maxPlayers) + result) * 31;
        result = (status.hashCode() + result) * 31;
        result = (Boolean.hashCode(online) + result) * 31;
        // The notice term is added without a further multiply, which closes the fold.
        return notice.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Labels follow the constructor's parameter names. So code= prints name, name= prints
        // displayName, online= prints players, and canLogin= prints the online field.
        return "Server(id=" + id + ", code=" + name + ", name=" + displayName + ", host=" + host + ", loginPort="
                + loginPort + ", gamePort=" + gamePort + ", online=" + players + ", maxPlayers=" + maxPlayers
                + ", status=" + status + ", canLogin=" + online + ", message=" + notice + ")";
    }
}
