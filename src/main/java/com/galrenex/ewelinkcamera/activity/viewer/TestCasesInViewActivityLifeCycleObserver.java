/*
 * Lifecycle observer whose onCreate only forwards to the interface default, which does nothing, so
 * attaching it changes no behaviour of the screen.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

class TestCasesInViewActivityLifeCycleObserver implements DefaultLifecycleObserver {
    private static final String TAG = TestCasesInViewActivityLifeCycleObserver.class.getSimpleName();
    private final static boolean TEST_STATICWORK = false;

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }
}
