/*
 * Reads a file as text. It drops a leading UTF-8 byte-order mark, decodes strictly as UTF-8, and
 * falls back to GB18030 when the bytes are not valid UTF-8. Read errors are logged and return
 * null.
 */
package com.privelio;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 配置文件读取：兼容 UTF-8 (含 BOM) 与 Windows 记事本常见的 GB18030 编码。
 */
public class ConfigStore {

    /**
     * Returns the file's text, or null when it cannot be read.
     */
    public static String readFileAuto(Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            // An offset of 3 skips the mark EF BB BF when the file starts with it.
            int offset = bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF ? 3 : 0;
            ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, bytes.length - offset);
            try {
                // A fresh decoder reports malformed input instead of replacing it, and that
                // exception is what triggers the GB18030 fallback.
                return StandardCharsets.UTF_8.newDecoder().decode(buffer).toString();
            } catch (CharacterCodingException e) {
                // The fallback also starts after the mark, if one was found.
                return new String(bytes, offset, bytes.length - offset, Charset.forName("GB18030"));
            }
        } catch (Exception e) {
            PriveLio.LOGGER.warn("Failed to read {}: {}", file, e.getMessage());
            return null;
        }
    }
}
