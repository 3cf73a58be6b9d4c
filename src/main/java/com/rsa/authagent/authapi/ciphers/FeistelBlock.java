/*
 * Runs an eight-round Feistel cipher in place on 8-byte blocks, keyed by two tables that
 * loadKeyNibbles and loadKeyBytes fill after clearState. Each round passes one 4-byte half through
 * roundFunction. roundFunction spreads that half's bits into eight 4-bit values with packBits and
 * XORs them with the packed key. It then substitutes pairs through the 16x16 sBox, splits the
 * result into nibbles and maps each nibble, together with a key nibble, through permTable to a
 * 2-bit value. Encryption rounds transform the right half and decryption rounds the left, so
 * decryptBlock undoes encryptBlock. The key tables are instance state, so one instance holds one
 * key at a time.
 */
package com.rsa.authagent.authapi.ciphers;

/** Block Cipher **/
public final class FeistelBlock {

    /** Block length **/
    protected static final int BLOCK_LENGTH = 8;

    /** Half block length **/
    protected static final int HALF_LENGTH = 4;

    /** SubKey length **/
    protected static final int SUBKEY_LENGTH = 16;

    /** Key length **/
    protected static final int KEY_LENGTH = 8;


    /** Key Nibbles **/
    private byte[] keyNibbles = new byte[SUBKEY_LENGTH];

    /** Key Bytes **/
    private byte[] keyBytes = new byte[KEY_LENGTH];

    /** The S Block Table **/
    private static final byte[][] sBox = new byte[][] {
	    new byte[] { 0x73, 0x6C, 0x78, (byte) 0x9D, (byte) 0xC2, 0x41,
		    (byte) 0xED, (byte) 0xA2, (byte) 0xC8, 0x39, 0x29,
		    (byte) 0xC0, 0x37, (byte) 0xC9, 0x20, 0x50 },
	    new byte[] { (byte) 0xC1, (byte) 0xAD, 0x5E, 0x61, (byte) 0xC7,
		    0x34, (byte) 0x8C, 0x04, (byte) 0x86, 0x72, 0x1D,
		    (byte) 0xD8, 0x2E, 0x65, 0x08, 0x7E },
	    new byte[] { 0x6F, 0x51, (byte) 0x80, (byte) 0xA1, 0x2C,
		    (byte) 0xDC, 0x07, 0x43, 0x0B, 0x2B, (byte) 0x92,
		    0x14, (byte) 0xAC, (byte) 0x9B, 0x18, 0x7D },
	    new byte[] { (byte) 0xC5, (byte) 0xB3, 0x71, (byte) 0xFC,
		    0x1A, (byte) 0xF1, (byte) 0x8B, 0x74, (byte) 0x8D, 0x42,
		    0x05, (byte) 0xAF, 0x6A, 0x21, 0x76, 0x77 },
	    new byte[] { 0x27, (byte) 0xF0, (byte) 0xFA, (byte) 0xA5,
		    (byte) 0xA0, (byte) 0xEF, (byte) 0xB0, 0x11, (byte) 0xF4,
		    0x68, 0x25, 0x54, (byte) 0x83, (byte) 0xEC, 0x46, 0x28 },
	    new byte[] { (byte) 0xCD, 0x1E, 0x5C, 0x3F, 0x33, (byte) 0xAB,
		    (byte) 0x85, 0x4C, 0x00, (byte) 0x94, 0x66,
		    (byte) 0x8A, (byte) 0xD9, 0x38, 0x32, (byte) 0xE3 },
	    new byte[] { (byte) 0xA8, (byte) 0xFE, (byte) 0x8F, (byte) 0xFD,
		    0x0D, 0x57, 0x1B, (byte) 0xF2, 0x55, (byte) 0xE6,
		    (byte) 0xB1, (byte) 0xFB, (byte) 0xA3, (byte) 0xD7,
		    0x2A, 0x3E },
	    new byte[] { (byte) 0xCC, 0x35, 0x62, (byte) 0xE1, 0x4F, 0x69,
		    0x5F, 0x0C, 0x6E, (byte) 0xE8, (byte) 0xBE, (byte) 0x9E,
		    0x49, 0x17, 0x31, 0x12 },
	    new byte[] { 0x7F, (byte) 0xE9, (byte) 0xCB, 0x70, 0x4B, 0x45,
		    (byte) 0x9F, 0x23, (byte) 0x91, 0x1F, (byte) 0xE0,
		    (byte) 0xCF, (byte) 0xD2, (byte) 0xDF, 0x09,
		    (byte) 0xDE },
	    new byte[] { 0x3B, (byte) 0xA4, (byte) 0xF9, (byte) 0xB2, 0x24,
		    (byte) 0x82, (byte) 0xD3, 0x5A, (byte) 0xBB, 0x06,
		    (byte) 0xBC, (byte) 0x9A, (byte) 0xC3, 0x40,
		    (byte) 0xA9, (byte) 0xB9 },
	    new byte[] { 0x1C, 0x4E, (byte) 0xF6, (byte) 0xEE, (byte) 0xBF,
		    (byte) 0xD1, (byte) 0x98, 0x63, 0x36, (byte) 0xF7, 0x01,
		    (byte) 0xCA, (byte) 0xD5, 0x0F, 0x56, 0x03 },
	    new byte[] { (byte) 0x81, 0x3C, 0x3D, 0x58, (byte) 0xDA, 0x5D,
		    (byte) 0x9C, 0x4A, 0x02, (byte) 0xDD, 0x0E,
		    (byte) 0x93, (byte) 0xD0, 0x53, (byte) 0x84, 0x6D },
	    new byte[] { (byte) 0xB7, 0x26, (byte) 0x90, (byte) 0x88,
		    (byte) 0xD4, 0x30, (byte) 0xC4, (byte) 0x99,
		    (byte) 0xDB, 0x7A, 0x5B, 0x16, 0x67, 0x75, (byte) 0xB6,
		    0x4D },
	    new byte[] { 0x44, (byte) 0xE2, (byte) 0x97, (byte) 0xBD,
		    (byte) 0xE7, (byte) 0xF5, 0x7C, (byte) 0xFF,
		    (byte) 0xA7, (byte) 0x96, (byte) 0xEA, 0x59, 0x0A, 0x13,
		    (byte) 0xB5, (byte) 0xA6 },
	    new byte[] { (byte) 0xB4, (byte) 0xB8, 0x2F, (byte) 0xD6,
		    (byte) 0xE4, (byte) 0xF3, (byte) 0x87, 0x15, 0x52, 0x10,
		    0x19, (byte) 0xC6, (byte) 0xCE, 0x64, 0x3A, 0x47 },
	    new byte[] { (byte) 0xBA, 0x60, (byte) 0x89, 0x48, 0x2D, 0x7B,
		    (byte) 0xEB, (byte) 0xF8, (byte) 0xAE, 0x79, (byte) 0xAA,
		    (byte) 0x95, (byte) 0x8E, (byte) 0xE5, 0x6B, 0x22 },
    };

    /** Permut Table **/
    private static int[][] permTable = new int[][] {
	    new int[] { 2, 3, 0, 1, 1, 0, 3, 2, 1, 3, 0, 2, 2, 3, 0, 1 },
	    new int[] { 1, 2, 3, 0, 2, 3, 1, 0, 1, 0, 3, 2, 3, 2, 0, 1 },
	    new int[] { 2, 0, 3, 1, 2, 0, 3, 1, 3, 2, 1, 0, 3, 0, 1, 2 },
	    new int[] { 1, 0, 3, 2, 1, 2, 3, 0, 2, 3, 1, 0, 3, 2, 1, 0 },
	    new int[] { 2, 0, 3, 1, 3, 2, 1, 0, 1, 3, 0, 2, 1, 3, 0, 2 },
	    new int[] { 1, 0, 3, 2, 2, 0, 3, 1, 1, 3, 0, 2, 1, 2, 3, 0 },
	    new int[] { 3, 2, 0, 1, 2, 3, 1, 0, 1, 3, 0, 2, 2, 3, 0, 1 },
	    new int[] { 3, 2, 1, 0, 1, 3, 0, 2, 3, 2, 0, 1, 1, 3, 0, 2 },
	    new int[] { 1, 0, 3, 2, 1, 3, 0, 2, 3, 2, 0, 1, 2, 0, 3, 1 },
	    new int[] { 3, 2, 1, 0, 3, 2, 1, 0, 3, 2, 0, 1, 3, 2, 0, 1 },
	    new int[] { 3, 2, 1, 0, 2, 0, 3, 1, 1, 0, 3, 2, 2, 0, 3, 1 },
	    new int[] { 3, 0, 1, 2, 2, 3, 1, 0, 3, 2, 1, 0, 1, 2, 3, 0 },
	    new int[] { 2, 3, 0, 1, 1, 2, 3, 0, 3, 0, 1, 2, 2, 3, 0, 1 },
	    new int[] { 2, 3, 0, 1, 1, 2, 3, 0, 1, 2, 3, 0, 2, 3, 0, 1 },
	    new int[] { 2, 0, 3, 1, 1, 2, 3, 0, 3, 2, 0, 1, 2, 3, 0, 1 },
	    new int[] { 3, 2, 0, 1, 2, 3, 1, 0, 1, 0, 3, 2, 2, 3, 1, 0 }, };

    /** Default Constructor **/
    protected FeistelBlock() {
	// Both key tables start cleared; loadKeyNibbles and loadKeyBytes must run before the block
	// transforms reflect a key.
	clearState();
    }

    /** Method to clear State of Objects **/
    protected void clearState() {
	// CfbCipher.setKey calls this before reloading both tables.
	java.util.Arrays.fill(keyNibbles, (byte) 0);
	java.util.Arrays.fill(keyBytes, (byte) 0);
    }

    /** Method to perform Block encryption **/
    protected void encryptBlock(byte[] block, int blockOffset) {
	// A too-short buffer is left unchanged with no error, so callers must supply offset+8 bytes.
	if (block.length < (blockOffset + BLOCK_LENGTH)) {
	    return;
	}

	byte[] tmp = new byte[HALF_LENGTH];
	// Each round sets new right = left XOR F(right) and new left = old right; the count of 8 must
	// match decryptBlock.
	for (int i = 1; i <= 8; i++) {
	    roundFunction(block, blockOffset + HALF_LENGTH, tmp);
	    for (int j = 0; j < HALF_LENGTH; j++) {
		// The old right byte is saved first because its slot is overwritten before it moves to the
		// left half.
		byte tmp2 = block[HALF_LENGTH + j + blockOffset];
		block[HALF_LENGTH + j + blockOffset] = (byte) (block[j
			+ blockOffset] ^ tmp[j]);
		block[j + blockOffset] = tmp2;
	    }
	}
    }

    /** Method to perform Block descryption **/
    protected void decryptBlock(byte[] block, int blockOffset) {
	if (block.length < (blockOffset + BLOCK_LENGTH)) {
	    return;
	}

	byte[] tmp = new byte[HALF_LENGTH];
	for (int i = 1; i <= 8; i++) {
	    // Each round sets new left = right XOR F(left) and new right = old left, reversing one
	    // encryption round: from L'=R and R'=L^F(R) it yields L and then R.
	    roundFunction(block, blockOffset, tmp);
	    for (int j = 0; j < HALF_LENGTH; j++) {
		byte tmp2 = block[blockOffset + j];
		block[blockOffset + j] = (byte) (block[blockOffset + HALF_LENGTH
			+ j] ^ tmp[j]);
		block[blockOffset + HALF_LENGTH + j] = tmp2;
	    }
	}
    }

    /** Method that literally load the Key to Nibbles **/
    protected void loadKeyNibbles(byte[] key) {
	// The eight key bytes become 16 nibbles, one per permTable lookup in roundFunction.
	splitNibbles(key, keyNibbles);
    }

    /** Method that literally load the Key to Bytes **/
    protected void loadKeyBytes(byte[] key) {
	// Only the first four key bytes feed keyBytes; packBits turns them into eight 4-bit values
	// that match the packed half-block in roundFunction.
	packBits(key, 0, keyBytes);
    }

    /** Method that split the Key into Nibbles **/
    private void splitNibbles(byte[] block, byte[] nibbles) {
	// Each byte of block yields two entries, low nibble first; the mask after the shift removes
	// sign extension, so 0xA7 gives 7 and then 10. Eight bytes fill all 16 entries.
	if (nibbles.length < (KEY_LENGTH * 2)) {
	    return;
	}
	int j2 = 0;
	for (int j = 0; j < block.length; j++) {
	    byte btmp = block[j];
	    byte btmp2 = (byte) (btmp & 0x0F);
	    nibbles[j2] = btmp2;
	    j2++;
	    btmp2 = (byte) ((btmp >> 4) & 0x0F);
	    nibbles[j2] = btmp2;
	    j2++;
	}
    }

    /** Method that packs the Bits together **/
    private void packBits(byte[] block, int blockOffset, byte[] bits) {
	// bits[l] collects bit l of each of the four bytes, with the first byte most significant.
	// Example: bytes 0x01, 0x00, 0x01, 0x01 give bits[0] = binary 1011 = 11 and bits[1..7] = 0, so
	// every result lies in 0..15.
	if ((bits.length < HALF_LENGTH * 2)
		|| (block.length < (blockOffset + HALF_LENGTH))) {
	    return;
	}

	// Clearing first matters because each entry is built by shifting and adding onto its previous
	// value.
	java.util.Arrays.fill(bits, (byte) 0);

	for (int j = blockOffset; j < (blockOffset + HALF_LENGTH); j++) {
	    for (int l = 0; l < 8; l++) {
		byte chr = (byte) ((block[j] >> l) & 1);
		bits[l] = (byte) ((bits[l] * 2) + chr);
	    }
	}
    }

    /** Method to process the 16 Block Round **/
    private void roundFunction(byte[] block, int blockOffset, byte[] outData) {

	// outData is left untouched when either buffer is too small.
	if ((block.length < blockOffset + HALF_LENGTH)
		|| (outData.length < HALF_LENGTH)) {
	    return;
	}

	byte[] buffer = new byte[HALF_LENGTH * 2];
	byte part_one = 0;
	byte part_two = 0;
	byte ks = 0;
	byte[] bits = new byte[2 * HALF_LENGTH];
	byte[] thirtytwobits = new byte[SUBKEY_LENGTH];

	// ----------------------------------------

	// pack drBlocks into byte[]

	int drBits = 0;
	packBits(block, blockOffset, bits);

	// ----------------------------------------

	// S-Box Substitution

	for (int estack = 0; estack < 4; estack++) {
	    // Both operands are 0..15, so part_one and part_two always index within the 16x16 sBox.
	    part_one = (byte) (keyBytes[drBits] ^ bits[drBits]);
	    drBits += 1;
	    part_two = (byte) (bits[drBits] ^ keyBytes[drBits]);
	    drBits += 1;

	    part_one = (byte) (part_one & 0xFF);
	    part_two = (byte) (part_two & 0xFF);

	    // Each pair is looked up in both orders, giving two bytes per pair and eight in all.
	    buffer[estack * 2] = sBox[part_one][part_two];
	    buffer[(estack * 2) + 1] = sBox[part_two][part_one];
	}

	// ----------------------------------------

	// Feistel Lookup (32-bits)

	int loop = 0;

	// The eight substituted bytes become 16 nibbles, each paired with the key nibble at the same
	// index.
	splitNibbles(buffer, thirtytwobits);

	for (int lkup = 0; lkup < 4; lkup++) {
	    outData[lkup] = (byte) 0;

	    ks = thirtytwobits[loop];
	    part_one = keyNibbles[loop];
	    loop++;
	    // permTable entries are 0..3, so each lookup contributes two bits to the output byte.
	    part_two = (byte) permTable[ks & 0xFF][part_one & 0xFF];

	    // Multiplying by 4 shifts earlier results up two bits, so four lookups build one byte.
	    // Example: results 2, 3, 0, 1 give ((2*4+3)*4+0)*4+1 = 177, stored as byte -79.
	    outData[lkup] = (byte) (part_two + (4 * outData[lkup]));

	    ks = thirtytwobits[loop];
	    part_one = keyNibbles[loop];
	    loop++;
	    part_two = (byte) permTable[ks & 0xFF][part_one & 0xFF];

	    outData[lkup] = (byte) (part_two + (4 * outData[lkup]));

	    ks = thirtytwobits[loop];
	    part_one = keyNibbles[loop];
	    loop++;
	    part_two = (byte) permTable[ks & 0xFF][part_one & 0xFF];

	    outData[lkup] = (byte) (part_two + (4 * outData[lkup]));

	    ks = thirtytwobits[loop];
	    part_one = keyNibbles[loop];
	    loop++;
	    part_two = (byte) permTable[ks & 0xFF][part_one & 0xFF];

	    outData[lkup] = (byte) (part_two + (4 * outData[lkup]));
	}
    }
}
