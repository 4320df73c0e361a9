// Stand-in for React Native, the host that loads this library: only what the library calls. A real app brings React Native itself.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * Ignores reactContext, which React Native keeps for getReactApplicationContext().
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
