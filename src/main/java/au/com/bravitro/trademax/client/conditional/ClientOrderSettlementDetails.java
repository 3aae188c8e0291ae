/*
 * Copies the seven optional registration fields (six address lines and a post code) out of a
 * protocol settlement-details message into an immutable value object. The constructor reads each
 * field once through mapString, which turns an absent field into null. This lets callers tell "not
 * set" apart from whatever the message's getter returns for an unset field. The getters only
 * return the stored values and there are no setters, so an instance reflects the message as it was
 * at construction.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCOrderSettlementDetails;

public class ClientOrderSettlementDetails {

    private final String registrationAddress1;
    private final String registrationAddress2;
    private final String registrationAddress3;
    private final String registrationAddress4;
    private final String registrationAddress5;
    private final String registrationAddress6;
    private final String registrationPostCode;

    /**
     * The argument must be non-null, or the first has-call throws NullPointerException. Each field
     * is checked against its own has-flag, so any mix of present and absent lines is kept as
     * given.
     */
    public ClientOrderSettlementDetails(TCOrderSettlementDetails orderSettlementDetails) {
        registrationAddress1 = mapString(orderSettlementDetails.hasRegistrationAddress1(), orderSettlementDetails.getRegistrationAddress1());
        registrationAddress2 = mapString(orderSettlementDetails.hasRegistrationAddress2(), orderSettlementDetails.getRegistrationAddress2());
        registrationAddress3 = mapString(orderSettlementDetails.hasRegistrationAddress3(), orderSettlementDetails.getRegistrationAddress3());
        registrationAddress4 = mapString(orderSettlementDetails.hasRegistrationAddress4(), orderSettlementDetails.getRegistrationAddress4());
        registrationAddress5 = mapString(orderSettlementDetails.hasRegistrationAddress5(), orderSettlementDetails.getRegistrationAddress5());
        registrationAddress6 = mapString(orderSettlementDetails.hasRegistrationAddress6(), orderSettlementDetails.getRegistrationAddress6());
        registrationPostCode = mapString(orderSettlementDetails.hasRegistrationPostCode(), orderSettlementDetails.getRegistrationPostCode());
    }

    /**
     * Both arguments are evaluated before the call, so the message getter runs even for an absent
     * field; only the has-flag decides the result. For example, has=true with "Level 3" returns
     * "Level 3", while has=false returns null whatever value holds.
     */
    private String mapString(boolean has, String value) {
        return has ? value : null;
    }

    public String getRegistrationAddress1() {
        return registrationAddress1;
    }

    public String getRegistrationAddress2() {
        return registrationAddress2;
    }

    public String getRegistrationAddress3() {
        return registrationAddress3;
    }

    public String getRegistrationAddress4() {
        return registrationAddress4;
    }

    public String getRegistrationAddress5() {
        return registrationAddress5;
    }

    public String getRegistrationAddress6() {
        return registrationAddress6;
    }

    public String getRegistrationPostCode() {
        return registrationPostCode;
    }
}
