// Stand-in for the SR7 vendor SDK and its handheld reader: receives link state changes.
package com.rscja.deviceapi.interfaces;

public interface ConnectionStatusCallback<T> {
    void getStatus(ConnectionStatus status, T device);
}
