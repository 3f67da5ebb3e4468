/*
 * Test helper: starts the bundles of target/bundle in an embedded Felix, as the README's start
 * does, with the stand-ins' folders under one temporary folder. The bundles' classes are not the
 * test's own, so the service and the data classes are reached by reflection.
 */
package com.zalnoren.mprm.gateway.filetransfer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

class Gateway {

    /**
     * Holds the db, backend, downloads, felix-cache and local folders; it is kept across stop()
     * and start(), so a restarted framework finds the same DB files.
     */
    final File dir;
    /**
     * The handler registered in start() appends every event whose topic is under mprm/file/; tests
     * take them in arrival order with event().
     */
    final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
    /**
     * Replaced by each start(), so after stop() a new framework is built on the same storage
     * folder.
     */
    Framework framework;

    /**
     * These system properties are process-wide and must be set before start(), since FileDB and
     * Backend read their folder properties when their bundles construct them.
     */
    Gateway() throws Exception {
        dir = Files.createTempDirectory("gateway").toFile();
        System.setProperty("stub.db.dir", new File(dir, "db").getPath());
        System.setProperty("stub.backend.dir", new File(dir, "backend").getPath());
        System.setProperty("prm.filetransfer.download.dir", new File(dir, "downloads").getPath());
        // Backend treats a file type without a folder as unknown, so the logs type needs its
        // folder before any transfer.
        new File(dir, "backend/logs").mkdirs();
        start();
    }

    void start() throws Exception {
        Properties conf = new Properties();
        // A relative path, so the tests must run with the project folder as working directory.
        try (FileInputStream in = new FileInputStream("conf/config.properties")) {
            conf.load(in);
        }
        Map<String, String> config = new HashMap<>();
        // newFramework takes a String-to-String map, so the loaded Properties are copied over
        // before the overrides below are added.
        conf.stringPropertyNames().forEach(name -> config.put(name, conf.getProperty(name)));
        config.put("org.osgi.framework.storage", new File(dir, "felix-cache").getPath());
        // The system bundle exports the event package from the classpath, so the EventHandler and
        // Event types the test uses are the ones the bundles see.
        config.put("org.osgi.framework.system.packages.extra", "org.osgi.service.event;version=1.4.0");
        // Keeps the Gogo shell from starting an interactive console that would wait on standard
        // input.
        config.put("gosh.args", "--nointeractive");
        framework = new FrameworkFactory().newFramework(config);
        // init() gives a bundle context before anything runs, so bundles are installed and the
        // handler registered before framework.start(); events posted while bundles start, such as
        // those of pending tasks, are therefore not lost.
        framework.init();
        AutoProcessor.process(config, framework.getBundleContext());
        Hashtable<String, Object> topics = new Hashtable<>();
        topics.put(EventConstants.EVENT_TOPIC, "mprm/file/*");
        framework.getBundleContext().registerService(EventHandler.class.getName(), (EventHandler) events::add, topics);
        framework.start();
        // Waits up to 10 seconds for the manager service; start() returns even if it never
        // appears, and manager() then gives null.
        long end = System.currentTimeMillis() + 10000;
        while (manager() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    void stop() throws Exception {
        framework.stop();
        // Waits up to 10 seconds so that bundles have finished stopping before a later start()
        // reuses the same storage and DB files.
        framework.waitForStop(10000);
    }

    Object manager() {
        BundleContext bc = framework.getBundleContext();
        try {
            // All references: the test's own copy of the interface is not the bundle's.
            ServiceReference<?>[] refs = bc.getAllServiceReferences(FileTransferManager.class.getName(), null);
            // getAllServiceReferences gives null when no service is registered, which
            // FrameworkTest relies on after stopping the bundle; otherwise the first reference's
            // service is returned.
            return refs == null ? null : bc.getService(refs[0]);
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws IllegalArgumentException with the name when no installed bundle has that symbolic
     * name.
     */
    Bundle bundle(String symbolicName) {
        for (Bundle bundle : framework.getBundleContext().getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        throw new IllegalArgumentException(symbolicName);
    }

    /** A new instance of one of the project bundle's classes. */
    Object create(String className) throws Exception {
        // Loading through the bundle gives the bundle's own class; an instance of the test's
        // classpath copy would be a different class to the manager.
        return bundle("com.zalnoren.mprm.gateway.filetransfer").loadClass(className).getConstructor().newInstance();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> descriptor(String type, String id, String target) throws Exception {
        // Depends on FileDescriptor being a Map. The target key is left out when target is null,
        // which TransferTest uses for a download without a target.
        Map<String, Object> fd = (Map<String, Object>) create("com.zalnoren.mprm.data.filetransfer.FileDescriptor");
        fd.put("file.type", type);
        fd.put("file.id", id);
        if (target != null) {
            fd.put("target", target);
        }
        return fd;
    }

    /** Calls the public method of that name which takes as many arguments. */
    static Object call(Object target, String name, Object... args) throws Throwable {
        // Matches by name and argument count only, with no check on parameter types; if two public
        // overloads take as many arguments, whichever getMethods lists first is called.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Rethrows the method's own exception, so callers can catch the manager's
                    // IOException directly instead of InvocationTargetException.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void set(Object target, String field, Object value) throws Exception {
        // Only public fields are found; any other name throws NoSuchFieldException.
        target.getClass().getField(field).set(target, value);
    }

    Event event() throws InterruptedException {
        // Gives null after 10 seconds without an event, so a caller that reads a property from it
        // then fails with NullPointerException.
        return events.poll(10, TimeUnit.SECONDS);
    }

    /** Whether the file is gone within 10 seconds: a task is removed after its event is posted. */
    static boolean gone(File file) throws InterruptedException {
        // At most 200 polls of 50 ms, which is the 10 seconds.
        for (int i = 0; i < 200 && file.exists(); i++) {
            Thread.sleep(50);
        }
        return !file.exists();
    }

    File db(String... key) {
        // Joins the parts without the URL-encoding FileDB applies, so the path matches only for
        // parts that encoding leaves unchanged, such as Uploads, logs and local.txt.
        return new File(new File(dir, "db"), String.join(File.separator, key));
    }
}
