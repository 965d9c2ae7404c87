/* Stand-in for the aion framework's logger: messages with {} placeholders, written through java.util.logging. */
package com.company.aion;

import java.util.logging.Level;

import javax.enterprise.context.Dependent;

@Dependent
public class Logger {

    private final java.util.logging.Logger delegate = java.util.logging.Logger.getLogger("com.company.aion");

    public static Logger getLogger() {
        return new Logger();
    }

    public void trace(String message, Object... args) {
        log(Level.FINEST, message, args);
    }

    public void debug(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    private void log(Level level, String message, Object... args) {
        delegate.log(level, () -> String.format(message.replace("{}", "%s"), args));
    }
}
