package net.weltelin.skilltron;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether the app's API host accepts a connection within a short time. The host and port
 * are BuildConfig.API_URL and 443 unless the system properties skilltron.api.host and
 * skilltron.api.port name others.
 */
public class ConnectivityHelper {

    private static final int TIMEOUT_MS = 1500;

    public static boolean isReachable() {
        String host = System.getProperty("skilltron.api.host", BuildConfig.API_URL);
        int port = Integer.getInteger("skilltron.api.port", 443);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
