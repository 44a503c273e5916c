// Stand-in for the SR7 vendor SDK and its handheld reader: receives the reader's trigger key.
package com.rscja.deviceapi.interfaces;

public interface KeyEventCallback {
    void onKeyDown(int keyCode);

    void onKeyUp(int keyCode);
}
