package au.com.bravitro.trademax.client.connect;

import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;

import com.dionglobal.trademax.common.netty.FixedJdkZlibEncoder;
import com.google.common.base.Splitter;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.compression.JdkZlibDecoder;
import io.netty.handler.codec.compression.SnappyFramedDecoder;
import io.netty.handler.codec.compression.SnappyFramedEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class is responsible for negotiating and applying any data compression with a TradeMax server.
 * <p>
 * Will only process responses from the server and requests to the server, any other data messages
 * are just passed through the pipeline.
 */
public class ClientCompressionNegotiationHandler extends ChannelDuplexHandler {

    private static final Logger logger = Logger.getLogger(ClientCompressionNegotiationHandler.class.getName());

    private static final String ACCEPT_COMPRESSION = "X-TC-Accept-Compression";
    private static final String COMPRESSION = "X-TC-Compression";

    private final String baseName;
    private final ClientSettings clientSettings;

    public ClientCompressionNegotiationHandler(String baseName, ClientSettings clientSettings) {
        this.baseName = baseName;
        this.clientSettings = clientSettings;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        if (msg instanceof HttpResponse) {

            HttpResponse httpResponse = (HttpResponse) msg;

            if (HttpResponseStatus.SWITCHING_PROTOCOLS.equals(httpResponse.getStatus())) {

                // Compression is only negotiated once, remove this handler from the pipeline.
                ctx.pipeline().remove(this);

                // Determine the compression type to use.
                CompressionType compression = negotiateCompression(httpResponse);

                // Log the chosen compression type.
                logger.info("Channel " + ctx.channel() + " negotiated compression type '" + compression.headerValue + "' with server.");

                // Use this compression type to add encoders and decoders to
                // the pipeline if necessary.
                switch (compression) {
                case GZIP :
                    // Each codec goes before baseName. Inbound bytes are decompressed before
                    // baseName sees them, and outbound data from baseName is compressed on its way
                    // out. The resulting order is compress, decompress, baseName.
                    ctx.pipeline().addBefore(baseName, "compress", new FixedJdkZlibEncoder(ZlibWrapper.GZIP))
                                  .addBefore(baseName, "decompress", new JdkZlibDecoder(ZlibWrapper.GZIP));
                    break;
                case GZIP_1 :
                    ctx.pipeline().addBefore(baseName, "compress", new FixedJdkZlibEncoder(ZlibWrapper.GZIP, 1))
                                  .addBefore(baseName, "decompress", new JdkZlibDecoder(ZlibWrapper.GZIP));
                    break;
                case GZIP_3 :
                    ctx.pipeline().addBefore(baseName, "compress", new FixedJdkZlibEncoder(ZlibWrapper.GZIP, 3))
                                  .addBefore(baseName, "decompress", new JdkZlibDecoder(ZlibWrapper.GZIP));
                    break;
                case GZIP_9 :
                    ctx.pipeline().addBefore(baseName, "compress", new FixedJdkZlibEncoder(ZlibWrapper.GZIP, 9))
                                  .addBefore(baseName, "decompress", new JdkZlibDecoder(ZlibWrapper.GZIP));
                    break;
                case SNAPPY :
                    ctx.pipeline().addBefore(baseName, "compress", new SnappyFramedEncoder())
                                  .addBefore(baseName, "decompress", new SnappyFramedDecoder());
                    break;
                case DEFLATE :
                    ctx.pipeline().addBefore(baseName, "compress", new FixedJdkZlibEncoder(ZlibWrapper.ZLIB))
                                  .addBefore(baseName, "decompress", new JdkZlibDecoder(ZlibWrapper.ZLIB));
                    break;
                case NONE : default :
                    break;
                }
            }
        }

        // Every message, including the 101 response itself, is forwarded unchanged. The codecs
        // only affect traffic after it.
        ctx.fireChannelRead(msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {

        // If this is a request set the acceptable compression type headers
        if (msg instanceof HttpRequest) {
            HttpRequest httpRequest = (HttpRequest) msg;
            // Set on every outgoing request, replacing any value already present.
            httpRequest.headers().set(ACCEPT_COMPRESSION, buildAcceptedCompressionTypesHeaderValue());
        }

        ctx.write(msg, promise);
    }
    
    /**
     * Build the header value for the X-TC-Accept-Compression header based on the system settings.
     * <ul>
     * <li>Unknown and duplicate types in the user setting are ignored</li>
     * <li>If the user setting is missing or yields no known types, the default list is used</li>
     * </ul>
     * @return an X-TC-Accept-Compression header value
     */
    private String buildAcceptedCompressionTypesHeaderValue() {

        List<CompressionType> parsed = new ArrayList<>();
        
        String userOverride = clientSettings.get(ClientSetting.CONNECT_COMPRESSION);

        if (userOverride != null) {
            // Example: "snappy, gzip_9, bogus, snappy" gives "snappy, gzip_9". Entries are
            // trimmed, unknown ones are dropped, and only the first of any duplicate is kept. The
            // order is kept, so the client's preference order passes on to the server. Matching is
            // case-sensitive, so "GZIP" is unknown.
            for (String type : Splitter.on(',').trimResults().split(userOverride)) {
                CompressionType compressionType = CompressionType.forHeaderValue(type);
                if (compressionType != null) {
                    if (!parsed.contains(compressionType)) {
                        parsed.add(compressionType);
                    }
                }
            }
        }

        // An empty setting splits to a single "" entry, which is unknown, so it also falls back
        // here. The default header is "none, gzip, gzip_1, gzip_3, gzip_9, deflate, snappy".
        if (parsed.isEmpty()) {
            parsed.add(CompressionType.NONE);
            parsed.add(CompressionType.GZIP);
            parsed.add(CompressionType.GZIP_1);
            parsed.add(CompressionType.GZIP_3);
            parsed.add(CompressionType.GZIP_9);
            parsed.add(CompressionType.DEFLATE);
            parsed.add(CompressionType.SNAPPY);
        } 
        
        // Construct the X-TC-Accept-Compression header value.
        StringBuilder header = new StringBuilder();
        for (CompressionType value : parsed) {
            
            // Delimit the values in the header value
            if (header.length() > 0) {
                header.append(", ");
            }
     
            // Add the new value.
            header.append(value.headerValue);
        }
        
        return header.toString();
    }

    /**
     * Negotiate the compression type to use based on the server response.
     * 
     * @param httpResponse the HttpResponse send from the server.
     * @return the chosen compression type.
     */
    private CompressionType negotiateCompression(HttpResponse httpResponse) {

        // Check to see if the X-TC-Compression header has been set in the response.
        String acceptedCompression = httpResponse.headers().get(COMPRESSION);

        // If it has been set use the response
        if (acceptedCompression != null) {

            // See if we understand this compression type.
            CompressionType compressionType = CompressionType.forHeaderValue(acceptedCompression);
            if (compressionType != null) {
                return compressionType;
            }
        }

        // Use GZIP as default.
        return CompressionType.GZIP;

    }

    /**
     * Enum to define the compression types supported by the system.
     */
    static enum CompressionType {

        /**
         * The gzip_N variants differ only in the encoder's compression level. All of them decode
         * with the same GZIP decoder.
         */
        GZIP("gzip"),
        NONE("none"),
        DEFLATE("deflate"),
        SNAPPY("snappy"),
        GZIP_1("gzip_1"),
        GZIP_3("gzip_3"),
        GZIP_9("gzip_9");

        private final String headerValue;

        private CompressionType(String headerValue) {
            this.headerValue = headerValue;
        }

        /**
         * Linear, case-sensitive, exact match on the wire value. Returns null for a null or
         * unknown value, and callers treat that as "not understood". Header values must stay
         * unique.
         */
        public static CompressionType forHeaderValue(String headerValue) {
            if (headerValue != null) {
                for (CompressionType value : values()) {
                    if (value.headerValue.equals(headerValue)) {
                        return value;
                    }
                }

            }

            return null;
        }

    }

}
