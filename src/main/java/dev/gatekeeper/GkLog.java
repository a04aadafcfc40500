/*
 * A small logging interface with info, warn and error levels that the core writes through. The
 * console() factory gives a fallback that writes every level to standard output with a
 * "[gatekeeper]" prefix.
 */
package dev.gatekeeper;

/** Minimal logging adapter. */
public interface GkLog {
    void info(String message);

    void warn(String message);

    void error(String message, Throwable cause);

    static GkLog console() {
        return new GkLog() {
            @Override
            public void info(String m) {
                System.out.println("[gatekeeper] " + m);
            }

            @Override
            public void warn(String m) {
                System.out.println("[gatekeeper] WARN " + m);
            }

            @Override
            public void error(String m, Throwable t) {
                // The cause may be null; only the message line is printed in that case.
                System.out.println("[gatekeeper] ERROR " + m);
                if (t != null) t.printStackTrace(System.out);
            }
        };
    }
}
