package com.fenvalix.store;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Starts the stand-in store server (stubs/server/StoreServer.java) for tests, unless one already listens. */
final class Servers {
    private static final File ROOT = new File(System.getProperty("user.dir"));

    /** Makes sure https://store.example/update/featured.json answers (127.0.0.1:443, see stubs/hosts). */
    static synchronized void ensure() {
        if (listening()) return;
        File log = new File(ROOT, "target/stub-server.log");
        log.getParentFile().mkdirs();
        try {
            // its own process, left running for later test runs
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/server/StoreServer.java")
                    .directory(ROOT).redirectErrorStream(true).redirectOutput(log).start();
            for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
                if (listening()) return; // it listens only once it is ready
                if (!p.isAlive()) throw new IllegalStateException("stand-in server stopped, see " + log);
            }
        } catch (java.io.IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the stand-in server, see " + log, e);
        }
        throw new IllegalStateException("stand-in server not ready after 60 s, see " + log);
    }

    /** A state file of the running server (target/stub-state), read again on every request. */
    static File state(String name) {
        return new File(new File(ROOT, "target/stub-state"), name);
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Servers() {}
}
