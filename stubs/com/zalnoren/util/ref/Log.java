/*
 * STAND-IN for the gateway platform's Log, which cannot be had: prints each entry to standard
 * output with the bundle's name.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

public class Log {

    private final String name;

    public Log(BundleContext bc) {
        name = bc.getBundle().getSymbolicName();
    }

    public void info(String message) {
        print("INFO", message, null);
    }

    public void debug(String message, Throwable t) {
        print("DEBUG", message, null);
    }

    public void warning(String message, Throwable t) {
        print("WARNING", message, t);
    }

    public void error(String message, Throwable t) {
        print("ERROR", message, t);
    }

    private void print(String level, String message, Throwable t) {
        System.out.println("[" + name + "] " + level + " " + message + (t == null ? "" : " " + t));
    }
}
