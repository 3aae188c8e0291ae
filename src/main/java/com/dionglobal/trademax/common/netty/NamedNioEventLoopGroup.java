package com.dionglobal.trademax.common.netty;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * An NIO event loop group whose threads carry the given name, so they can be told apart in thread
 * dumps. Its threads are daemons, so they don't keep the application alive. A thread count of 0
 * takes netty's default.
 */
public class NamedNioEventLoopGroup extends NioEventLoopGroup {

    public NamedNioEventLoopGroup(final int threads, final String name) {
        super(threads, new DefaultThreadFactory(name, true));
    }
}
