package oz.toto.framework.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 암호화 모듈
 * 
 */
public class AesCipher {
	/**
	 * AES + CBC 모드 암호화
	 * 
	 * @param byteIv IV 값
	 * @param byteKey 암호화 Key
	 * @param byteStr 암호화할 데이터
	 * @return 암호화된 데이터
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static byte[] encrypt(byte[] byteIv, byte[] byteKey,byte[] byteStr) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The IV must be 16 bytes (the AES block size) and the key 16, 24 or 32 bytes, or init
		// throws.
		IvParameterSpec ivParamSpec = new IvParameterSpec(byteIv);
		SecretKeySpec spec = new SecretKeySpec(byteKey, "AES");
		Cipher cipher = null;
		// PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input gives 32 bytes and a 32-byte
		// input gives 48.
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, spec, ivParamSpec);
		return cipher.doFinal(byteStr);

	}
	/**
	 * AES + CBC 모드 복호화
	 * 
	 * @param byteIv IV 값
	 * @param byteKey 복호화 Key
	 * @param byteStr 복호화할 데이터
	 * @return 복호화된 데이터
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static byte[] decrypt(byte[] byteIv, byte[] byteKey,byte[] byteStr) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		IvParameterSpec ivParamSpec = new IvParameterSpec(byteIv);
		SecretKeySpec spec = new SecretKeySpec(byteKey, "AES");
		// Must use the same transformation as encrypt. A wrong key or IV usually fails in doFinal
		// with BadPaddingException, and input whose length is not a multiple of 16 fails with
		// IllegalBlockSizeException.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, spec, ivParamSpec);
		return cipher.doFinal(byteStr);
	}
}
