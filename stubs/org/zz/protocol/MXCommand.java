package org.zz.protocol;

/** Stand-in for the reader driver's command table: the reader's USB ids and its L1 command codes. */
public class MXCommand {
    public static final int VENDORID = 7322;
    public static final int PRODUCTID = 300;

    public static final byte L1_CMD_CAPTURE = 0x60;
    public static final byte L1_CMD_CANCEL_CAPTURE = 0x61;
    public static final byte L1_CMD_GET_DEVICEMODE = 0x62;
    public static final byte L1_CMD_SET_DEVICEMODE = 0x63;
}
