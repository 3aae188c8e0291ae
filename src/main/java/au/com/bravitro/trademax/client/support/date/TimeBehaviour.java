package au.com.bravitro.trademax.client.support.date;

/**
 * The time of day that a {@link DateTextField} gives the dates that the user enters.
 */
public enum TimeBehaviour {
    START_OF_DAY, END_OF_DAY
}
