/*
 * Computes a CRC32 over a file's bytes, reading them in 64 KB chunks.
 */
package com.kk.formula.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/** 文件校验 */
public final class FileChecksum {

    private FileChecksum() {
    }

    /** 返回文件的CRC32，读取失败时返回-1 */
    public static long compute(String path) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream stream = new FileInputStream(path)) {
            int length;
            while ((length = stream.read(buffer)) > 0) {
                crc.update(buffer, 0, length);
            }
        } catch (IOException e) {
            // -1 cannot collide with a real checksum, because CRC32 values range from 0 to 2^32-1.
            return -1;
        }
        return crc.getValue();
    }
}
