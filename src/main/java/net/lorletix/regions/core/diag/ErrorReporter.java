package net.lorletix.regions.core.diag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every unexpected exception is logged with an incident id; the per-signature
 * cooldown keeps a repeated error from flooding the console.
 */
public final class ErrorReporter {

    private final Logger logger;
    private final Map<String, Long> lastLogged = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile String lastId = "-";
    private volatile String lastMessage = "-";

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    /**
     * Records an error and returns the incident id. The stack trace is logged
     * at most once a minute per signature.
     */
    public String report(Throwable error, String context) {
        // The id is the hex counter followed by the hex of the clock's low 12 bits (0–FFF),
        // uppercased. Example: counter 26 and low bits 0x0A7 give "SR-1AA7".
        String id = "SR-" + Integer.toHexString(counter.incrementAndGet()).toUpperCase()
                + Integer.toHexString((int) (System.currentTimeMillis() & 0xFFF)).toUpperCase();
        lastId = id;
        lastMessage = context + ": " + error.getClass().getSimpleName() + " " + error.getMessage();
        // The signature is context, exception class and top stack frame, so the same exception
        // thrown from a different place is logged separately.
        String signature = context + "|" + error.getClass().getName() + "|"
                + (error.getStackTrace().length > 0 ? error.getStackTrace()[0].toString() : "?");
        long now = System.currentTimeMillis();
        Long previous = lastLogged.get(signature);
        // A repeat within 60 s still gets an id and updates lastId and lastMessage; only the log
        // line is skipped.
        if (previous == null || now - previous > 60_000) {
            lastLogged.put(signature, now);
            logger.log(Level.SEVERE, "[" + id + "] " + context, error);
        }
        return id;
    }

    public String lastId() { return lastId; }

    public String lastMessage() { return lastMessage; }

    public int count() { return counter.get(); }
}
