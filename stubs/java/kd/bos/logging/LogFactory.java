// Stand-in for the host platform: loggers write errors to stderr and drop the rest.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> c) {
        return getLog(c.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            public void info(String msg) {
            }

            public void info(String msg, Object... args) {
            }

            public void warn(String msg) {
            }

            public void warn(String msg, Object... args) {
            }

            public void error(String msg) {
                System.err.println("[" + name + "] " + msg);
            }

            public void error(String msg, Throwable t) {
                System.err.println("[" + name + "] " + msg + ": " + t);
            }

            public void error(Throwable t) {
                System.err.println("[" + name + "] " + t);
            }

            // The arguments are dropped in this stub, unlike the platform logger, which formats
            // them into the message's placeholders.
            public void error(String msg, Object... args) {
                System.err.println("[" + name + "] " + msg);
            }

            public void debug(String msg) {
            }

            public void debug(String msg, Object... args) {
            }

            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
