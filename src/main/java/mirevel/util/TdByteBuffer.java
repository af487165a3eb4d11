/*
 * Byte buffer with append, length and clear names; toString is inherited, decoding with the
 * platform charset.
 */
package mirevel.util;

import java.io.ByteArrayOutputStream;

/**
 * 字节缓冲, toString给出其文本
 */
public class TdByteBuffer extends ByteArrayOutputStream {

    public TdByteBuffer(int capacity) {
        super(capacity);
    }

    public void append(int b) {
        write(b);
    }

    public void append(byte[] b, int off, int len) {
        write(b, off, len);
    }

    public int length() {
        return size();
    }

    public void clear() {
        reset();
    }
}
