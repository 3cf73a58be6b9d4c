package com.rsa.authagent.authapi.ciphers;

import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;

public class CfbCipher implements BlockCipher {

	private static final int BLOCK_LENGTH = 8;
	
	private FeistelBlock core = new FeistelBlock();

	private boolean keySet = false;

	public CfbCipher() {
	}

	public void setKey(byte[] key) {
		setKey(key, 0, key.length);
	}

	public void setKey(byte[] keyData, int offset, int keyLen) {
		
		//If the keyData length less than required length
		//then set the keySetFlag to false
		if(keyData.length <  8){
            AgentDebugger.traceNormal(AuthSessionFactory.xorDecode("Le|$jqvt)lp,5.mweub4y{yq7"));
			keySet = false;
			return;			
		}

		//If Key Data has invalid data
		//then set the keySetFlag to false
		if(keyData == null || ((offset+8) > keyData.length)){
            AgentDebugger.traceNormal(AuthSessionFactory.xorDecode("Jpswq&ncr*f\u007fy.bj1t~g{r9"));
			keySet = false;
			return;
		}
        byte[] newKey = new byte[8];
        System.arraycopy(keyData, offset, newKey, 0, 8);
		
		// convert the new key into usable subkeys
		core.clearState();
		core.loadKeyNibbles(newKey);
		core.loadKeyBytes(newKey);
		keySet = true;
	}

	public byte[] encrypt(byte[] input) {
		return encrypt(input, 0, input.length);
	}

	public byte[] encrypt(byte[] input, int offset, int inputCount) {
		
		//If Key Data has invalid data
		//Considering the input as Plain Text cipher and return back the input data
		if (!keySet) {
            AgentDebugger.traceNormal(AuthSessionFactory.xorDecode("Le|$mev(gg\u007f,oilb1cxh;"));
			return input;
		}

		//If Input has invalid data
		//Considering the input as Plain Text cipher and return back the input data
		if (input == null || ((offset+inputCount) > input.length)) {
            AgentDebugger.traceNormal(AuthSessionFactory.xorDecode("Jpswq&cg}i+ezz/aw2q}b|s:"));
			return input;
		}
		
		byte[] out = new byte[BLOCK_LENGTH];
		java.util.Arrays.fill(out, (byte) 0);
		int inoffs;
        int inputLength = inputCount;
		int loopCount = ((inputLength + BLOCK_LENGTH) - 1) / BLOCK_LENGTH;
		for (int i = 0; i < loopCount; i++) {
			if (inputLength - (BLOCK_LENGTH * i) >= BLOCK_LENGTH) {

				// block encryption
				inoffs = (i * BLOCK_LENGTH) + offset;
				
				for (int j = 0; j != BLOCK_LENGTH; j++) {
					input[inoffs + j] ^= out[j];
				}
				
				core.encryptBlock(input, inoffs);

				for (int j = 0; j != BLOCK_LENGTH; j++) {
					out[j] = input[inoffs + j];
				}
			} else {
				// partial block encryption

				core.encryptBlock(out, 0);
				for (int j = 0; j < (inputLength - (BLOCK_LENGTH * i)); j++) {
					input[(i * BLOCK_LENGTH) + offset + j] ^= out[j];
				}
			}
		}

		return (input);
	}

	public byte[] decrypt(byte[] output) {
		return decrypt(output, 0, output.length);
	}

	public byte[] decrypt(byte[] output, int offset, int outputLength) {

		//If Key Data has invalid data
		//Considering the output as Cipher cipher and return back the output data
		if (!keySet) {
            AgentDebugger.traceNormal(AuthSessionFactory.xorDecode("Le|$mev(gg\u007f,oilb1cxh;"));
			return output;
		}

		//If Output has invalid data
		//Considering the output as Cipher cipher and return back the output data
		if (output == null || ((offset+outputLength) > output.length)) {
            AgentDebugger.traceNormal(AuthSessionFactory.xorDecode("Jpswq&cg}i+ezz/aw2q}b|s:"));
			return output;
		}

		byte[] out = new byte[BLOCK_LENGTH];
		byte[] out2 = new byte[BLOCK_LENGTH];
		java.util.Arrays.fill(out, (byte) 0);
		int inoffs;
       	int outputCount = outputLength;
		int loopCount = ((outputCount + BLOCK_LENGTH) - 1) / BLOCK_LENGTH;
		for (int i = 0; i < loopCount; i++) {
			if (outputCount - (BLOCK_LENGTH * i) >= BLOCK_LENGTH) {

				// block decryption
				inoffs = (i * BLOCK_LENGTH) + offset;

				for (int j = 0; j != BLOCK_LENGTH; j++) {
					out2[j] = out[j];
					out[j] = output[j + inoffs];
				}
				
				core.decryptBlock(output, inoffs);

				for (int j = 0; j != BLOCK_LENGTH; j++) {
					output[j + inoffs] ^= out2[j];
				}

			} else {

				// partial block encryption

				core.encryptBlock(out, 0);
				for (int j = 0; j < (outputCount - (i * BLOCK_LENGTH)); j++) {
					output[(i * BLOCK_LENGTH) + offset + j] ^= out[j];
				}
			}
		}

		return output;
	}

	public void reset() {
		core.clearState();
	}
}// end of class
