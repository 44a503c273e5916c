// Stand-in for the SR7 vendor SDK and its handheld reader: the link state the reader reports.
package com.rscja.deviceapi.interfaces;

public enum ConnectionStatus {
    CONNECTED,
    DISCONNECTED
}
