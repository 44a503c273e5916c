// Stand-in for the SR7 vendor SDK and its handheld reader: one tag read, as hex strings.
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private final String pc;
    private final String epc;
    private final String rssi;
    private String tid;
    private String user;
    private String reserved;

    public UHFTAGInfo(String pc, String epc, String tid, String user, String rssi) {
        this.pc = pc;
        this.epc = epc;
        this.tid = tid;
        this.user = user;
        this.rssi = rssi;
    }

    public String getPc() {
        return pc;
    }

    public String getEPC() {
        return epc;
    }

    public String getRssi() {
        return rssi;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }
}
