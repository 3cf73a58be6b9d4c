package com.rsa.authagent.authapi.config;

import com.rsa.ace.techservice.util.RandomSource;
import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.ciphers.BlockCipher;
import com.rsa.authagent.authapi.ciphers.CipherFactory;
import com.rsa.authagent.authapi.datarepository.DataStore;
import com.rsa.authagent.authapi.datarepository.DataStoreException;
import com.rsa.authagent.authapi.datarepository.StoreDescriptor;
import com.rsa.authagent.authapi.datarepository.StoreFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.logger.AgentLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

// ///////////////////////////////////////////////////////////////////////////////
//
// DESCRIPTION: AgentSessionCache
//
// Data stored in a binary file, from offset zero:
// - 512 bytes, containing 64 bytes padding, 16 bytes secret and
// 432 bytes padding
//
// Agent properties read by the loggers on each refresh:
// RSA_DEBUG_ENTRY - Possible values are "yes", "true"
// RSA_DEBUG_EXIT - Possible values are "yes", "true"
// RSA_DEBUG_FLOW - Possible values are "yes", "true"
// RSA_DEBUG_NORMAL - Possible values are "yes", "true"
// RSA_ENABLE_DEBUG - Possible values are "yes", "true", "no", "false"
// RSA_DEBUG_LOCATION - Possible values are "yes", "true", "no", "false"
// - debug messages will be branded with method/line location
// RSA_DEBUG_TO_CONSOLE - Possible values are "yes", "true"
// - debug messages will be directed to console
// RSA_DEBUG_TO_FILE - Possible values are "yes", "true"
// - debug messages will be directed to file.
// RSA_DEBUG_FILE - The name of the file that will store the debug log.
// RSA_LOG_FILE - The name of the file that will store authentication history.
// RSA_LOG_LEVEL - The name of the log level
// RSA_LOG_TO_CONSOLE - Possible values are "yes", "true"
// - logged messages will be directed to console
// RSA_LOG_TO_FILE - Possible values are "yes", "true"
// - logged messages will be directed to the log file
// specified above.
//


public class AgentSessionCache {
    private static final long DEFAULT_REFRESH_SECONDS = 600;  // default time between session const. refresh
    private static final long MAX_REFRESH_SECONDS = 86400;    // maximum allowed refresh seconds
    private static final long MIN_REFRESH_SECONDS = 5;        // minimum allowed refresh seconds

    private static final int BUFFER_SIZE = 512;
    private static final int SECRET_OFFSET = 64;
    private static final int KEY_LENGTH = 16;

    // minimum clock change for updating the adjustment
    private static final long REFRESH_THRESHOLD_MS = 30 * 1000;

    private byte[] cachedData = null;
    private InetAddress localAddress = null;
    private byte[] maskKey;

    private InetAddress[] addresses;

    private long timeOffset = 0;
    private boolean initialized = false;

    // the last time the const were refreshed (in milleseconds since 1/1/1970)
    private long lastRefresh;

    // the current time interval for unconditional refresh
    private long refreshIntervalMs;

    private AgentProperties properties;

    private DataStore dataStore;
    private StoreFactory storeFactory;
    private String hostName = null;

    // a strict session fails a lock request that fails
    private boolean strict = false;

    // ////////////////////////////////////////////////////////////////////////////
    //
    // AgentSessionCache
    // Purpose: Tells whether a secret is cached.
    //
    // Parms: none
    //
    // Return: false - if there is no cached data.
    //
    // ////////////////////////////////////////////////////////////////////////////
    public boolean hasCachedData() {
        return cachedData != null;
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // AgentSessionCache
    // Purpose: Gets the cached data.
    // Parms: none
    // Return: the cached data.
    //
    // ////////////////////////////////////////////////////////////////////////////
    public byte[] getCachedData() {
        if (hasCachedData()) {
            return (byte[])cachedData.clone();
        } else {
            // If there is no data, then refresh - just in case,
            // then return null.
            refresh(false);
            return null;
        }
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    // =======================
    // Session Properties
    // =======================


    public AgentProperties getProperties() {
        refresh(false);
        return properties;
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // AgentSessionCache
    // Purpose: Return the session's time offset in milliseconds as a long
    // Parms: none
    // Return: long value for the time offset
    //
    // ////////////////////////////////////////////////////////////////////////////
    private long getTimeOffset() {
        return timeOffset;
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // AgentSessionCache
    // Purpose: Update the time offset.
    // Parms: long value
    // Return: none
    //
    // ////////////////////////////////////////////////////////////////////////////
    private void updateTimeOffset(long newOffset) {
        if (!initialized || Math.abs(timeOffset - newOffset) >= REFRESH_THRESHOLD_MS) {
            initialized = true;
            timeOffset = newOffset;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // AgentSessionCache
    // Purpose: Adds the time offset to the current system time.
    // Wrap the system time call to account for the time offset
    // to the server clock.
    //
    // Parms: none
    // Return: the current session time
    //
    // ////////////////////////////////////////////////////////////////////////////
    public long getCurrentTime() throws AuthAgentException {
        return getTimeOffset() + System.currentTimeMillis();
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // AgentSessionCache
    // Purpose: Adds the time offset to the current system time.
    // Wrap the system time call to account for the time offset
    // to the server clock.
    // Parms: none
    // Return: current session time
    //
    // ////////////////////////////////////////////////////////////////////////////
    public int getCurrentTimeSeconds() throws AuthAgentException {
        long epochTime = getCurrentTime(); // Get the current time in milliseconds
        int sessionTime = (int)(epochTime / 1000); // Cast it down to an int

        return sessionTime;
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // AgentSessionCache
    // Purpose: Sets the offset number of seconds from the current time.
    //
    // Parms: seconds
    // Return: none
    //
    // ////////////////////////////////////////////////////////////////////////////
    public synchronized void setCurrentTimeSeconds(int time) {
        setCurrentTimeMillis(time * 1000L);
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // AgentSessionCache
    // Purpose: Sets the offset number of milliseconds from the current time.
    //
    // Parms: millis
    // Return: none
    //
    // ////////////////////////////////////////////////////////////////////////////
    private void setCurrentTimeMillis(long millis) {
        updateTimeOffset(millis - System.currentTimeMillis());
    }

    public InetAddress[] getAddresses() {
        return addresses;
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // AgentSessionCache
    // Purpose: Encrypts a new secret under the mask key, writes it to the
    // data store, and caches it.
    //
    // Parms: secret - the 16 byte secret
    // Return: none
    //
    // ////////////////////////////////////////////////////////////////////////////
    public synchronized void updateSecret(byte[] secret) {
        // Reject if secret is null or wrong length
        if (secret == null || secret.length != KEY_LENGTH) {
            return;
        }

        // The secret is updated on disk, and in cache. A failed disk
        // write is only logged; the cache is updated anyway.

        if (!persistSecret(secret)) {
            String message = AuthSessionFactory.xorDecode("");
            AgentLogger.warn(message);
        }

        // Now we've got to make sure that the cache has the correct secret.
        cacheSecret(secret);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // refresh
    // Purpose: Reloads the agent properties, reads the binary data file and
    // caches the secret, and resolves the local address. The session
    // refresh interval is set, and the time of refresh updated.
    //
    // Parms: force - flag to refresh even if the interval hasn't expired
    //
    // Returns: none
    //
    // ////////////////////////////////////////////////////////////////////////////
    public synchronized void refresh(boolean force) {

        // Is refresh forced?
        long fileLastModified = dataStore.getLastModified();
        if (lastRefresh < fileLastModified) {
            force = true;
        }
        if (!force) {
            long currDelta = System.currentTimeMillis() - lastRefresh;
            if (currDelta < refreshIntervalMs) {
                return;
            }
        }

        // ---------------------------
        // main refresh section
        // ---------------------------
        properties = new AgentProperties(properties.getName());
        AgentDebugger.loadAgentProperties(properties);
        AgentLogger.loadAgentProperties(properties); // refresh the logger if necessary

        loadRefreshInterval(properties);

        byte[] valToCache = encryptSecret(properties);
        if (valToCache == null) {
            String message = AuthSessionFactory.xorDecode("");
            AgentDebugger.trace(message);
        } else {
            cacheSecret(valToCache);
            Arrays.fill(valToCache, (byte)0);
        }

        localAddress = resolveLocalAddress(properties);

        if (localAddress == null) {
            String message = AuthSessionFactory.xorDecode("");
            AgentDebugger.trace(message);
        }

        lastRefresh = System.currentTimeMillis();
    }

    // ////////////////////////////////////////////////////////////////////////////
    // isInitialized
    // Purpose: Tells whether the time offset has been set.
    // ////////////////////////////////////////////////////////////////////////////
    public boolean isInitialized() {
        return initialized;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public AgentSessionCache(StoreDescriptor description) {
        initMaskKey();
        properties = description.getProperties();
        storeFactory = StoreFactory.getFactory(description.getStoreType());
        this.dataStore = storeFactory.createStore(description.getSecretPath());

        try {
            localAddress = InetAddress.getLocalHost();
            hostName = localAddress.getCanonicalHostName();

            AgentDebugger.traceFlow(AuthSessionFactory.xorDecode("") + hostName);
            addresses = InetAddress.getAllByName(hostName);
        } catch (UnknownHostException e) {
            AgentDebugger.trace(AuthSessionFactory.xorDecode("") + e.getMessage());
        }

        refresh(true);
    }

    private void initMaskKey() {
        // Build the 8 byte mask key by XORing two constants.

        int maskHigh = -2024580025;
        int maskLow = 819082728;

        int xorHigh = -1235128461;
        int xorLow = 98829008;

        long lBaseMask = ((long)maskHigh << 32) + maskLow;
        byte[] bABaseMask = new byte[8];
        ByteBuffer bbABm = ByteBuffer.wrap(bABaseMask);
        bbABm.putLong(lBaseMask);

        long lXor = ((long)xorHigh << 32) + xorLow;
        byte[] bAXor = new byte[8];
        ByteBuffer bbAXor = ByteBuffer.wrap(bAXor);
        bbAXor.putLong(lXor);

        // XOR the base mask with the second mask.
        for (int i = 0; i < bABaseMask.length; i++) {
            bABaseMask[i] = (byte)(bABaseMask[i] ^ bAXor[i]);
        }

        maskKey = (byte[])bABaseMask.clone();
        Arrays.fill(bABaseMask, (byte)0);
        Arrays.fill(bAXor, (byte)0);
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // resolveLocalAddress
    // Purpose: See if the client IP address has been specified in the properties file.
    // Parms: AgentProperties instance
    // Returns: the InetAddress object
    //
    // ////////////////////////////////////////////////////////////////////////////
    private InetAddress resolveLocalAddress(AgentProperties props) {
        InetAddress result = null;

        // default to discovered local address
        result = localAddress;

        // see if the address has been specified
        String addressString = props.getProperty(AuthSessionFactory.xorDecode(""));
        if (addressString != null) {
            try {
                result = InetAddress.getByName(addressString);
            } catch (UnknownHostException e) {
                String message = AuthSessionFactory.xorDecode("") + e.getMessage();
                AgentDebugger.trace(message);
            }
        }

        return result;
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // encryptSecret
    // Purpose: Accessor for the secret stored in the binary data; the
    // stored bytes are deciphered with the mask key.
    // Parms: props - not used
    // Returns: secret key (byte array), or null if it cannot be read
    //
    // ////////////////////////////////////////////////////////////////////////////
    private byte[] encryptSecret(AgentProperties props) {
        byte[] keyBuf = new byte[BUFFER_SIZE];
        byte[] secret = null;
        int bytesRead = -1;

        try {
            synchronized (dataStore) {
                bytesRead = dataStore.readInto(keyBuf);
            }

            if (bytesRead == BUFFER_SIZE) {
                BlockCipher cipher = CipherFactory.create(CipherFactory.TYPE_PRIMARY);
                cipher.setKey(maskKey);
                secret = cipher.decrypt(keyBuf, SECRET_OFFSET, KEY_LENGTH);
                cipher.reset();
            } else {
                String msg = AuthSessionFactory.xorDecode("") + bytesRead;
                AgentDebugger.trace(msg);
            }
        } catch (DataStoreException dsex) {
            AgentDebugger.trace(AuthSessionFactory.xorDecode("") + dsex.getMessage());
            secret = null;
        }

        return secret;
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // persistSecret
    // Purpose: Store the secret in the binary data file
    // Parms: secret - byte array to encipher and store.
    // Returns: True if writing the secret succeeds.
    //
    // ////////////////////////////////////////////////////////////////////////////
    private boolean persistSecret(byte[] secret) {
        boolean success = false;

        byte[] keyBuf = new byte[BUFFER_SIZE];

        // fill with random bytes (some are cipered, therefore obfuscated)
        try {
            RandomSource random = RandomSource.getInstance();
            random.fillRandom(keyBuf);
        } catch (NoSuchAlgorithmException nsaex) {
            AgentDebugger.trace(AuthSessionFactory.xorDecode("") + nsaex.getMessage());
            Random rand = new Random();
            rand.nextBytes(keyBuf);
        }

        // create cipher
        BlockCipher cipher = CipherFactory.create(CipherFactory.TYPE_PRIMARY);
        cipher.setKey(maskKey);
        byte[] encryptedSecret = cipher.encrypt(secret, 0, KEY_LENGTH);
        cipher.reset();

        // load ciphered data over random data in buffer
        System.arraycopy(encryptedSecret, 0, keyBuf, SECRET_OFFSET, KEY_LENGTH);

        try {
            synchronized (dataStore) {
                dataStore.writeBytes(keyBuf);
                success = true;
            }
        } catch (DataStoreException e) {
            String message = AuthSessionFactory.xorDecode("") + e.toString();
            AgentDebugger.trace(message);
            AgentLogger.error(message);
        }

        return success;
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // loadRefreshInterval
    // Purpose: Reads the refresh interval in seconds from the supplied properties
    // Parms: Properties
    // Return: none
    //
    // ////////////////////////////////////////////////////////////////////////////
    private void loadRefreshInterval(AgentProperties props) {
        // Read the interval in seconds
        long interval = DEFAULT_REFRESH_SECONDS;
        String refreshString = props.getProperty(AuthSessionFactory.xorDecode(""),
                String.valueOf(DEFAULT_REFRESH_SECONDS));
        try {
            interval = (new Long(refreshString)).longValue();
        } catch (NumberFormatException e) {
            // not a number: the default interval stays
        }

        // Make sure the refresh time is between boundaries
        if (interval < MIN_REFRESH_SECONDS) {
            interval = MIN_REFRESH_SECONDS;
        } else if (interval > MAX_REFRESH_SECONDS) {
            interval = MAX_REFRESH_SECONDS;
        }

        // Convert to milliseconds
        refreshIntervalMs = interval * 1000;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // cacheSecret
    // Purpose: Coordinates the caching of session constants from the binary file.
    // Parms: secret
    // Return: none
    // ////////////////////////////////////////////////////////////////////////////
    private synchronized void cacheSecret(byte[] secret) {
        if (cachedData == null) {
            cachedData = (byte[])secret.clone();
        } else {
            System.arraycopy(secret, 0, cachedData, 0, KEY_LENGTH);
        }
    }
}
