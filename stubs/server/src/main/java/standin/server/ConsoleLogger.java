// Stand-in for the server: a logger that prints "[Name] message" on the stand-in console.
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

final class ConsoleLogger extends Logger {
    private static final SimpleFormatter FORMAT = new SimpleFormatter();
    private final StandInServer server;
    private final String prefix;

    ConsoleLogger(StandInServer server, String name, String prefix) {
        super(name, null);
        this.server = server;
        this.prefix = prefix;
        setUseParentHandlers(false);
    }

    @Override public void log(LogRecord r) {
        if (!isLoggable(r.getLevel())) return;
        String level = r.getLevel() == Level.INFO ? "" : "[" + r.getLevel().getName() + "] ";
        server.print(level + prefix + FORMAT.formatMessage(r));
        if (r.getThrown() != null) {
            StringWriter w = new StringWriter();
            r.getThrown().printStackTrace(new PrintWriter(w));
            server.print(w.toString().stripTrailing());
        }
    }
}
