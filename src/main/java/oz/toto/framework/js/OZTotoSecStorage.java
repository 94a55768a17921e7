/*
 * Fills in OZTotoStorage's secure type. Both directions hash the app's package name with MD5 and
 * with SHA-256 and pass the two digests, with the data, to AesCipher.
 */
package oz.toto.framework.js;

import java.security.MessageDigest;

import oz.toto.framework.util.AesCipher;
import oz.toto.framework.util.FrameworkUtil;

/**
 * OZTotoStorage of the secure type: values are encrypted on disk with a key and IV derived from
 * the app's package name.
 */
public class OZTotoSecStorage extends OZTotoStorage {

    public OZTotoSecStorage(){
        super(STORAGE_TYPE_SECURE);
    }

    private static byte[] digest(String algorithm) throws Exception {
        // The same package name gives the same digests on every call, so data written by encrypt
        // can be read back by decrypt.
        return MessageDigest.getInstance(algorithm).digest(FrameworkUtil.getPackageName().getBytes("UTF-8"));
    }

    @Override
    protected byte[] encrypt(byte[] data){
        try{
            return AesCipher.encrypt(digest("MD5"), digest("SHA-256"), data);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected byte[] decrypt(byte[] data){
        try{
            return AesCipher.decrypt(digest("MD5"), digest("SHA-256"), data);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
