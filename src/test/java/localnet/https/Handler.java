package localnet.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The test JVM's https (named by java.protocol.handler.pkgs in the pom): every https page, such as
 * a channel page, is fetched over http from the tests' local server instead of the network.
 */
public class Handler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", "127.0.0.1", Integer.getInteger("localnet.port"), url.getFile()).openConnection();
    }
}
