// Stand-in for Paper's console logging of a plugin logger (PluginLogger): "[time LEVEL] [Name] message" on standard error,
// so standard output keeps only what players and the console receive.
package net.lorletix.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

final class StandinLog extends Handler {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final String name;

    StandinLog(String name) {
        this.name = name;
    }

    @Override
    public void publish(LogRecord record) {
        StringBuilder line = new StringBuilder("[").append(LocalTime.now().format(TIME)).append(' ')
                .append(record.getLevel().getName()).append("] [").append(name).append("] ").append(record.getMessage());
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(System.lineSeparator()).append(trace);
        }
        System.err.println(line);
    }

    @Override
    public void flush() {
        System.err.flush();
    }

    @Override
    public void close() {
    }
}
