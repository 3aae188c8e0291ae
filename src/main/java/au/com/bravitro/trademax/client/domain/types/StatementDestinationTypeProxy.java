package au.com.bravitro.trademax.client.domain.types;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;

/**
 * Where statements and contract notes go: the client's own destinations, the user's, or ones
 * given for the request.
 */
public enum StatementDestinationTypeProxy {
    CLIENT, USER, SPECIFIC;

    /**
     * The destination type that a destination code stands for: code "C" the client's, "U" the
     * user's, any other code given destinations; null for no code.
     */
    public static StatementDestinationTypeProxy getViewTypeToShow(final BrokerCodeProxy destinationCode) {
        if (destinationCode == null)
            return null;
        final String code = destinationCode.codeValueProperty().getValue();
        if ("C".equals(code))
            return CLIENT;
        if ("U".equals(code))
            return USER;
        return SPECIFIC;
    }
}
