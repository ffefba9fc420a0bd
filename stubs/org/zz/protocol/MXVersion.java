package org.zz.protocol;

/** Stand-in for the reader driver's version holder. */
public class MXVersion {
    public static String strVersion = "MXFingerDriver V1.0.0";
}
