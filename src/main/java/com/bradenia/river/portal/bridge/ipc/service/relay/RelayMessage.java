package com.bradenia.river.portal.bridge.ipc.service.relay;

import java.nio.ByteBuffer;

/**
 * Version 1 relay message: the gateway's gid, the mobile's token and the relayed data. RelayCodec
 * turns it into and out of a ServiceMessage's servicePack.
 */
public class RelayMessage implements IRelayMessage {
    private static final int VERSION = 1;

    private long gid;
    private String mobiletoken;
    private ByteBuffer data;

    public RelayMessage() {
    }

    public RelayMessage(long gid, String mobiletoken, ByteBuffer data) {
        this.gid = gid;
        this.mobiletoken = mobiletoken;
        this.data = data;
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getMobiletoken() {
        return mobiletoken;
    }

    public void setMobiletoken(String mobiletoken) {
        this.mobiletoken = mobiletoken;
    }

    public ByteBuffer getData() {
        return data;
    }

    public void setData(ByteBuffer data) {
        this.data = data;
    }
}
