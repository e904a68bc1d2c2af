/*
 * Converts between byte arrays and upper-case hex strings, two characters per byte, through one
 * shared stateless instance.
 */
package com.syveto.app.plugin.dbcz.ble.utils;

/**
 * 数据转换
 */
public class DataProcessUtil {
    private static DataProcessUtil instance;

    public static synchronized DataProcessUtil getInstance() {
        if (instance == null) {
            instance = new DataProcessUtil();
        }
        return instance;
    }

    /**
     * 字节转十六进制字符串，例如 {0x0A, 0x1B, 0x2C} 转为 "0A1B2C"
     */
    public String bytes2HexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF maps a negative byte into 0..255, so (byte) -1 becomes "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节，例如 "0A1B2C" 转为 {0x0A, 0x1B, 0x2C}
     */
    public byte[] hexString2Bytes(String hex) {
        // An odd length drops the last character: "0A1" gives {0x0A}. Any pair that is not hex,
        // such as " 1", throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
