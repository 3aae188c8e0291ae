/*
 * Authenticates a user with a login request over the client session and blocks the calling
 * non-JavaFX thread until the server's reply completes a future. On a successful reply, the
 * response callback copies many server settings into the shared AppContext and builds the user's
 * permission set. It then grants authentication only if that set holds desktop trade access, and
 * posts a login event. Authorization returns the permission set last written by that callback.
 * Logout sends a logout request and logs the outcome, and two helpers map protocol ids and
 * destination enums to client types.
 */
package au.com.bravitro.trademax.client.security;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.accounts.BackOffice;
import au.com.bravitro.trademax.client.aop.time.TimeProvider;
import au.com.bravitro.trademax.client.connect.ClientSession;
import au.com.bravitro.trademax.client.connect.RequestResponseHandler;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.domain.types.OperatorDoubleClickActionType;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.events.LoginSuccessfulEvent;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.telemetry.TelemetryConfig;

import com.dionglobal.trademax.client.protocol.TCBackOfficeType;
import com.dionglobal.trademax.client.protocol.TCEntityId;
import com.dionglobal.trademax.client.protocol.TCLoginRequest;
import com.dionglobal.trademax.client.protocol.TCLoginResponse;
import com.dionglobal.trademax.client.protocol.TCMessage;
import com.dionglobal.trademax.client.protocol.TCOperatorDoubleClickActionType;
import com.dionglobal.trademax.client.protocol.TCOrderDestinationType;
import com.dionglobal.trademax.client.protocol.TCOrderTypePermission;
import com.dionglobal.trademax.common.version.Version;
import com.dionglobal.trademax.shared.EntityId;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javafx.application.Platform;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.MapCache;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class ClientSecurityRealm extends AuthorizingRealm {
	private static final Logger LOG = Logger.getLogger(ClientSecurityRealm.class.getName());
	private final ClientSession clientSession;
	private final EventBus eventBus;
	/**
	 * Written only in the success branch of the login callback; stays null until a successful
	 * login response arrives, and is read by the logout handler.
	 */
	private ClientUserPrincipal userPrincipal;
	/**
	 * Filled by the login callback and returned by doGetAuthorizationInfo for whatever principals
	 * are asked about; it is null if no successful login response has arrived yet.
	 */
	private Set<Permission> userPermissions;
	private final AppContext appContext;

	/**
	 * Read once when the class loads; when set, it replaces any compatible version already placed
	 * in the login request.
	 */
	private static final String COMPATIBLE_VERSION_OVERRIDE = System.getProperty("CompatibleVersion.override");

	@Inject
	public ClientSecurityRealm(ClientSession clientSession, CredentialsMatcher credentialsMatcher, AppContext appContext, EventBus eventBus) {
		this.clientSession = clientSession;
		this.appContext = appContext;
		this.eventBus = eventBus;
		// Shiro only hands this realm tokens assignable to ClientSecurityToken, which is why
		// doGetAuthenticationInfo can cast without a check.
		setAuthenticationTokenClass(ClientSecurityToken.class);
		setCredentialsMatcher(credentialsMatcher);
		// Both caches are backed by plain HashMaps, so cached entries live only in this process's
		// memory; Shiro's onLogout clears them.
		setAuthorizationCache(new MapCache<>("authzCache", new HashMap<>()));
		setAuthenticationCache(new MapCache<>("authcCache", new HashMap<>()));
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		// The principals argument is ignored: every caller gets the same shared permission set.
		SimpleAuthorizationInfo simpleAuthorizationInfo = new SimpleAuthorizationInfo();
		simpleAuthorizationInfo.setObjectPermissions(userPermissions);
		return simpleAuthorizationInfo;
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) throws AuthenticationException {
		// Fails fast with IllegalStateException on the JavaFX application thread, because this
		// method waits in get() until the server replies.
		Preconditions.checkState(!Platform.isFxApplicationThread());
		// Bridges the asynchronous response callback to this method's blocking return: the
		// callback either sets the info or sets an exception.
		final SettableFuture<AuthenticationInfo> authenticationInfo = SettableFuture.create();
		final ClientSecurityToken authToken = (ClientSecurityToken)token;
		TCMessage.Builder builder = clientSession.prepareMessage(TCMessage.MessageType.LOGIN_REQUEST);
		TCLoginRequest.Builder loginRequestBuilder = builder.getLoginRequestBuilder();
		// The token's password characters are turned into a String because the request builder
		// takes a String.
		loginRequestBuilder.setUsername(authToken.getUsername()).setPassword(String.valueOf(authToken.getPassword()));
		// An empty MFA code is treated the same as a missing one and is not sent.
		if (authToken.getMfaVerificationCode() != null && !authToken.getMfaVerificationCode().isEmpty()) {
			loginRequestBuilder.setMfaVerificationCode(authToken.getMfaVerificationCode());
		}
		if (Version.getCompatibleVersion() != null) {
			loginRequestBuilder.setClientVersion(Version.getCompatibleVersion());
		}
		// allow to override client version via system property
		if (COMPATIBLE_VERSION_OVERRIDE != null) {
			loginRequestBuilder.setClientVersion(COMPATIBLE_VERSION_OVERRIDE);
		}
		// Everything in handleResponse runs when the reply arrives, not during this call.
		clientSession.sendRequest(builder.build(), new RequestResponseHandler() {
			@Override
			public void handleResponse(TCMessage message) {
				TCLoginResponse loginResponse = message.getLoginResponse();
				if (loginResponse.getSuccess()) {
					// The principal carries the username typed into the token, not a name returned
					// by the server.
					userPrincipal = new ClientUserPrincipal(authToken.getUsername());
					// The menu name is copied only when the enabled flag is present in the
					// response.
					if (loginResponse.hasCompanyMenuEnabled()) {
						appContext.setCompanyMenuEnabled(loginResponse.getCompanyMenuEnabled());
						appContext.setCompanyMenuName(loginResponse.getCompanyMenuName());
					}
					// The has-and-get pattern makes a field missing from the response count as
					// false rather than leaving the previous value.
					appContext.setOperator(loginResponse.hasOperator() && loginResponse.getOperator());
					appContext.setAuthoriser(loginResponse.hasAuthoriser() && loginResponse.getAuthoriser());
					// These two are read without a presence check, so an absent field yields the
					// protobuf default of false.
					appContext.setPasswordChangeRequired(loginResponse.getPasswordChangeRequired());
					appContext.setMfaEnrolmentRequired(loginResponse.getMfaEnrollmentRequired());
					if (loginResponse.hasMfaEnrollmentExpiry()) {
						appContext.setMfaEnrolmentExpiry(new Date(loginResponse.getMfaEnrollmentExpiry().getMillis()));
					}
					if (loginResponse.hasHelpBaseUrl()) {
						appContext.setHelpBaseUrl(loginResponse.getHelpBaseUrl());
					}
					// Unknown permission names do not fail the login: ClientPermission.valueOf
					// throws for them and they become NoOpPermission. Copying the lazy transformed
					// view into a HashSet converts each name once and collapses duplicates.
					userPermissions =
					        new HashSet<>(Lists.transform(loginResponse.getPermissionsList(),
					                new Function<String, Permission>() {
						                @Override
						                public Permission apply(String s) {
							                try {
								                return ClientPermission.valueOf(s);
							                } catch (Exception e) {
								                return NoOpPermission.INSTANCE;
							                }
						                }
					                }));
					// Order-type permissions join the same set; when a permission has no client
					// order type, null is passed to the order-type conversion.
					userPermissions.addAll(Lists.transform(loginResponse.getOrderTypePermissionsList(),
							 new Function<TCOrderTypePermission, ClientOrderTypePermission>() {
								 @Override
								 public ClientOrderTypePermission apply(TCOrderTypePermission tmcPermission) {
									 return new ClientOrderTypePermission(
											 ExchangeMarket.fromPush(tmcPermission.getExchangeMarket()),
											 asOrderDestinationType(tmcPermission.getOrderDestination()),
											 Order.ClientOrderType.fromTradeMaxClientClientOrderType((tmcPermission.hasClientOrderType() ? tmcPermission.getClientOrderType(): null)));
								 }
							 }));
					// Falls back to the JVM's default zone; an unrecognised id given to
					// TimeZone.getTimeZone yields GMT.
					TimeZone serverTimeZone = TimeZone.getDefault();
					if (loginResponse.hasServerTimezoneId()) {
						serverTimeZone = TimeZone.getTimeZone(loginResponse.getServerTimezoneId());
					}
					appContext.setServerTimezone(serverTimeZone);
					// The user name is stored only together with a user id, so a response without
					// an id leaves both unset.
					if (loginResponse.hasUserId()) {
						appContext.setUserId(asEntityId(loginResponse.getUserId()));
						appContext.setUserName(authToken.getUsername());
					}
					if (loginResponse.hasEnvironment()) {
						appContext.setEnvironment(loginResponse.getEnvironment());
					}
					if (loginResponse.hasServerTime()) {
						TimeProvider.setServerTime(loginResponse.getServerTime().getMillis());
					}
					appContext.setChixMarketDataEnabled(loginResponse.hasChixMarketDataEnabled() && loginResponse.getChixMarketDataEnabled());
					appContext.setChixLowLatency(loginResponse.hasChixLowLatency() && loginResponse.getChixLowLatency());
					// Back offices are converted one by one, keeping the server's order.
					List<BackOffice> enabledBackOffices = new ArrayList<>();
					for (TCBackOfficeType tcBackOfficeType : loginResponse.getEnabledBackOfficeList()) {
						enabledBackOffices.add(BackOffice.fromProto(tcBackOfficeType));
					}
					appContext.setEnabledBackOffices(enabledBackOffices);
					appContext.setExternalHoldingsTabName(loginResponse.hasExternalHoldingsTabName() ? loginResponse.getExternalHoldingsTabName() : "Ext Holdings");
					// An enum value outside the three handled cases leaves the app context setting
					// unchanged.
					if (loginResponse.hasOperatorDoubleClickActionOptions()) {
						switch (loginResponse.getOperatorDoubleClickActionOptions()) {
							case SUBMIT:
								appContext.setOperatorDoubleClickActionOptions(OperatorDoubleClickActionType.SUBMIT);
								break;
							case ACCEPT:
								appContext.setOperatorDoubleClickActionOptions(OperatorDoubleClickActionType.ACCEPT);
								break;
							case ACCEPT_AND_WORK_THEN_SUBMIT:
								appContext.setOperatorDoubleClickActionOptions(OperatorDoubleClickActionType.ACCEPT_AND_WORK_THEN_SUBMIT);
								break;
							default:
								break;
						}
					}
					if (loginResponse.hasOperatorDoubleClickActionNonOptions()) {
						switch (loginResponse.getOperatorDoubleClickActionNonOptions()) {
							case SUBMIT:
								appContext.setOperatorDoubleClickActionNonOptions(OperatorDoubleClickActionType.SUBMIT);
								break;
							case ACCEPT:
								appContext.setOperatorDoubleClickActionNonOptions(OperatorDoubleClickActionType.ACCEPT);
								break;
							case ACCEPT_AND_WORK_THEN_SUBMIT:
								appContext.setOperatorDoubleClickActionNonOptions(OperatorDoubleClickActionType.ACCEPT_AND_WORK_THEN_SUBMIT);
								break;
							default:
								break;
						}
					}
					// Lists.transform returns a lazy view, so each element is converted again on
					// every read, and an unmapped destination throws IllegalArgumentException at
					// read time rather than here.
					appContext.setOrderDestinationPriorities(Lists.transform(loginResponse.getOrderDestinationPrioritiesList(), new Function<TCOrderDestinationType, OrderDestinationTypeProxy>() {
						@Override
						public OrderDestinationTypeProxy apply(TCOrderDestinationType input) {
							return asOrderDestinationType(input);
						}
					}));
					appContext.setChixGtcEnabled(loginResponse.hasChixGtcEnabled() && loginResponse.getChixGtcEnabled());
					appContext.setInternationalDataEnabled(loginResponse.hasInternationalDataEnabled() && loginResponse.getInternationalDataEnabled());
					if (loginResponse.hasRestingOrderMarket()) {
						appContext.setBestRestingDestination(ExchangeMarket.fromPush(loginResponse.getRestingOrderMarket()));
					}

					appContext.setTRKDEnabled(loginResponse.hasTrkdEnabled() && loginResponse.getTrkdEnabled());
					// Read without presence checks; AccountSourceProxy.valueOf throws if the
					// protocol source name has no matching constant.
					appContext.setUserOrganisationId(
							OrganisationIdProxy.Util.create(AccountSourceProxy.valueOf(loginResponse.getUserOrganisationAccountSource().name())
									, loginResponse.getUserOrganisationCode()));
					appContext.setTcRiskEnabled(loginResponse.hasTcRiskEnabled() && loginResponse.getTcRiskEnabled());
					appContext.setAdvancedChartsEnabled(loginResponse.hasAdvancedChartsEnabled() && loginResponse.getAdvancedChartsEnabled());
					appContext.setOrderStyleOperatorWorkingDisabled(loginResponse.hasOrderStyleOperatorWorkingDisabled() && loginResponse.getOrderStyleOperatorWorkingDisabled());
					appContext.setOrderStyleAdviserWorkingDisabled(loginResponse.hasOrderStyleAdviserWorkingDisabled() && loginResponse.getOrderStyleAdviserWorkingDisabled());
					appContext.setOrderStyleBackOfficeDisabled(loginResponse.hasOrderStyleBackOfficeDisabled() && loginResponse.getOrderStyleBackOfficeDisabled());
					appContext.setOrderStyleMandatoryOrderLockingDisabled(loginResponse.hasOrderStyleMandatoryOrderLockingDisabled() && loginResponse.getOrderStyleMandatoryOrderLockingDisabled());

					appContext.setTelemetryConfig(TelemetryConfig.fromLoginResponse(loginResponse));
					if (loginResponse.hasSessionId()) {
						appContext.setSessionId(loginResponse.getSessionId());
					}

					// Completing the future releases the thread waiting in get(); every setting
					// above is written by then.
					if (userPermissions.contains(ClientPermission.TRADE_ACCESS_DESKTOP)) {
						// No credentials are stored in the returned info; the principal and this
						// realm's name identify the login.
						authenticationInfo.set(new SimpleAuthenticationInfo(userPrincipal, null, getName()));
						// The event is posted after the future is set, so the waiting thread may
						// resume before subscribers run.
						eventBus.post(new LoginSuccessfulEvent());
					} else {
						// The server accepted the login, but without TRADE_ACCESS_DESKTOP it is
						// refused here; the app context and userPermissions have already been
						// updated by then.
						authenticationInfo.setException(new AuthenticationException("Insufficient Permissions"));
					}
				} else {
					// Used when the server sends no message of its own.
					String failureMessage = loginResponse.hasFailureMessage() ? loginResponse.getFailureMessage() : "Login failed";
					// A version mismatch takes precedence over any failed-login type the response
					// also carries.
					if (loginResponse.getClientVersionIncompatible()) {
						authenticationInfo.setException(new ClientVersionIncompatibleException(failureMessage));
					} else if (loginResponse.hasFailedLoginType()) {
						switch (loginResponse.getFailedLoginType()) {
							case UNSPECIFIED:
								authenticationInfo.setException(new AuthenticationException(failureMessage));
								break;
							case INVALID_USERNAME_OR_PASSWORD:
								authenticationInfo.setException(new ClientIncorrectCredentialsException(failureMessage));
								break;
							case INVALID_MFA_CREDENTIALS:
								// Uses a fixed message and ignores the server's failure text.
								authenticationInfo.setException(new ClientIncorrectMFACredentialsException("Invalid MFA code"));
								break;
						}
					} else {
						authenticationInfo.setException(new AuthenticationException(failureMessage));
					}
				}
			}
		});
		try {
			// Waits with no timeout until the callback sets a value or an exception.
			return authenticationInfo.get();
		} catch (InterruptedException e) {
			// An interrupt while waiting surfaces as an unchecked RuntimeException rather than an
			// authentication failure.
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			// Unwraps the callback's exception so callers see the specific subclass, such as an
			// incorrect-credentials or version error; any other cause is wrapped in a plain
			// AuthenticationException.
			Throwable cause = e.getCause();
			if (cause instanceof AuthenticationException) {
				throw (AuthenticationException)cause;
			} else {
				throw new AuthenticationException(cause);
			}
		}
	}

	@Override
	public void onLogout(PrincipalCollection principals) {
		// Lets Shiro clear its cached info for these principals before the server is told.
		super.onLogout(principals);
		TCMessage.Builder builder = clientSession.prepareMessage(TCMessage.MessageType.LOGOUT_REQUEST);
		// The reply is only logged; logout does not wait for it.
		clientSession.sendRequest(builder.build(), new RequestResponseHandler() {
			@Override
			public void handleResponse(TCMessage message) {
				// Any reply type other than LOGOUT_RESPONSE is logged as a failure.
				String response = (message.getMessageType() == TCMessage.MessageType.LOGOUT_RESPONSE) ? "success" : "failure";
				// Uses the principal from the last successful login rather than the principals
				// passed in.
				LOG.info("User " + userPrincipal.getUsername() + " logout " + response);
			}
		});
	}

	/**
	 * Builds the client-side id from the protocol id's type and optional number.
	 */
	private static <T> EntityId<T> asEntityId(TCEntityId protoEntityId) {
		String type = protoEntityId.getType();
		// A missing number becomes a null id instead of the protobuf default.
		Integer id = protoEntityId.hasId() ? protoEntityId.getId() : null;
		return new EntityId<>(type, id);
	}

	/**
	 * Maps protocol destinations to client proxies one-to-one by name, for example SOR to SOR.
	 */
	private static OrderDestinationTypeProxy asOrderDestinationType(TCOrderDestinationType orderDestinationType) {
		// A null input returns null instead of throwing.
		if (orderDestinationType == null) {
			return null;
		}
		switch (orderDestinationType) {
			case SOR: return OrderDestinationTypeProxy.SOR;
			case UBS: return OrderDestinationTypeProxy.UBS;
			case INSTINET: return OrderDestinationTypeProxy.INSTINET;
			case IRESS44: return OrderDestinationTypeProxy.IRESS44;
			case FIX_SERVICE: return OrderDestinationTypeProxy.FIX_SERVICE;
			case VELOCITY_TRADE: return OrderDestinationTypeProxy.VELOCITY_TRADE;
		}
		// Any constant without a case, including ones added to the protocol later, throws with the
		// constant's name as the message.
		throw new IllegalArgumentException(orderDestinationType.name());

	}
}
