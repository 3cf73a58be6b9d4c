package com.rsa.ace.techservice.udpserver;

import com.rsa.authagent.authapi.AuthSessionFactory;

import java.nio.ByteBuffer;

public class VersionInfo {
    private byte major;
    private byte minor;
    private byte patch;
    private byte build;

    public VersionInfo(ByteBuffer in) {
        major = in.get();
        minor = in.get();
        patch = in.get();
        build = in.get();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(0x800);
        buffer.append(AuthSessionFactory.A_B_C_D(""));
        buffer.append(AuthSessionFactory.A_B_C_D(""));
        buffer.append(major);
        buffer.append(AuthSessionFactory.A_B_C_D(""));
        buffer.append(minor);
        buffer.append(AuthSessionFactory.A_B_C_D(""));
        buffer.append(patch);
        buffer.append(AuthSessionFactory.A_B_C_D(""));
        return buffer.toString();
    }

}
