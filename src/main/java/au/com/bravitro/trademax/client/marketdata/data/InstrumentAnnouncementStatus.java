/*
 * Ranks an instrument's announcement state by a fixed priority from NONE (0) up to ASX_TODAY (3);
 * get reduces three flags to one state and max keeps the higher of two.
 */
package au.com.bravitro.trademax.client.marketdata.data;

public enum InstrumentAnnouncementStatus {
    NONE(0), OTHER(1), ASX_YESTERDAY(2), ASX_TODAY(3);

    private final int priority;

    InstrumentAnnouncementStatus(int priority) {
        this.priority = priority;
    }

    /**
     * Flags are tested from highest priority down, so the first true one wins; true for both today
     * and yesterday gives ASX_TODAY.
     */
    public static InstrumentAnnouncementStatus get(boolean hasAsxAnnouncement, boolean hasAsxAnnouncementYesterday, boolean hasOtherAnnouncement) {
        if (hasAsxAnnouncement) {
            return ASX_TODAY;
        } else if (hasAsxAnnouncementYesterday) {
            return ASX_YESTERDAY;
        } else if (hasOtherAnnouncement) {
            return OTHER;
        } else {
            return NONE;
        }
    }

    public static InstrumentAnnouncementStatus max(InstrumentAnnouncementStatus status1, InstrumentAnnouncementStatus status2) {
        // Priorities are all different, so a tie means both arguments are the same constant, and
        // status2 is returned.
        return status1.priority > status2.priority ? status1 : status2;
    }
}
