package beldetia.jchem.cartridge.sharedorajcsrv.rmi.client;

/**
 * The address of a JChem Server: the host and the port of its RMI registry, written "host:port".
 */
public class RmiServerDesc {

    private final String host;

    private final int port;

    /**
     * @param hostAndPort "host:port"
     */
    public RmiServerDesc(String hostAndPort) {
        int colonPos = hostAndPort.lastIndexOf(':');
        if (colonPos < 0) {
            throw new IllegalArgumentException("host:port expected: " + hostAndPort);
        }
        this.host = hostAndPort.substring(0, colonPos);
        this.port = Integer.parseInt(hostAndPort.substring(colonPos + 1));
    }

    public RmiServerDesc(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
