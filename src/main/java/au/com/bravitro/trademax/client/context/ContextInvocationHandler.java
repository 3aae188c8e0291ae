/*
 * Turns calls on a request-context interface into queued remote invocations and sends them as one
 * batch. createProxy wraps a handler in a dynamic proxy, and each interface call records an
 * Invocation and returns a Request that can attach a receiver. fire encodes the whole queue into
 * one invocation request message; the response callback gives each result to its receiver by
 * position, then resets the queue. append moves other contexts' queues into this one so the root
 * fires them together, and the returned handle can cancel a pending response.
 */
package au.com.bravitro.trademax.client.context;

import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.connect.MessageProcessor;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;

import com.dionglobal.trademax.client.protocol.TCInvocationRequest;
import com.dionglobal.trademax.client.protocol.TCInvocationResponse;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.common.ref.Reference;
import com.dionglobal.trademax.shared.EntityDescriptor;
import com.dionglobal.trademax.shared.Invocation;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.dionglobal.trademax.shared.InvocationResult;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ContextInvocationHandler implements InvocationHandler, RequestContext, Transaction {

	private final Logger logger = Logger.getLogger(getClass().getName());
	private final ClientHandler clientHandler;
	private final ClientByteStringSerializer serializer;
	/**
	 * Queue in call order; result i from the server is matched to entry i.
	 */
	private final List<InvocationAndReceiver> invocationsAndReceivers = Lists.newArrayList();
	private final String service;
	/**
	 * True from a non-empty fire until reset; blocks a second fire or append meanwhile.
	 */
	private boolean inProgress = false;
	
	/**
	 * Non-null once this context is appended; from then on its queue lives in the root context and
	 * its own fire and reset throw.
	 */
	private ContextInvocationHandler appendedTo;
	/**
	 * Static, so tags rise across all contexts and tie a request's log line to its timed response
	 * line.
	 */
	private static int invocationCounter = 0;
    /**
     * Methods whose parameters are replaced by a count in the log.
     */
    private static final Set<String> dontLogMethods = new HashSet<>();
    
    static {
        dontLogMethods.add("changePassword");
    }

	private ContextInvocationHandler(final ClientHandler clientHandler, final ClientByteStringSerializer serializer, final String service) {
		this.clientHandler = clientHandler;
		this.serializer = serializer;
		this.service = service;
	}

	@SuppressWarnings("unchecked")
	public static <T extends RequestContext> T createProxy(final Class<T> type, final ClientHandler clientHandler, final ClientByteStringSerializer serializer) {
		// The service defaults to the interface's fully qualified name unless @ServiceMapping
		// supplies one.
		String service = type.getName();
		final ServiceMapping serviceMapping = type.getAnnotation(ServiceMapping.class);
		if (serviceMapping != null) {
			service = serviceMapping.value();
		}
				
		return type.cast(Proxy.newProxyInstance(ContextInvocationHandler.class.getClassLoader(), new Class<?>[] { type }, new ContextInvocationHandler(clientHandler, serializer, service)));
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
		// RequestContext and Transaction methods such as fire, append and reset run on the handler
		// itself rather than being queued.
		if (RequestContext.class.equals(method.getDeclaringClass()) || Transaction.class.equals(method.getDeclaringClass())) {
			return method.invoke(this, args);
		}

		if ("toString".equals(method.getName())) {
			return toString();
		} else if ("equals".equals(method.getName())) {
			return equals(args[0]);
		} else if ("hashCode".equals(method.getName())) {
			return hashCode();
		}

		String serviceName = service;
		String methodName = method.getName();

		// check for mapping overrides
		final MethodMapping methodMapping = method.getAnnotation(MethodMapping.class);
		if (methodMapping != null) {
			final String overrideService = methodMapping.service();
			// Blank or whitespace-only overrides are ignored, so a mapping may change just the
			// service or just the method.
			if (overrideService != null && overrideService.trim().length() > 0) {
				serviceName = overrideService;
			}

			final String overrideMethod = methodMapping.method();
			if (overrideMethod != null && overrideMethod.trim().length() > 0) {
				methodName = overrideMethod;
			}
		}

		// The receiver starts null and is filled in later by Request.to or fire.
		final InvocationAndReceiver invocationAndReceiver = new InvocationAndReceiver(new Invocation(serviceName, methodName, args), null);
		invocationsAndReceivers().add(invocationAndReceiver);

		// Firing through this Request sends the entire context queue, not just this call, and the
		// context itself gets no receiver.
		return new Request() {
			@Override
			public RequestHandle fire(final Receiver receiver) {
				to(receiver);
				return fire();
			}

			@Override
			public RequestHandle fire() {
				return ContextInvocationHandler.this.fire((Receiver<Void>) null);
			}

			@Override
			public void to(final Receiver receiver) {
				invocationAndReceiver.receiver = receiver;
			}
		};
	}

	@Override
	public RequestHandle fire() {
		return fire(null);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public RequestHandle fire(final Receiver<Void> receiver) {
		if (appendedTo != null)
			throw new IllegalStateException("This context has been appended, fire the context it was appended to instead");

		if (inProgress)
			throw new IllegalStateException("Request already in progress");

		// An empty queue sends nothing: the receiver is called at once with onFire,
		// onSuccess(null) and onComplete, and the handle does nothing.
		if (invocationsAndReceivers().size() == 0) {
			if (receiver != null) {
				try {
                    receiver.onFire();
					receiver.onSuccess(null);
				} finally {
					receiver.onComplete();
				}
			}
			return new RequestHandle() {

				@Override
				public void cancel() {
				}

				@Override
				public boolean isCancelled() {
					return false;
				}
			};
		}

		inProgress = true;
		final Reference<Boolean> cancelled = new Reference<Boolean>(false);
		
		final TCInvocationRequest.Builder builder = TCInvocationRequest.newBuilder();
        // Reads the root's queue when this context is part of a chain.
        final List<InvocationAndReceiver> invocationAndReceivers = invocationsAndReceivers();
		
		final List<Invocation> invocations = Lists.newArrayList();
		// One identity map serves the whole batch, keyed by object identity rather than equals, so
		// an object passed to several calls goes through the same entry.
		final IdentityHashMap<Object, EntityDescriptor> seen = new IdentityHashMap<Object, EntityDescriptor>();		
        for(final InvocationAndReceiver invocationAndReceiver : invocationAndReceivers) {
            final Invocation invocation = invocationAndReceiver.invocation;
            invocation.setParameters(EntityProxy.objectsForDescriptor(invocation.getParameters(), seen));    
            invocations.add(invocation);
            // Each invocation's receiver gets onFire before the context receiver does.
            if (invocationAndReceiver.receiver != null)
                invocationAndReceiver.receiver.onFire();
        }

        if (receiver != null)
            receiver.onFire();

		builder.setInvocations(serializer.encode(invocations));
		final TCMessage message = clientHandler.prepareMessage(TCMessage.MessageType.INVOCATION_REQUEST).setInvocationRequest(builder).build();

		// Taken after encoding, so a serializer failure uses no tag and leaves inProgress set.
		final int invocationTag = invocationCounter++;
		// Both strings are built now, as processMessage later needs them; for changePassword with
		// two arguments the full form reads "changePassword((2 params)) ".
		final String invocationsAsString = invocationsToString(invocationTag, invocations);
		final String invocationsAsShortString = invocationsToShortString(invocationTag, invocations);
		logger.info(invocationsAsString);
		final Stopwatch stopwatch = Stopwatch.createStarted();

		final MessageProcessor<ResponseWrapper> messageProcessor = new MessageProcessor<ResponseWrapper>() {

			@Override
			public ResponseWrapper convertMessage(final TCMessage message) {
				final TCInvocationResponse invocationResponse = message.getInvocationResponse();
				// A missing resultType counts as RESULTS; only a SUCCESS status with RESULTS
				// decodes a result list, and anything else decodes the results field as one
				// InvocationFailure.
				final TCInvocationResponse.ResultType resultType = message.getInvocationResponse().hasResultType() ? message.getInvocationResponse().getResultType() : TCInvocationResponse.ResultType.RESULTS;
				if (message.getResponseStatus() == TCMessage.ResponseStatus.SUCCESS && resultType == TCInvocationResponse.ResultType.RESULTS)
					return new ResponseWrapper((List) serializer.decode(invocationResponse.getResults()));
				else
					return new ResponseWrapper((InvocationFailure) serializer.decode(invocationResponse.getResults()));
			}

			@Override
			public void processMessage(final ResponseWrapper responseWrapper) {
				// The stopwatch is stopped even when cancelled, but a cancelled request logs
				// nothing and calls no receiver, since cancel already completed and reset them.
				final long durationMillis = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
				if (!cancelled.get())
				{
				    logger.info(new StringBuilder(invocationsAsShortString).append(", duration=").append(durationMillis).append("ms").toString());

	                // The queue is read when the response arrives, so it must still hold the
	                // invocations that were sent, in order.
	                final List<InvocationAndReceiver> invocations = invocationsAndReceivers();
	                
					try {
						if (responseWrapper.isSuccess()) {
							final List<InvocationResult> invocationResults = responseWrapper.getResults();
							// Shared by all results so one descriptor instance in several results
							// decodes to the same object.
							final IdentityHashMap<EntityDescriptor, Object> seen = new IdentityHashMap<EntityDescriptor, Object>();
	                        final int invocationsSize = invocations.size(); 
							for (int i = 0; i < invocationsSize; i++)
							{
	                            final InvocationAndReceiver invocationAndReceiver = invocations.get(i);
                                if (invocationAndReceiver.receiver != null) {
                                    // onComplete sits in finally so it runs even when onSuccess or
                                    // onFailure throws.
                                    try {
                                        final InvocationResult invocationResult = invocationResults.get(i);
                                        // A single call can fail while the batch succeeds; only
                                        // that invocation's receiver gets onFailure.
                                        if (invocationResult.isFailure()) {
                                            invocationAndReceiver.receiver.onFailure(invocationResult.getInvocationFailure());
                                        } else {
                                            invocationAndReceiver.receiver.onSuccess(EntityProxy.objectFromDescriptor(invocationResult.getResult(), seen));
                                        }
                                    } finally {
                                        invocationAndReceiver.receiver.onComplete();
                                    }
                                }
							}
							// The context receiver gets onSuccess(null) once every invocation has
							// been handled, whether or not individual calls failed.
							if (receiver != null) {
							    try {
                                    receiver.onSuccess(null);
							    } finally {
							        receiver.onComplete();
							    }
							}
						} else {
							// A whole-batch failure is passed to every invocation receiver, and
							// then to the context receiver.
							final InvocationFailure failure = responseWrapper.getFailure();
								for (final InvocationAndReceiver invocationAndReceiver : invocations) {
								    if (invocationAndReceiver.receiver != null) {
    								    try {
    								        invocationAndReceiver.receiver.onFailure(failure);
    								    } finally {
    								        invocationAndReceiver.receiver.onComplete();
    								    }
								    }
								}
							if (receiver != null) {
							    try {
                                    receiver.onFailure(failure);
							    } finally {
							        receiver.onComplete();
							    }
							}
						}
					} finally {
					    // Clears the queue and inProgress so the context can be filled and fired
					    // again.
					    reset();
					}
				}
			}
		};
		// sendRequest takes messageProcessor to handle the server's reply; when it throws, the
		// same processor runs synchronously before the handle is returned.
		try {
			clientHandler.sendRequest(message, messageProcessor);
		} catch (IllegalStateException e) {
			// Not connected: the receivers get the failure at once, as from a failed response.
			messageProcessor.processMessage(new ResponseWrapper(new InvocationFailure(e.getMessage())));
		}

		return new RequestHandle() {

			@Override
			public void cancel() {
				// Only the first cancel acts; receivers get onComplete without onSuccess or
				// onFailure, and a later response is ignored.
				if (!cancelled.get())
				{
				    cancelled.set(true);
    				try {
    						final List<InvocationAndReceiver> invocations = invocationsAndReceivers();
    						for (final InvocationAndReceiver invocationAndReceiver : invocations) {
    							if (invocationAndReceiver.receiver != null)
    							    invocationAndReceiver.receiver.onComplete();
    						}
    					if (receiver != null) {
    						receiver.onComplete();
    					}
    				} finally {
    					reset();
    				}
				}
			}

			@Override
			public boolean isCancelled() {
				return cancelled.get();
			}
		};

	}

	/**
	 * Holds either the decoded results or a failure; isSuccess checks only that failure is null.
	 */
	private static class ResponseWrapper {
		private final List<InvocationResult> results;
		private final InvocationFailure failure;

		private ResponseWrapper(final InvocationFailure failure) {
			this.results = null;
			this.failure = failure;
		}

		private ResponseWrapper(final List<InvocationResult> results) {
			this.results = results;
			this.failure = null;
		}

		public boolean isSuccess() {
			if (failure == null)
				return true;
			return false;
		}

		public InvocationFailure getFailure() {
			return failure;
		}

		public List<InvocationResult> getResults() {
			return results;
		}

	}

	/**
	 * Output looks like "{7} svc: find([1, 2]) svc: count() ", one segment per invocation;
	 * parameters of methods in dontLogMethods become a count.
	 */
	private String invocationsToString(final int tag, final List<Invocation> invocations) {
		final StringBuilder invocationLog = new StringBuilder();
		invocationLog.append("{").append(tag).append("} ");
		for (final Invocation invocation : invocations) {
			invocationLog.append(invocation.getService()).append(": ").append(invocation.getMethod()).append("(");
			if (invocation.getParameters() != null && invocation.getParameters().length > 0) {
                if (!dontLogMethods.contains(invocation.getMethod()))
                    invocationLog.append(Arrays.toString(invocation.getParameters()));
                else
                    invocationLog.append("(").append(invocation.getParameters().length).append(" params)");
			}
			invocationLog.append(") ");
		}
		return invocationLog.toString();
	}

	/**
	 * Same layout without parameters, used for the timed response line.
	 */
	private String invocationsToShortString(final int tag, final List<Invocation> invocations) {
		final StringBuilder invocationLog = new StringBuilder();
		invocationLog.append("{").append(tag).append("} ");
		for (final Invocation invocation : invocations) {
			invocationLog.append(invocation.getService()).append(": ").append(invocation.getMethod()).append("() ");
		}
		return invocationLog.toString();
	}	
	
	@Override
	public void reset() {
		// An appended context's queue belongs to its root, so only the root may clear it.
		if (appendedTo != null)
			throw new IllegalStateException("This context has been appended to a Transaction, fire the Transaction it was appended to instead");

		invocationsAndReceivers.clear();
		inProgress = false;
	}

	/**
	 * Accepts either a proxy from createProxy or the handler itself; null gives null, and any
	 * other object fails the cast.
	 */
	private static ContextInvocationHandler as(final Object obj) {
		if (obj == null)
			return null;
		if (Proxy.isProxyClass(obj.getClass())) {
			final InvocationHandler handler = Proxy.getInvocationHandler(obj);
			if (handler instanceof ContextInvocationHandler)
				return (ContextInvocationHandler) handler;
		}
		return (ContextInvocationHandler) obj;
	}

	@Override
	public Transaction append(final RequestContext... requestContexts) {
		// Appending while in progress would add invocations that were not sent.
		if (inProgress)
			throw new IllegalStateException("Request already in progress");

		for (final RequestContext requestContext : requestContexts) {
			final ContextInvocationHandler contextInvocationHandler = as(requestContext);
			// Each context's queue moves into this one's, and the context then points here;
			// appending it again to the same transaction does nothing, and to a different one
			// throws.
			if (contextInvocationHandler.appendedTo == null) {
				contextInvocationHandler.appendedTo = this;
				// invocationsAndReceivers() follows this context's own chain, so a nested
				// transaction feeds its root.
				invocationsAndReceivers().addAll(contextInvocationHandler.invocationsAndReceivers);
				contextInvocationHandler.invocationsAndReceivers.clear();
			} else if (contextInvocationHandler.appendedTo != this) {
				throw new IllegalStateException("request context already appended to another Transaction");
			}
		}

		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends BaseEntityProxy> T create(final Class<T> type) {
		return EntityProxy.createProxy(type);
	}

	/**
	 * Follows appendedTo links to the root, so every context in a chain reads and writes one
	 * shared list.
	 */
	private List<InvocationAndReceiver> invocationsAndReceivers() {
		return appendedTo != null ? appendedTo.invocationsAndReceivers() : invocationsAndReceivers;
	}
	
	private static class InvocationAndReceiver {
		private final Invocation invocation;
		/**
		 * Not final because the Request returned by invoke attaches the receiver after the
		 * invocation is queued.
		 */
		private Receiver receiver;

		private InvocationAndReceiver(final Invocation invocation, final Receiver receiver) {
			this.invocation = invocation;
			this.receiver = receiver;
		}
		
	}
}
