package au.com.bravitro.trademax.client.connect;

import com.dionglobal.trademax.client.protocol.TCMessage;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

/**
 * Sets up a channel that speaks the message protocol straight over the socket.
 * <p>
 * The framing, the same both ways and on the server too: each {@link TCMessage} goes as its
 * protobuf bytes behind a varint32 length.
 */
public class DirectClientInitializer extends ChannelInitializer<SocketChannel> {

    /** The name of the first framing handler; compression codecs go before it. */
    public static final String FRAME_DECODER = "frameDecoder";

    private final ClientHandler clientHandler;

    public DirectClientInitializer(final ClientHandler clientHandler) {
        this.clientHandler = clientHandler;
    }

    @Override
    protected void initChannel(final SocketChannel channel) {
        addMessageCodec(channel.pipeline());
        channel.pipeline().addLast("handler", clientHandler);
    }

    /** Adds, at the end of the pipeline, the handlers that turn frames into TCMessages and back. */
    public static void addMessageCodec(final ChannelPipeline pipeline) {
        pipeline.addLast(FRAME_DECODER, new ProtobufVarint32FrameDecoder())
                .addLast("messageDecoder", new ProtobufDecoder(TCMessage.getDefaultInstance()))
                .addLast("frameEncoder", new ProtobufVarint32LengthFieldPrepender())
                .addLast("messageEncoder", new ProtobufEncoder());
    }
}
