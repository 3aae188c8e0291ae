package au.com.bravitro.trademax.client.domain.types;

/**
 * How the client gave an order.
 */
public enum OrderMethodTypeProxy {
    PHONE, EMAIL, FAX, MAIL, MEETING
}
