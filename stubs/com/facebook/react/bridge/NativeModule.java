// Stand-in for React Native: a module that JS calls by name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
