// Stand-in for the security framework's filtered object stream: it resolves only the one class it is told.
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ITOMObjectInputStream extends ObjectInputStream {
    private String className;

    public ITOMObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!desc.getName().equals(className)) {
            throw new InvalidClassException(desc.getName(), "not the class this stream accepts");
        }
        return super.resolveClass(desc);
    }
}
