package com.valmelor.app;

/**
 * Holds the AES-256 key for the encrypted model assets as two byte tables whose XOR is the key.
 */
public final class XorKeyTable {
    private static final byte[] FIRST = {
        (byte) 0x55, (byte) 0x35, (byte) 0xd7, (byte) 0xca, (byte) 0xc1, (byte) 0x97, (byte) 0x8c, (byte) 0x7d,
        (byte) 0x5f, (byte) 0x10, (byte) 0xd1, (byte) 0x39, (byte) 0xd9, (byte) 0xdc, (byte) 0x0d, (byte) 0x88,
        (byte) 0x52, (byte) 0xb2, (byte) 0xb3, (byte) 0x9f, (byte) 0xdb, (byte) 0x08, (byte) 0x00, (byte) 0xb5,
        (byte) 0x99, (byte) 0x98, (byte) 0x2f, (byte) 0x09, (byte) 0x7a, (byte) 0x0f, (byte) 0xcd, (byte) 0xfe
    };
    private static final byte[] SECOND = {
        (byte) 0x1c, (byte) 0x7b, (byte) 0x85, (byte) 0xe7, (byte) 0x09, (byte) 0xb0, (byte) 0xe3, (byte) 0xcf,
        (byte) 0xd3, (byte) 0xbf, (byte) 0xd7, (byte) 0x00, (byte) 0xac, (byte) 0x43, (byte) 0x50, (byte) 0x3c,
        (byte) 0x0d, (byte) 0xd7, (byte) 0xc3, (byte) 0xa2, (byte) 0x72, (byte) 0x81, (byte) 0x68, (byte) 0x0f,
        (byte) 0x62, (byte) 0x7a, (byte) 0x80, (byte) 0x42, (byte) 0xb4, (byte) 0x91, (byte) 0x98, (byte) 0xbd
    };

    private XorKeyTable() {
    }

    /** Returns a new copy of the 32-byte key each call, so a caller may clear it. */
    public static byte[] deriveKey() {
        byte[] key = new byte[FIRST.length];
        for (int i = 0; i < key.length; i++) key[i] = (byte) (FIRST[i] ^ SECOND[i]);
        return key;
    }
}
