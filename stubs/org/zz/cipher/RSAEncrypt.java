/* Stand-in for the reader driver's host-side RSA: encryption under an X.509 public key. */
package org.zz.cipher;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSAEncrypt {

    /**
     * Encrypts pInData (RSA, PKCS#1 v1.5 padding) under the key of an X.509 certificate or an X.509
     * SubjectPublicKeyInfo, PEM or DER. 0, or 37 when the key or the encryption fails.
     */
    public static int encryptX509(byte[] pPublicKeyData, int nPublicKeyDataSize, byte[] pInData,
                                  int nInDataLen, byte[] pOut, int[] nOutdatalen) {
        try {
            byte[] der = new byte[nPublicKeyDataSize];
            System.arraycopy(pPublicKeyData, 0, der, 0, nPublicKeyDataSize);
            String text = new String(der, StandardCharsets.US_ASCII);
            if (text.contains("-----BEGIN"))
                der = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
            PublicKey key;
            try {
                key = CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
            } catch (CertificateException e) {
                key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] out = cipher.doFinal(pInData, 0, nInDataLen);
            System.arraycopy(out, 0, pOut, 0, out.length);
            nOutdatalen[0] = out.length;
            return 0;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return 37;
        }
    }
}
