package talveno;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in server (stubs/StandInServer.java) for tests that reach the real host names,
 * unless something already listens on 127.0.0.1:443.
 */
public final class StandIn {

    private static final long START_TIMEOUT_MS = 90_000;

    private static Process server;

    private StandIn() {
    }

    public static synchronized void ensureRunning() {
        if (listening()) {
            return;
        }
        // A live process that is still booting is not started again, only waited for below.
        if (server == null || !server.isAlive()) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            try {
                // Giving java a .java file compiles and runs it in one step; stdout is discarded
                // while stderr shows in the test output.
                server = new ProcessBuilder(java, "stubs/StandInServer.java")
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.INHERIT)
                        .start();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the stand-in server stubs/StandInServer.java", e);
            }
            Process started = server;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        }
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (!listening()) {
            // A process that has exited ends the wait at once with its exit code instead of after
            // the full 90 s.
            if (!server.isAlive()) {
                throw new IllegalStateException("the stand-in server stopped with exit code " + server.exitValue());
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the stand-in server does not listen on 127.0.0.1:443 after "
                        + START_TIMEOUT_MS / 1000 + " s");
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before throwing so the caller can still see it.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for the stand-in server", e);
            }
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // A connect within 500 ms counts as listening; a refused or timed-out connect lands in
            // the catch and means not yet.
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
