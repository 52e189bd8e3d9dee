// Stand-in for React Native's bridge type (the JavaScript host is not part of this project).
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A JavaScript array as native code reads it. */
public interface ReadableArray {
    int size();

    boolean getBoolean(int index);

    int getInt(int index);

    String getString(int index);

    ReadableArray getArray(int index);

    ReadableMap getMap(int index);

    ArrayList<Object> toArrayList();
}
