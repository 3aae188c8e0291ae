package com.dionglobal.trademax.common.netty;

import io.netty.handler.codec.compression.JdkZlibEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;

/**
 * The JDK zlib encoder for a negotiated compression: netty's own encoder flushes (SYNC_FLUSH) each
 * message it writes, so every frame reaches the other side at once.
 */
public class FixedJdkZlibEncoder extends JdkZlibEncoder {

    public FixedJdkZlibEncoder(final ZlibWrapper wrapper) {
        super(wrapper);
    }

    public FixedJdkZlibEncoder(final ZlibWrapper wrapper, final int compressionLevel) {
        super(wrapper, compressionLevel);
    }
}
