/*
 * A logging facade whose factory picks one of two implementations. LogcatLogger writes to Android
 * logcat and, except for long debug or info messages, also to slf4j, while Slf4jLogger writes only
 * to slf4j. forClass makes the choice from the static verbose flag at the moment it runs, so
 * loggers held in static fields keep the type chosen when their class loaded, even if setVerbose
 * changes later. Each instance puts the simple class name in front of its messages.
 */
package via.rider.util;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import via.rider.frontend.request.ApiRequest;

public abstract class ViaLogger {

    private String tag;
    private String prefix;
    private Logger logger;
    /**
     * Read only by forClass; changing it affects only loggers created afterwards.
     */
    private static boolean verbose;

    public abstract void debug(String message);

    public abstract void errorWithThrowable(String message, Throwable throwable);

    public abstract void warn(String message);

    public abstract void info(String message);

    public abstract void error(String message);

    public abstract void trace(String message);

    /**
     * The most detailed level, the same as trace.
     */
    public void verbose(String message) {
        trace(message);
    }

    public static void setVerbose(boolean verbose) {
        ViaLogger.verbose = verbose;
    }

    public static ViaLogger forClass(Class<?> clazz) {
        // A null class fails at once with a NullPointerException.
        if (clazz == null) {
            throw new NullPointerException();
        }

        return verbose ? new LogcatLogger(clazz.getName()) : new Slf4jLogger(clazz.getName());
    }

    public ViaLogger(String className) {
        // Keeps the text after the last dot, so "a.b.Foo" becomes "Foo"; a name without dots is
        // kept whole.
        tag = className.substring(className.lastIndexOf('.') + 1);
        this.prefix = "ViaLogger ";
        // Every instance uses the slf4j logger named after ApiRequest, whatever class it was
        // created for; the tag in each message tells the sources apart.
        this.logger = LoggerFactory.getLogger(ApiRequest.class);
    }

    protected String getPrefix() {
        return prefix;
    }

    protected String getTag() {
        return tag;
    }

    protected Logger getLogger() {
        return logger;
    }

    public static class LogcatLogger extends ViaLogger {

        private LogcatLogger(String className) {
            super(className);
        }

        /**
         * Added to the logcat tag so that lines from different threads can be told apart.
         */
        private String currentThreadName() {
            return Thread.currentThread().getName();
        }

        @Override
        public void debug(String message) {
            // Logcat truncates long entries, so messages over 4000 characters are written in
            // 4000-character pieces: 9000 characters give chunkCount 2 and pieces 0..4000,
            // 4000..8000 and 8000..9000. These long messages are not sent to slf4j.
            if (message.length() > 4000) {
                int chunkCount = message.length() / 4000;

                for (int i = 0; i <= chunkCount; i++) {
                    int max = 4000 * (i + 1);
                    if (max >= message.length()) {
                        Log.d(getTag() + ": " + currentThreadName(), getPrefix() + message.substring(4000 * i));
                    } else {
                        Log.d(getTag() + ": " + currentThreadName(), getPrefix() + message.substring(4000 * i, max));
                    }
                }
            } else {
                Log.d(getTag() + ": " + currentThreadName(), getPrefix() + message);
                getLogger().debug(getTag() + " " + message);
            }
        }

        @Override
        public void warn(String message) {
            Log.w(getTag() + ": " + currentThreadName(), getPrefix() + message);
            getLogger().warn(getTag() + " " + message);
        }

        @Override
        public void info(String message) {
            // Uses the same chunking as debug, and long messages again skip slf4j.
            if (message.length() > 4000) {
                int chunkCount = message.length() / 4000;

                for (int i = 0; i <= chunkCount; i++) {
                    int max = 4000 * (i + 1);
                    if (max >= message.length()) {
                        Log.i(getTag() + ": " + currentThreadName(), getPrefix() + message.substring(4000 * i));
                    } else {
                        Log.i(getTag() + ": " + currentThreadName(), getPrefix() + message.substring(4000 * i, max));
                    }
                }
            } else {
                Log.i(getTag() + ": " + currentThreadName(), getPrefix() + message);
                getLogger().info(getTag() + " " + message);
            }
        }

        @Override
        public void error(String message) {
            Log.e(getTag() + ": " + currentThreadName(), getPrefix() + message);
            getLogger().error(getTag() + " " + message);
        }

        @Override
        public void errorWithThrowable(String message, Throwable throwable) {
            Log.e(getTag() + ": " + currentThreadName(), getPrefix() + message, throwable);
            // slf4j gets the stack trace as text after a newline, not the throwable itself.
            getLogger().error(getTag() + " " + message + "\n" + Log.getStackTraceString(throwable));
        }

        @Override
        public void trace(String message) {
            Log.v(getTag() + ": " + currentThreadName(), getPrefix() + message);
            getLogger().trace(getTag() + " " + message);
        }
    }

    /**
     * Sends every level to slf4j only, with the tag in front of the message and no thread name.
     */
    public static class Slf4jLogger extends ViaLogger {

        public Slf4jLogger(String className) {
            super(className);
        }

        @Override
        public void debug(String message) {
            getLogger().debug(getTag() + " " + message);
        }

        @Override
        public void warn(String message) {
            getLogger().warn(getTag() + " " + message);
        }

        @Override
        public void info(String message) {
            getLogger().info(getTag() + " " + message);
        }

        @Override
        public void error(String message) {
            getLogger().error(getTag() + " " + message);
        }

        @Override
        public void errorWithThrowable(String message, Throwable throwable) {
            getLogger().error(getTag() + " " + message + "\n" + Log.getStackTraceString(throwable));
        }

        @Override
        public void trace(String message) {
            getLogger().trace(getTag() + " " + message);
        }
    }
}
