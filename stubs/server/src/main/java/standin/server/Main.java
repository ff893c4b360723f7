// Stand-in for the server: command-line entry point; runs in the current folder and reads console lines from standard input.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() { }

    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(new File("").getAbsoluteFile());
        server.loadPlugins();
        server.enablePlugins();
        server.print("Done! Console: join <name> [op], quit <name>, stop, or a command.");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; server.isRunning() && (line = in.readLine()) != null; ) {
                    try {
                        server.console(line);
                    } catch (RuntimeException e) {
                        if (server.isRunning()) e.printStackTrace(System.out);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            server.shutdown();
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.awaitStop();
        System.exit(0);
    }
}
