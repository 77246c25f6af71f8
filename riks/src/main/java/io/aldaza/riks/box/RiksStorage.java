/*
 * Declares saving an arbitrary object to a path and loading it back.
 */
package io.aldaza.riks.box;

import java.io.IOException;

public interface RiksStorage {
    public boolean save(Object object, String path) throws IOException;
    public Object load(String path) throws IOException, ClassNotFoundException;
}
