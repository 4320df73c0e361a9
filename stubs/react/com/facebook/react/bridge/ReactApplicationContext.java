// Stand-in for React Native, the host that loads this library: only what the library calls. A real app brings React Native itself.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * React Native's class extends ReactContext.
 */
public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
