// Stand-in for React Native, the host that loads this library: only what the library calls. A real app brings React Native itself.
package com.facebook.react.bridge;

public interface Promise {
    /**
     * React Native's Promise also has reject methods; this stub has none.
     */
    void resolve(Object value);
}
