/*
 * Hands React Native one native module, a FilesPickerModule built on the given context, and no
 * view managers.
 */
package com.jalrilin.nativeModules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Listed by the React Native app; its host creates the "FilesPicker" module through it. */
public class FilesPickerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // FilesPickerExample casts element 0 of this list to FilesPickerModule, so the module must
        // stay first.
        return Collections.<NativeModule>singletonList(new FilesPickerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
