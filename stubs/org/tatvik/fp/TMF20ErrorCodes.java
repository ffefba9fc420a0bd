package org.tatvik.fp;

/** Stand-in for the Tatvik SDK's result codes: 0, or the reader driver's own codes. */
public class TMF20ErrorCodes {
    public static final int SUCCESS = 0;
}
