/*
 * STAND-IN for the gateway platform's DB service, which cannot be had. Its bundle activator
 * registers it; each value is a file under the folder named by the system property stub.db.dir
 * (default "db"), one folder level per key part, so values outlive a restart. The flags are not
 * used.
 */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class FileDB implements DB, BundleActivator {

    private final File root = new File(System.getProperty("stub.db.dir", "db"));

    public void start(BundleContext bc) {
        bc.registerService(DB.class.getName(), this, null);
    }

    public void stop(BundleContext bc) {
    }

    private File file(String[] key) {
        File file = root;
        for (String part : key) {
            file = new File(file, URLEncoder.encode(part, StandardCharsets.UTF_8));
        }
        return file;
    }

    public synchronized void getValue(String[] key, Externalizable value) throws IOException {
        File file = file(key);
        if (!file.isFile()) {
            throw new IOException("No value stored under " + file);
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            value.readObject(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public synchronized void setValue(String[] key, Externalizable value, byte flags) throws IOException {
        File file = file(key);
        file.getParentFile().mkdirs();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            value.writeObject(out);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public synchronized void delete(String[] key) {
        file(key).delete();
    }

    public synchronized String[] list(String[] key, byte flags) {
        String[] names = file(key).list();
        if (names == null) {
            return new String[0];
        }
        for (int i = 0; i < names.length; i++) {
            names[i] = URLDecoder.decode(names[i], StandardCharsets.UTF_8);
        }
        return names;
    }

    public synchronized boolean isPresent(String[] key) {
        return file(key).isFile();
    }
}
