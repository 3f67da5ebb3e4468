/*
 * STAND-IN for the gateway platform's DB service interface, which cannot be had: values are kept
 * under key paths such as {"Uploads", type, id}.
 */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

public interface DB {

    /** Fills value from what is stored under key; IOException when nothing is stored. */
    void getValue(String[] key, Externalizable value) throws IOException;

    void setValue(String[] key, Externalizable value, byte flags) throws IOException;

    void delete(String[] key) throws IOException;

    /** The names of the children of key; empty when there are none. */
    String[] list(String[] key, byte flags) throws IOException;

    boolean isPresent(String[] key) throws IOException;
}
