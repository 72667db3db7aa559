/*
 * Immutable record of one server's id, name, host, login port and game port. It is compared,
 * hashed and printed by all five fields, and ServerRegistry builds its fixed list of servers from
 * it.
 */
package app.login;

/**
 * Smaller server record. equals and hashCode call name and host directly, so both must be non-null
 * or a NullPointerException follows.
 */
public final class ServerEntry {
    public final int serverId;
    public final String name;
    public final String host;
    public final int loginPort;
    public final int gamePort;

    public ServerEntry(int serverId, String name, String host, int loginPort, int gamePort) {
        this.serverId = serverId;
        this.name = name;
        this.host = host;
        this.loginPort = loginPort;
        this.gamePort = gamePort;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServerEntry)) {
            return false;
        }
        ServerEntry other = (ServerEntry) o;
        if (serverId != other.serverId) {
            return false;
        }
        if (!name.equals(other.name)) {
            return false;
        }
        if (!host.equals(other.host)) {
            return false;
        }
        if (loginPort != other.loginPort) {
            return false;
        }
        // gamePort is compared last, and its result is returned directly.
        return gamePort == other.gamePort;
    }

    @Override
    public final int hashCode() {
        // Folds the five fields in the same order equals checks them, multiplying by 31 after each
        // one, and each int hashes to itself. For serverId 1 the running value is 31 before name's
        // hash is added.
        int result = Integer.hashCode(serverId) * 31;
        result = (name.hashCode() + result) * 31;
        result = (host.hashCode() + result) * 31;
        result = (Integer.hashCode(loginPort) + result) * 31;
        return Integer.hashCode(gamePort) + result;
    }

    @Override
    public final String toString() {
        // The printed label is GameServer rather than the class name, and the fields appear in
        // constructor order.
        return "GameServer(id=" + serverId + ", name=" + name + ", host=" + host + ", loginPort=" + loginPort
                + ", gamePort=" + gamePort + ")";
    }
}
