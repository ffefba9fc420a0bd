package org.tatvik.fp;

/** Stand-in for the Tatvik SDK's result codes (skeleton). */
public class TMF20ErrorCodes {
    public static final int SUCCESS = 0;
}
