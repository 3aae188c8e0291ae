// Stand-in for the trading server, which can't be had: the connection, sign-in and session side of
// the stand-in server (see the class comment for how to start it).
package au.com.bravitro.trademax.stubserver;

import au.com.bravitro.trademax.client.connect.DirectClientInitializer;
import au.com.bravitro.trademax.client.connect.HttpClientInitializer;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;
import au.com.bravitro.trademax.stubserver.StubStore.User;
import au.com.bravitro.trademax.stubserver.backoffice.BackOfficeServices;
import au.com.bravitro.trademax.stubserver.marketdata.MarketDataServer;

import com.dionglobal.trademax.client.protocol.TCEntityId;
import com.dionglobal.trademax.client.protocol.TCInvocationResponse;
import com.dionglobal.trademax.client.protocol.TCLoginRequest;
import com.dionglobal.trademax.client.protocol.TCBackOfficeType;
import com.dionglobal.trademax.client.protocol.TCClientOrderType;
import com.dionglobal.trademax.client.protocol.TCOrderDestinationType;
import com.dionglobal.trademax.client.protocol.TCOrderTypePermission;
import com.dionglobal.trademax.client.protocol.TCLoginResponse;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCMessage.MessageType;
import com.dionglobal.trademax.client.protocol.TCResetPasswordRequest;
import com.dionglobal.trademax.client.protocol.TCResetPasswordResponse;
import com.dionglobal.trademax.client.protocol.TCServerHeartbeat;
import com.dionglobal.trademax.common.netty.FixedJdkZlibEncoder;
import com.dionglobal.trademax.mdp.protocol.DTAccountSource;
import com.dionglobal.trademax.mdp.protocol.DTDate;
import com.dionglobal.trademax.mdp.protocol.DTExchangeMarket;
import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.Invocation;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.dionglobal.trademax.shared.InvocationResult;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.compression.JdkZlibDecoder;
import io.netty.handler.codec.compression.SnappyFramedDecoder;
import io.netty.handler.codec.compression.SnappyFramedEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;

/**
 * Stand-in for the trading server, which can't be had: listens on 127.0.0.1 and speaks what the
 * client's connect/ package speaks. A connection starts either directly with {@code TCMessage} frames
 * or, for the HTTP tunnel, with TLS (a self-signed certificate made at the first such connection),
 * the upgrade request and the compression it negotiates. It answers pings, sign-in, sign-out and
 * password resets against the users of its data file, sends heartbeats to signed-in sessions, and
 * hands the invocation requests of the client's request contexts to {@link StubServices}.
 * <p>
 * Run: {@code StubServer [port [data file]]}, port 7878 and
 * {@code stubs/au/com/bravitro/trademax/stubserver/server-data.json} by default.
 */
public final class StubServer {

    private static final Logger LOG = Logger.getLogger(StubServer.class.getName());
    private static final String DEFAULT_DATA = "stubs/au/com/bravitro/trademax/stubserver/server-data.json";
    private static final int HEARTBEAT_SECONDS = 5;

    private final StubStore store;
    private final StubServices services;
    private final BackOfficeServices backOffice;
    private final MarketDataServer marketData;
    /** The online help the login reply points at: the help page beside the data file. */
    private final String helpBaseUrl;
    /** The folder of that page: the company menu's pages, served over plain HTTP on the server's port. */
    private final Path pages;
    private final ClientByteStringSerializer serializer = new ClientByteStringSerializer();
    /** One thread serves every connection, so the state needs no further locking. */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final ChannelGroup signedIn = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private SslContext sslContext;
    private Channel serverChannel;

    public StubServer(final Path dataFile) throws Exception {
        store = StubStore.load(dataFile);
        services = new StubServices(store);
        backOffice = new BackOfficeServices(dataFile);
        backOffice.accountOpened = account -> store.add(account.getType(), account);
        helpBaseUrl = dataFile.toAbsolutePath().resolveSibling("help/index.html").toUri().toString();
        pages = dataFile.toAbsolutePath().resolveSibling("help");
        marketData = new MarketDataServer(dataFile, () -> store.all(StubServices.ORDER), services::placeTriggered, fill -> store.add(fill.getType(), fill),
                fill -> store.remove(fill.getType(), store.byId(fill.getType(), fill.getProperties().get("id"))));
        marketData.alerts(store);
        services.combinations = marketData::combination;
        services.underlyings = marketData::underlying;
        services.trades = marketData::cancelTrade;
        services.crosses = marketData::cross;
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 7878;
        final StubServer server = new StubServer(Path.of(args.length > 1 ? args[1] : DEFAULT_DATA));
        LOG.info("Stand-in server listening on 127.0.0.1:" + server.start(port));
        server.serverChannel.closeFuture().sync();
    }

    /** Binds to 127.0.0.1 at the port (0 for a free one) and gives the port bound. */
    public int start(final int port) throws InterruptedException {
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(final SocketChannel channel) {
                channel.pipeline().addLast("detect", new ConnectionStart());
            }
        }).bind("127.0.0.1", port).sync().channel();
        final int bound = ((InetSocketAddress) serverChannel.localAddress()).getPort();
        // The company menu's pages are served on this port (Pages), so their URLs name it.
        for (final EntityDescriptor item : store.all(StubStore.COMPANY_MENU_ITEM))
            item.getProperties().put("menuUrl", "http://localhost:" + bound + "/" + item.getProperties().get("menuUrl"));
        marketData.start(group);
        group.scheduleAtFixedRate(() -> signedIn.writeAndFlush(TCMessage.newBuilder().setMessageType(MessageType.SERVER_HEARTBEAT)
                .setServerHeartbeat(TCServerHeartbeat.newBuilder().setServerTimeMilliseconds(System.currentTimeMillis())).build()), HEARTBEAT_SECONDS,
                HEARTBEAT_SECONDS, TimeUnit.SECONDS);
        return bound;
    }

    public void stop() {
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }

    /** Tells a TLS start (a handshake record: 0x16 0x03) from a direct one by the first bytes. */
    private final class ConnectionStart extends ByteToMessageDecoder {
        @Override
        protected void decode(final ChannelHandlerContext ctx, final ByteBuf in, final List<Object> out) throws Exception {
            if (in.readableBytes() < 2)
                return;
            final ChannelPipeline pipeline = ctx.pipeline();
            if (in.getByte(in.readerIndex()) == 0x16 && in.getByte(in.readerIndex() + 1) == 0x03) {
                pipeline.addAfter(ctx.name(), "ssl", sslContext().newHandler(ctx.alloc()));
                pipeline.addAfter("ssl", "http", new HttpServerCodec());
                pipeline.addAfter("http", "aggregator", new HttpObjectAggregator(8192));
                pipeline.addAfter("aggregator", "upgrade", new Upgrade());
            } else if (in.getByte(in.readerIndex()) == 'G' && in.getByte(in.readerIndex() + 1) == 'E') {
                pipeline.addAfter(ctx.name(), "http", new HttpServerCodec());
                pipeline.addAfter("http", "aggregator", new HttpObjectAggregator(8192));
                pipeline.addAfter("aggregator", "pages", new Pages());
            } else {
                DirectClientInitializer.addMessageCodec(pipeline);
                pipeline.addLast("session", new Session());
            }
            pipeline.remove(this);
        }
    }

    private synchronized SslContext sslContext() throws Exception {
        if (sslContext == null) {
            final Path dir = Files.createTempDirectory("stubserver");
            final Path keyStore = dir.resolve("server.p12");
            final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias",
                    "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
                    keyStore.toString(), "-storepass", "stubserver", "-keypass", "stubserver").redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            keytool.waitFor();
            final KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                keys.load(in, "stubserver".toCharArray());
            }
            final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "stubserver".toCharArray());
            sslContext = SslContextBuilder.forServer(keyManagers).build();
        }
        return sslContext;
    }

    /** A plain GET: a page of the pages folder, or 404. */
    private final class Pages extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(final ChannelHandlerContext ctx, final FullHttpRequest request) throws IOException {
            final Path page = pages.resolve(request.uri().substring(1)).normalize();
            final FullHttpResponse response = page.startsWith(pages) && Files.isRegularFile(page)
                    ? new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(Files.readAllBytes(page)))
                    : new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html; charset=UTF-8").setInt(HttpHeaderNames.CONTENT_LENGTH,
                    response.content().readableBytes());
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /** The HTTP tunnel's upgrade: answers 101 naming the first compression the client accepts, then carries frames through it. */
    private final class Upgrade extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(final ChannelHandlerContext ctx, final FullHttpRequest request) {
            if (!HttpClientInitializer.UPGRADE_PROTOCOL.equals(request.headers().get(HttpHeaderNames.UPGRADE))) {
                ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST)).addListener(f -> ctx.close());
                return;
            }
            String compression = "none";
            final String accepted = request.headers().get("X-TC-Accept-Compression");
            if (accepted != null)
                for (final String type : accepted.split(","))
                    if (type.trim().matches("none|gzip|gzip_[139]|deflate|snappy")) {
                        compression = type.trim();
                        break;
                    }
            final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.SWITCHING_PROTOCOLS);
            response.headers().set(HttpHeaderNames.UPGRADE, HttpClientInitializer.UPGRADE_PROTOCOL).set(HttpHeaderNames.CONNECTION, HttpHeaderValues.UPGRADE)
                    .set("X-TC-Compression", compression);
            ctx.writeAndFlush(response);
            final ChannelPipeline pipeline = ctx.pipeline();
            pipeline.remove("aggregator");
            pipeline.remove("http");
            pipeline.remove(this);
            if (compression.equals("snappy")) {
                pipeline.addLast(new SnappyFramedEncoder(), new SnappyFramedDecoder());
            } else if (!compression.equals("none")) {
                final ZlibWrapper wrapper = compression.equals("deflate") ? ZlibWrapper.ZLIB : ZlibWrapper.GZIP;
                pipeline.addLast(compression.startsWith("gzip_") ? new FixedJdkZlibEncoder(wrapper, Integer.parseInt(compression.substring(5)))
                        : new FixedJdkZlibEncoder(wrapper), new JdkZlibDecoder(wrapper));
            }
            DirectClientInitializer.addMessageCodec(pipeline);
            pipeline.addLast("session", new Session());
        }
    }

    /** One client connection: who signed in on it, and the answer to each request by its id. */
    private final class Session extends SimpleChannelInboundHandler<TCMessage> {

        private User user;

        @Override
        protected void channelRead0(final ChannelHandlerContext ctx, final TCMessage request) {
            if (user != null && marketData.handle(ctx.channel(), request))
                return;
            final TCMessage.Builder reply = TCMessage.newBuilder().setMessageType(request.getMessageType()).setResponseId(request.getRequestId())
                    .setResponseStatus(TCMessage.ResponseStatus.SUCCESS);
            switch (request.getMessageType()) {
            case PING_REQUEST:
                reply.setMessageType(MessageType.PING_RESPONSE);
                break;
            case LOGIN_REQUEST:
                reply.setLoginResponse(login(ctx.channel(), request.getLoginRequest()));
                break;
            case LOGOUT_REQUEST:
                LOG.info("Signed out: " + (user == null ? null : user.username));
                user = null;
                signedIn.remove(ctx.channel());
                reply.setMessageType(MessageType.LOGOUT_RESPONSE);
                break;
            case RESET_PASSWORD_REQUEST:
                reply.setMessageType(MessageType.RESET_PASSWORD_RESPONSE).setResetPasswordResponse(resetPassword(request.getResetPasswordRequest()));
                break;
            case INVOCATION_REQUEST:
                reply.setInvocationResponse(invoke(request));
                break;
            default:
                reply.setResponseStatus(TCMessage.ResponseStatus.FAILURE)
                        .setResponseStatusMessage(request.getMessageType() + " is not served by the stand-in server");
            }
            ctx.writeAndFlush(reply.build());
        }

        private TCLoginResponse login(final Channel channel, final TCLoginRequest request) {
            final User candidate = store.users.get(request.getUsername());
            final TCLoginResponse.Builder response = TCLoginResponse.newBuilder();
            if (candidate == null || !candidate.password.equals(request.getPassword())) {
                LOG.info("Sign-in refused: " + request.getUsername());
                return response.setSuccess(false).setFailedLoginType(TCLoginResponse.FailedLoginType.INVALID_USERNAME_OR_PASSWORD)
                        .setFailureMessage("Invalid username or password").build();
            }
            if (candidate.mfaCode != null && !candidate.mfaCode.equals(request.getMfaVerificationCode()))
                return response.setSuccess(false).setFailedLoginType(TCLoginResponse.FailedLoginType.INVALID_MFA_CREDENTIALS).build();
            user = candidate;
            signedIn.add(channel);
            channel.attr(MarketDataServer.USERNAME).set(user.username);
            LOG.info("Signed in: " + user.username);
            // Order entry may place each order type on the markets of the books, through the smart order router.
            if (user.permissions.contains("TRADE_ACCESS_ORDER_ENTRY"))
                for (final DTExchangeMarket market : List.of(DTExchangeMarket.EXCHANGE_MARKET_ASX, DTExchangeMarket.EXCHANGE_MARKET_CXA,
                        DTExchangeMarket.EXCHANGE_MARKET_AU))
                    for (final TCClientOrderType type : TCClientOrderType.values())
                        response.addOrderTypePermissions(TCOrderTypePermission.newBuilder().setExchangeMarket(market)
                                .setOrderDestination(TCOrderDestinationType.SOR).setClientOrderType(type));
            response.addOrderDestinationPriorities(TCOrderDestinationType.SOR);
            final long now = System.currentTimeMillis();
            return response.setSuccess(true).addAllPermissions(user.permissions).setOperator(user.operator).setAuthoriser(user.authoriser)
                    .setPasswordChangeRequired(user.passwordChangeRequired).setMfaEnrollmentRequired(user.mfaEnrollmentRequired)
                    .setMfaEnrollmentExpiry(DTDate.newBuilder().setMillis(now + TimeUnit.DAYS.toMillis(7)))
                    .setUserId(TCEntityId.newBuilder().setType(StubStore.USER).setId(user.id)).setServerTimezoneId("Australia/Sydney")
                    .setServerTime(DTDate.newBuilder().setMillis(now)).setEnvironment("stand-in")
                    .setUserOrganisationAccountSource(DTAccountSource.valueOf(user.accountSource)).setUserOrganisationCode(user.organisationCode)
                    .setSessionId(UUID.randomUUID().toString()).setHelpBaseUrl(helpBaseUrl)
                    .setCompanyMenuEnabled(!store.all(StubStore.COMPANY_MENU_ITEM).isEmpty()).setCompanyMenuName("Company")
                    // It serves the cross-market data too (consensus estimates, cross-market watch lists), so it enables them.
                    .setTrkdEnabled(true)
                    // This stand-in serves every back office and the risk service (BackOfficeServices), so it enables them all.
                    .addAllEnabledBackOffice(List.of(TCBackOfficeType.values())).setTcRiskEnabled(true).build();
        }

        /** The steps of a reset: the user name (a security code is made and, for want of mail, logged), the code, the new password. */
        private TCResetPasswordResponse resetPassword(final TCResetPasswordRequest request) {
            final User target = store.users.get(request.getUsername());
            final TCResetPasswordResponse.Builder response = TCResetPasswordResponse.newBuilder();
            switch (request.getResetPasswordType()) {
            case USERNAME:
                if (target != null) {
                    target.resetCode = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
                    LOG.info("Password reset security code for " + target.username + ": " + target.resetCode);
                }
                return response.setSuccess(target != null).build();
            case SECURITY_CODE:
                return response.setSuccess(target != null && request.getSecurityCode().equals(target.resetCode)).build();
            case RESET_PASSWORD:
                final boolean done = target != null && request.getSecurityCode().equals(target.resetCode)
                        && StubServices.passwordProblem(request.getNewPassword()) == null;
                if (done) {
                    target.password = request.getNewPassword();
                    target.resetCode = null;
                }
                return response.setSuccess(done).build();
            default:
                final String problem = StubServices.passwordProblem(request.getNewPassword());
                return response.setSuccess(problem == null).setPasswordStrength(problem == null ? "STRONG" : problem).build();
            }
        }

        private TCInvocationResponse invoke(final TCMessage request) {
            final TCInvocationResponse.Builder response = TCInvocationResponse.newBuilder();
            if (user == null)
                return response.setResultType(TCInvocationResponse.ResultType.FAILURE).setResults(serializer.encode(new InvocationFailure("Not signed in")))
                        .build();
            final List<InvocationResult> results = new ArrayList<>();
            for (final Object item : (List<?>) serializer.decode(request.getInvocationRequest().getInvocations())) {
                final Invocation invocation = (Invocation) item;
                try {
                    results.add(backOffice.serves(invocation.getService()) ? backOffice.invoke(invocation) : services.invoke(user, invocation));
                } catch (final RuntimeException e) {
                    LOG.warning("Failed " + invocation.getService() + "." + invocation.getMethod() + ": " + e);
                    results.add(InvocationResult.failure(new InvocationFailure(e.toString())));
                }
            }
            return response.setResultType(TCInvocationResponse.ResultType.RESULTS).setResults(serializer.encode(results)).build();
        }

        @Override
        public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
            LOG.warning("Connection closed: " + cause);
            ctx.close();
        }
    }
}
