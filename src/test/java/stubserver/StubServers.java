/*
 * For the start and the tests: starts the stand-in server of stubs/server once per JVM on a free loopback port
 * and points the app at it through the system property privirel.server (read by PrivirelEnvironment).
 */
package stubserver;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StubServers {
    private StubServers() {
    }

    /** Starts the server unless privirel.server is already set, and returns its URL; it logs to target/stub-server.log. */
    public static synchronized String start() {
        String url = System.getProperty("privirel.server");
        if (url != null) return url;
        try {
            PrintStream log = new PrintStream(new FileOutputStream("target/stub-server.log", true), true, StandardCharsets.UTF_8);
            url = StubServer.start(0, Paths.get("stubs/server/data"), log).url();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("privirel.server", url);
        return url;
    }

    /** Tests only: payments answer paid (true) or unpaid (false, the default). */
    public static void setPaid(boolean paid) {
        ((AtomicBoolean) System.getProperties().get(Account.PAID_SWITCH)).set(paid);
    }
}
