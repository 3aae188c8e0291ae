/*
 * Names the authorisation levels a vetting message can need. Each has a fixed three-letter short
 * text, such as MGR for MANAGER.
 */
package au.com.bravitro.trademax.client.domain.types;

/**
 * The authorisation level a vetting message needs.
 */
public enum LevelTypeProxy {
    ADVISER("ADV"), MANAGER("MGR"), OPERATOR("OPR");

    private final String shortText;

    LevelTypeProxy(final String shortText) {
        this.shortText = shortText;
    }

    public String getShortText() {
        return shortText;
    }
}
