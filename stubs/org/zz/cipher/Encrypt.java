/* Stand-in for the reader driver's host-side cipher: AES-GCM (128-bit tag) through bouncycastle. */
package org.zz.cipher;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

public class Encrypt {

    /** Encrypts (tag appended) or decrypts and checks the tag of data under key, iv and aad. */
    public static byte[] encryptAES_GCM_NOPADDINGSessionKey(boolean encrypt, byte[] key, byte[] iv,
                                                            byte[] aad, byte[] data)
            throws IllegalStateException, InvalidCipherTextException {
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128, iv, aad));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        return Arrays.copyOf(out, length);
    }
}
