// Stand-in for the old JSSE provider class (gone from Java 17): named like the built-in one, so adding it changes nothing.
package com.sun.net.ssl.internal.ssl;

public class Provider extends java.security.Provider {
    public Provider() {
        super("SunJSSE", "17", "Stand-in named like the built-in JSSE provider");
    }
}
