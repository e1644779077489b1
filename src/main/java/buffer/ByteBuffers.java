/*
 * Returns a freshly allocated heap ByteBuffer of zero capacity on each call.
 */
package buffer;

import java.nio.ByteBuffer;

public class ByteBuffers {
    public static ByteBuffer empty() {
        return ByteBuffer.allocate(0);
    }
}
