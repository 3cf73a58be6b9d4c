package com.rsa.ace.techservice.util;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.security.NoSuchAlgorithmException;

public class RandomSource {

    /**
     * The instance of the JSAFE_SecureRandom that this class wraps.
     */
    private static JSAFE_SecureRandom random;
    
    /**
     * The shared instance of the RandomSource.
     */
    private static RandomSource instance;
    
    /**
     * Creates the JSAFE randomizer and seeds it.
     */
    private RandomSource () throws NoSuchAlgorithmException {
        random = (JSAFE_SecureRandom)
            JSAFE_SecureRandom.getInstance(
                    AuthSessionFactory.xorDecode("TJD3Weidhe"), AuthSessionFactory.xorDecode("Kauc"));
        random.autoseed();
    };
    
    public byte[] fillRandom (byte data[], int offset, int length) {
        random.generateRandomBytes(data, offset, length);
        return data;
    }
    
    public byte[] fillRandom (byte data[]) {
        return fillRandom(data, 0, data.length);
    }

    public byte[] randomBytes (int length) {
        return fillRandom(new byte[length]);
    }

    public int nextInt () {
        return random.nextInt();
    }
    
    public int nextIntInRange (int min, int max) {
        int nextInt = nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        return min + Math.floorMod(nextInt, max - min);
    }

    /**
     * Return the shared instance of RandomSource and creates it
     * if necessary.
     * 
     */
    public static synchronized RandomSource getInstance ()
            throws NoSuchAlgorithmException {
        if (instance == null) {
            instance = new RandomSource();
        }
        return instance;
    }
};
