/*
 * Wraps a UDP datagram's bytes, length, remote address and port so they can be Java-serialized,
 * while the DatagramPacket itself is transient and is rebuilt on demand. Fields and the live
 * packet are kept in step in both directions: getters copy values out of the packet when one
 * exists, and setters push address and port into it. Before serialization and printing, address
 * and port are pulled from the packet so the written form matches it. After deserialization the
 * packet is null until getPacket recreates it.
 */
package com.rsa.ace.techservice.udpserver;

import com.rsa.ace.techservice.util.HexUtil;
import com.rsa.authagent.authapi.AuthSessionFactory;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class AuthEnvelope implements Serializable {
    /**
     * Transient, so null after deserialization; every accessor checks it before use.
     */
    private transient DatagramPacket packet = null;
    private byte[] data = null;
    private int length = 0;
    private InetAddress address = null;
    private int port = 0;

    public AuthEnvelope() {
    }

    public AuthEnvelope(byte[] data, int length, InetAddress address, int port) throws AuthException {
        this.data = data;
        this.length = length;
        this.address = address;
        this.port = port;
        // Builds the packet eagerly, so a bad length or array fails here as an AuthException
        // rather than on first send.
        this.createPacket();
    }

    public AuthEnvelope(byte[] data, int length) throws AuthException {
        // A null address with port 0 makes createPacket build an unaddressed packet.
        this(data, length, (InetAddress) null, 0);
    }

    private void createPacket() throws AuthException {
        if (this.packet == null) {
            try {
                // Both must be unset for the unaddressed form; a null address with a positive port
                // goes to the addressed constructor. Any exception from DatagramPacket, such as a
                // length larger than the array, is wrapped in AuthException.
                if (this.address == null && this.port <= 0) {
                    this.packet = new DatagramPacket(this.data, this.length);
                } else {
                    this.packet = new DatagramPacket(this.data, this.length, this.address, this.port);
                }
            } catch (Exception e) {
                throw new AuthException(AuthSessionFactory.xorDecode(""), e);
            }
        }

    }

    public DatagramPacket getPacket() throws AuthException {
        if (this.packet == null) {
            this.createPacket();
        }

        // Each call returns a fresh DatagramPacket over the same data array, offset and length.
        // Callers therefore can't change the stored packet's address or port, though writes into
        // the array are shared.
        return this.packet.getAddress() == null ? new DatagramPacket(this.packet.getData(), this.packet.getOffset(), this.packet.getLength()) : new DatagramPacket(this.packet.getData(), this.packet.getOffset(), this.packet.getLength(), this.packet.getAddress(), this.packet.getPort());
    }

    public InetAddress getAddress() {
        if (this.packet != null) {
            this.address = this.packet.getAddress();
        }

        return this.address;
    }

    public int getPort() {
        if (this.packet != null) {
            this.port = this.packet.getPort();
        }

        return this.port;
    }

    public byte[] getData() {
        if (this.packet != null) {
            this.data = this.packet.getData();
        }

        return this.data;
    }

    public int getLength() {
        if (this.packet != null) {
            this.length = this.packet.getLength();
        }

        return this.length;
    }

    /**
     * Only address and port are refreshed; the data and length fields are left as they are.
     */
    private void syncFields() {
        this.getAddress();
        this.getPort();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        this.syncFields();
        out.defaultWriteObject();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(128);
        this.syncFields();
        buf.append(AuthSessionFactory.xorDecode(""));
        if (this.address != null) {
            buf.append(this.address.getHostAddress());
        } else {
            buf.append(AuthSessionFactory.xorDecode("oomg"));
        }

        buf.append(AuthSessionFactory.xorDecode("") + this.port);
        // Shows the data from offset 0 with a count of 30 through HexUtil.
        buf.append(AuthSessionFactory.xorDecode("") + HexUtil.hexString(this.data, 0, 30));
        buf.append(AuthSessionFactory.xorDecode("") + this.length);
        buf.append(AuthSessionFactory.xorDecode("^"));
        return buf.toString();
    }

    public void setAddress(InetAddress address) {
        this.address = address;
        if (this.packet != null) {
            this.packet.setAddress(address);
        }

    }

    public void setPort(int port) {
        this.port = port;
        if (this.packet != null) {
            this.packet.setPort(port);
        }

    }
}
