/*
 * Keeps one mutable record of the session's user identity, roles, login requirements and
 * per-feature switches as plain fields behind getters and setters. As a Guice singleton, it gives
 * every component injected from the same injector the same instance, so whatever one setter stores
 * is what every later getter returns. Nothing is validated, copied or synchronised on the way in
 * or out, and no listener is told of a change. Readers get the value last stored, or the field's
 * default if no setter has run.
 */
package au.com.bravitro.trademax.client;

import au.com.bravitro.trademax.client.accounts.BackOffice;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.OperatorDoubleClickActionType;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.telemetry.TelemetryConfig;

import com.dionglobal.trademax.shared.EntityId;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * What the server tells about the signed-in user and the features enabled for them. The login
 * fills it (see ClientSecurityRealm); the rest of the client reads it.
 */
@Singleton
public class AppContext {

    /**
     * Until its setter runs, this field is null, as is every other object field except the time
     * zone and the two lists; every boolean field starts false.
     */
    private EntityId<UserProxy> userId;
    private String userName;
    private OrganisationIdProxy userOrganisationId;
    private boolean operator;
    private boolean authoriser;
    /**
     * Both login requirements start false, so a read before login reports that neither a password
     * change nor MFA enrolment is needed.
     */
    private boolean passwordChangeRequired;
    private boolean mfaEnrolmentRequired;
    /**
     * The getter hands out this same Date instance, so a caller that changes the returned Date
     * changes the value held here for every reader.
     */
    private Date mfaEnrolmentExpiry;
    private String helpBaseUrl;
    /**
     * Evaluated once, when the singleton is constructed, so until setServerTimezone runs this is
     * the JVM's default zone at that moment, which need not be the server's.
     */
    private TimeZone serverTimezone = TimeZone.getDefault();
    private String environment;
    private String sessionId;
    private boolean companyMenuEnabled;
    private String companyMenuName;
    private boolean chixMarketDataEnabled;
    private boolean chixLowLatency;
    private boolean chixGtcEnabled;
    private boolean internationalDataEnabled;
    private boolean trkdEnabled;
    private boolean tcRiskEnabled;
    private boolean advancedChartsEnabled;
    /**
     * Starts as the shared immutable empty list, so a read before the setter runs iterates nothing
     * instead of failing on null, but adding to this default throws UnsupportedOperationException.
     */
    private List<BackOffice> enabledBackOffices = Collections.emptyList();
    private String externalHoldingsTabName;
    private OperatorDoubleClickActionType operatorDoubleClickActionOptions;
    private OperatorDoubleClickActionType operatorDoubleClickActionNonOptions;
    /**
     * Same empty default as enabledBackOffices, with the same immutability.
     */
    private List<OrderDestinationTypeProxy> orderDestinationPriorities = Collections.emptyList();
    private ExchangeMarket bestRestingDestination;
    /**
     * These four flags are phrased as disabled, so their false default leaves each order style
     * available until a setter says otherwise.
     */
    private boolean orderStyleOperatorWorkingDisabled;
    private boolean orderStyleAdviserWorkingDisabled;
    private boolean orderStyleBackOfficeDisabled;
    private boolean orderStyleMandatoryOrderLockingDisabled;
    private TelemetryConfig telemetryConfig;

    public EntityId<UserProxy> getUserId() {
        return userId;
    }

    /**
     * No method clears the context, so each field keeps its last value until its own setter runs
     * again; a second login that skips a setter leaves the earlier user's value in place.
     */
    public void setUserId(EntityId<UserProxy> userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public OrganisationIdProxy getUserOrganisationId() {
        return userOrganisationId;
    }

    public void setUserOrganisationId(OrganisationIdProxy userOrganisationId) {
        this.userOrganisationId = userOrganisationId;
    }

    public boolean isOperator() {
        return operator;
    }

    public void setOperator(boolean operator) {
        this.operator = operator;
    }

    public boolean isAuthoriser() {
        return authoriser;
    }

    public void setAuthoriser(boolean authoriser) {
        this.authoriser = authoriser;
    }

    public boolean isPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public void setPasswordChangeRequired(boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }

    public boolean isMfaEnrolmentRequired() {
        return mfaEnrolmentRequired;
    }

    public void setMfaEnrolmentRequired(boolean mfaEnrolmentRequired) {
        this.mfaEnrolmentRequired = mfaEnrolmentRequired;
    }

    public Date getMfaEnrolmentExpiry() {
        return mfaEnrolmentExpiry;
    }

    /**
     * Stores the caller's Date without copying it, so a change the caller makes to it afterwards
     * also changes the expiry seen here.
     */
    public void setMfaEnrolmentExpiry(Date mfaEnrolmentExpiry) {
        this.mfaEnrolmentExpiry = mfaEnrolmentExpiry;
    }

    public String getHelpBaseUrl() {
        return helpBaseUrl;
    }

    public void setHelpBaseUrl(String helpBaseUrl) {
        this.helpBaseUrl = helpBaseUrl;
    }

    /**
     * Replaces the construction-time default; nothing rejects null, so passing null stores null.
     */
    public void setServerTimezone(TimeZone serverTimezone) {
        this.serverTimezone = serverTimezone;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isCompanyMenuEnabled() {
        return companyMenuEnabled;
    }

    public void setCompanyMenuEnabled(boolean companyMenuEnabled) {
        this.companyMenuEnabled = companyMenuEnabled;
    }

    public String getCompanyMenuName() {
        return companyMenuName;
    }

    public void setCompanyMenuName(String companyMenuName) {
        this.companyMenuName = companyMenuName;
    }

    public boolean isChixMarketDataEnabled() {
        return chixMarketDataEnabled;
    }

    public void setChixMarketDataEnabled(boolean chixMarketDataEnabled) {
        this.chixMarketDataEnabled = chixMarketDataEnabled;
    }

    public boolean isChixLowLatency() {
        return chixLowLatency;
    }

    public void setChixLowLatency(boolean chixLowLatency) {
        this.chixLowLatency = chixLowLatency;
    }

    public void setChixGtcEnabled(boolean chixGtcEnabled) {
        this.chixGtcEnabled = chixGtcEnabled;
    }

    public void setInternationalDataEnabled(boolean internationalDataEnabled) {
        this.internationalDataEnabled = internationalDataEnabled;
    }

    public boolean isTRKDEnabled() {
        return trkdEnabled;
    }

    public void setTRKDEnabled(boolean trkdEnabled) {
        this.trkdEnabled = trkdEnabled;
    }

    public boolean isTcRiskEnabled() {
        return tcRiskEnabled;
    }

    public void setTcRiskEnabled(boolean tcRiskEnabled) {
        this.tcRiskEnabled = tcRiskEnabled;
    }

    public void setAdvancedChartsEnabled(boolean advancedChartsEnabled) {
        this.advancedChartsEnabled = advancedChartsEnabled;
    }

    /**
     * Returns the stored list itself, not a copy, so a change made through it, where the list
     * allows one, is seen by every other reader.
     */
    public List<BackOffice> getEnabledBackOffices() {
        return enabledBackOffices;
    }

    /**
     * Keeps the caller's reference, so later changes the caller makes to that list show through
     * here; passing null replaces the empty default and leaves readers facing null.
     */
    public void setEnabledBackOffices(List<BackOffice> enabledBackOffices) {
        this.enabledBackOffices = enabledBackOffices;
    }

    public String getExternalHoldingsTabName() {
        return externalHoldingsTabName;
    }

    public void setExternalHoldingsTabName(String externalHoldingsTabName) {
        this.externalHoldingsTabName = externalHoldingsTabName;
    }

    /**
     * The options and non-options actions are held separately, and each stays null until its own
     * setter runs, so setting one does not fill the other.
     */
    public OperatorDoubleClickActionType getOperatorDoubleClickActionOptions() {
        return operatorDoubleClickActionOptions;
    }

    public void setOperatorDoubleClickActionOptions(OperatorDoubleClickActionType operatorDoubleClickActionOptions) {
        this.operatorDoubleClickActionOptions = operatorDoubleClickActionOptions;
    }

    public OperatorDoubleClickActionType getOperatorDoubleClickActionNonOptions() {
        return operatorDoubleClickActionNonOptions;
    }

    public void setOperatorDoubleClickActionNonOptions(OperatorDoubleClickActionType operatorDoubleClickActionNonOptions) {
        this.operatorDoubleClickActionNonOptions = operatorDoubleClickActionNonOptions;
    }

    public List<OrderDestinationTypeProxy> getOrderDestinationPriorities() {
        return orderDestinationPriorities;
    }

    /**
     * Like setEnabledBackOffices, stores the reference as given, with no copy and no null check.
     */
    public void setOrderDestinationPriorities(List<OrderDestinationTypeProxy> orderDestinationPriorities) {
        this.orderDestinationPriorities = orderDestinationPriorities;
    }

    public void setBestRestingDestination(ExchangeMarket bestRestingDestination) {
        this.bestRestingDestination = bestRestingDestination;
    }

    public boolean isOrderStyleOperatorWorkingDisabled() {
        return orderStyleOperatorWorkingDisabled;
    }

    public void setOrderStyleOperatorWorkingDisabled(boolean orderStyleOperatorWorkingDisabled) {
        this.orderStyleOperatorWorkingDisabled = orderStyleOperatorWorkingDisabled;
    }

    public boolean isOrderStyleAdviserWorkingDisabled() {
        return orderStyleAdviserWorkingDisabled;
    }

    public void setOrderStyleAdviserWorkingDisabled(boolean orderStyleAdviserWorkingDisabled) {
        this.orderStyleAdviserWorkingDisabled = orderStyleAdviserWorkingDisabled;
    }

    public boolean isOrderStyleBackOfficeDisabled() {
        return orderStyleBackOfficeDisabled;
    }

    public void setOrderStyleBackOfficeDisabled(boolean orderStyleBackOfficeDisabled) {
        this.orderStyleBackOfficeDisabled = orderStyleBackOfficeDisabled;
    }

    public boolean isOrderStyleMandatoryOrderLockingDisabled() {
        return orderStyleMandatoryOrderLockingDisabled;
    }

    public void setOrderStyleMandatoryOrderLockingDisabled(boolean orderStyleMandatoryOrderLockingDisabled) {
        this.orderStyleMandatoryOrderLockingDisabled = orderStyleMandatoryOrderLockingDisabled;
    }

    /**
     * Null until setTelemetryConfig runs, since the field has no default.
     */
    public TelemetryConfig getTelemetryConfig() {
        return telemetryConfig;
    }

    public void setTelemetryConfig(TelemetryConfig telemetryConfig) {
        this.telemetryConfig = telemetryConfig;
    }
}
