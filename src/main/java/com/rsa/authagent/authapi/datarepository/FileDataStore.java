/*
 * Reads and writes the whole content of one file as bytes and reports its modification time. Each
 * method opens its own stream in try-with-resources, so it is closed on return or throw. Missing
 * files and security denials become DataStoreException.
 */
package com.rsa.authagent.authapi.datarepository;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDataStore implements DataStore {

    public static byte[] EMPTY_BYTES = new byte[0];

    private File file;

    public FileDataStore(String fileName) {
        this.file = new File(fileName);
    }

    public byte[] readBytes() throws DataStoreException {
        try (FileInputStream stream = new FileInputStream(file)) {
            long length = file.length();
            // An array can hold at most Integer.MAX_VALUE bytes, so a longer file is rejected
            // before allocating.
            if (length > Integer.MAX_VALUE) {
                throw new DataStoreException(AuthSessionFactory.xorDecode("") + file.getName());
            }
            byte[] bytes = new byte[(int)length];
            stream.read(bytes);
            return bytes;
        } catch (FileNotFoundException ex) {
            throw new DataStoreException(ex.getMessage());
        } catch (SecurityException ex) {
            throw new DataStoreException(ex.getMessage());
        } catch (IOException ex) {
            AgentDebugger.trace(ex.getMessage());
            throw new DataStoreException(ex.getMessage());
        }
    }

    public int readInto(byte[] buffer) throws DataStoreException {
        int bytesRead = -1;

        try (FileInputStream stream = new FileInputStream(file)) {
            // One read call gives up to buffer.length bytes, or -1 at end of file, so an empty
            // file yields -1.
            bytesRead = stream.read(buffer);
        } catch (FileNotFoundException ex) {
            throw new DataStoreException(ex.getMessage());
        } catch (SecurityException ex) {
            throw new DataStoreException(ex.getMessage());
        } catch (IOException ex) {
            AgentDebugger.trace(ex.getMessage());
            // Unlike the other methods, an I/O error here is only traced and reported as -1, not
            // thrown.
            bytesRead = -1;
        }

        return bytesRead;
    }

    public void writeBytes(byte[] bytes) throws DataStoreException {
        // FileOutputStream truncates an existing file, so these bytes replace its whole content.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        } catch (FileNotFoundException ex) {
            throw new DataStoreException(ex.getMessage());
        } catch (SecurityException ex) {
            throw new DataStoreException(ex.getMessage());
        } catch (IOException ex) {
            throw new DataStoreException(ex.getMessage());
        }
    }

    public long getLastModified() {
        // File.lastModified gives 0 for a missing or unreadable file.
        return this.file.lastModified();
    }
}
