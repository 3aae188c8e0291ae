package au.com.bravitro.trademax.client.domain.risk;

/**
 * How a SPAN risk picture of an account was made.
 */
public enum SpanPictureType {
    START_OF_DAY, SINGLE_ACCOUNT, RESHAPE, STRESS
}
