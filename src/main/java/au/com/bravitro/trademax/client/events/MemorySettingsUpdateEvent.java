/*
 * Carries the new show-memory-usage setting as a single boolean fixed at construction.
 */
package au.com.bravitro.trademax.client.events;

public class MemorySettingsUpdateEvent {
    private final boolean showMemoryUsage;

    public MemorySettingsUpdateEvent(boolean showMemoryUsage) {
        this.showMemoryUsage = showMemoryUsage;
    }

    public boolean isShowMemoryUsage() {
        return showMemoryUsage;
    }
}
