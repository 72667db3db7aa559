package app.guard;

import app.runtime.KotlinChecks;

/**
 * Value type for one server entry. Every String field must be non-null, because hashCode
 * dereferences each one even though equals accepts nulls.
 */
public final class Server {
    public final int serverId;
    public final String code;
    public final String name;
    public final String host;
    public final int loginPort;
    public final int gamePort;
    public final int online;
    public final int maxPlayers;
    public final String status;
    public final boolean canLogin;
    public final String message;

    public Server(int serverId, String code, String name, String host, int loginPort, int gamePort, int online,
                  int maxPlayers, String status, boolean canLogin, String message) {
        this.serverId = serverId;
        this.code = code;
        this.name = name;
        this.host = host;
        this.loginPort = loginPort;
        this.gamePort = gamePort;
        this.online = online;
        this.maxPlayers = maxPlayers;
        this.status = status;
        this.canLogin = canLogin;
        this.message = message;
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
        if (!(o instanceof Server)) {
            return false;
        }
        Server other = (Server) o;
        if (serverId != other.serverId) {
            return false;
        }
        if (!KotlinChecks.areEqual(code, other.code)) {
            return false;
        }
        if (!KotlinChecks.areEqual(name, other.name)) {
            return false;
        }
        if (!KotlinChecks.areEqual(host, other.host)) {
            return false;
        }
        if (loginPort != other.loginPort) {
            return false;
        }
        if (gamePort != other.gamePort) {
            return false;
        }
        if (online != other.online) {
            return false;
        }
        if (maxPlayers != other.maxPlayers) {
            return false;
        }
        if (!KotlinChecks.areEqual(status, other.status)) {
            return false;
        }
        if (canLogin != other.canLogin) {
            return false;
        }
        if (!KotlinChecks.areEqual(message, other.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Mirrors the field order of equals. Changing one without the other breaks the
        // equals/hashCode contract.
        int result = Integer.hashCode(serverId) * 31;
        result = (code.hashCode() + result) * 31;
        result = (name.hashCode() + result) * 31;
        result = (host.hashCode() + result) * 31;
        result = (Integer.hashCode(loginPort) + result) * 31;
        result = (Integer.hashCode(gamePort) + result) * 31;
        result = (Integer.hashCode(online) + result) * 31;
        result = (Integer.hashCode(maxPlayers) + result) * 31;
        result = (status.hashCode() + result) * 31;
        result = (Boolean.hashCode(canLogin) + result) * 31;
        return message.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Server(id=" + serverId + ", code=" + code + ", name=" + name + ", host=" + host + ", loginPort="
                + loginPort + ", gamePort=" + gamePort + ", online=" + online + ", maxPlayers=" + maxPlayers
                + ", status=" + status + ", canLogin=" + canLogin + ", message=" + message + ")";
    }
}
