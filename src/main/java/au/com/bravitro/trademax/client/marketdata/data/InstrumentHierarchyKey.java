/*
 * Represents one node of an instrument hierarchy selection as an immutable key whose level says
 * which single identifier field is meaningful, with no identifier at all for ALL. Keys come only
 * from the static factories, or from fromPush, which dispatches on the protocol key's level and
 * delegates to the matching factory. Each level-specific getter throws IllegalStateException
 * unless the key is at that level, so callers should check getLevel before reading an identifier.
 * Equality and hashing cover the level plus every identifier field, so keys behave as values in
 * maps and sets.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.MDPInstrumentHierarchyKey;

public class InstrumentHierarchyKey
{
    public static InstrumentHierarchyKey forAll()
    {
        // Every identifier is null at ALL level, so any two forAll keys are equal and hash alike.
        return new InstrumentHierarchyKey(Level.ALL, null, null, null, null, null, null);
    }

    /**
     * Each factory fills exactly one constructor slot, in the order instrumentId, marketId,
     * instrumentTypeId, instrumentClassId, underlyingId, linkedUnderlyingId; the position of the
     * non-null argument must match the level or the guarded getter returns the wrong field.
     */
    public static InstrumentHierarchyKey forInstrument(InstrumentId instrumentId)
    {
        return new InstrumentHierarchyKey(Level.INSTRUMENT, instrumentId, null, null, null, null, null);
    }

    public static InstrumentHierarchyKey forMarket(String marketId)
    {
        return new InstrumentHierarchyKey(Level.MARKET, null, marketId, null, null, null, null);
    }

    public static InstrumentHierarchyKey forInstrumentType(String instrumentTypeId)
    {
        return new InstrumentHierarchyKey(Level.INSTRUMENT_TYPE, null, null, instrumentTypeId, null, null, null);
    }

    public static InstrumentHierarchyKey forInstrumentClass(String instrumentClassId)
    {
        return new InstrumentHierarchyKey(Level.INSTRUMENT_CLASS, null, null, null, instrumentClassId, null, null);
    }

    public static InstrumentHierarchyKey forUnderlying(String underlyingId)
    {
        return new InstrumentHierarchyKey(Level.UNDERLYING, null, null, null, null, underlyingId, null);
    }

    /**
     * The argument is stored in the linkedUnderlyingId slot, not underlyingId, so
     * forUnderlying("U1") and forLinkedUnderlying("U1") differ in both level and slot and are
     * never equal.
     */
    public static InstrumentHierarchyKey forLinkedUnderlying(String underlyingId)
    {
        return new InstrumentHierarchyKey(Level.LINKED_UNDERLYING, null, null, null, null, null, underlyingId);
    }

    /**
     * The protocol level constants share their names with Level, so each case maps one to one onto
     * a factory; the INSTRUMENT case interns the id through InstrumentId.fromPush, so keys for the
     * same instrument share one InstrumentId object. A null key throws NullPointerException at
     * getLevel.
     */
    public static InstrumentHierarchyKey fromPush(MDPInstrumentHierarchyKey key)
    {
        switch (key.getLevel())
        {
            case ALL:
                return forAll();
            case MARKET:
                return forMarket(key.getMarketId());
            case INSTRUMENT_TYPE:
                return forInstrumentType(key.getInstrumentTypeId());
            case INSTRUMENT_CLASS:
                return forInstrumentClass(key.getInstrumentClassId());
            case INSTRUMENT:
                return forInstrument(InstrumentId.fromPush(key.getInstrumentId()));
            case UNDERLYING:
                return forUnderlying(key.getUnderlyingId());
            case LINKED_UNDERLYING:
                return forLinkedUnderlying(key.getLinkedUnderlyingId());
            // Any protocol level not listed above yields null rather than an exception, so callers
            // must handle a null result.
            default:
                return null;
        }
    }

    /**
     * Decides which single identifier below holds a value; the factories leave every other
     * identifier null, and equals and hashCode rely on that.
     */
    private final Level level;
    private final InstrumentId instrumentId;
    private final String marketId;
    private final String instrumentTypeId;
    private final String instrumentClassId;
    private final String underlyingId;
    private final String linkedUnderlyingId;

    /**
     * Private so that keys can only be built through the factories, which keep the
     * one-identifier-per-level rule.
     */
    private InstrumentHierarchyKey(Level level, InstrumentId instrumentId, String marketId, String instrumentTypeId, String instrumentClassId, String underlyingId, String linkedUnderlyingId)
    {
        this.level = level;
        this.instrumentId = instrumentId;
        this.marketId = marketId;
        this.instrumentTypeId = instrumentTypeId;
        this.instrumentClassId = instrumentClassId;
        this.underlyingId = underlyingId;
        this.linkedUnderlyingId = linkedUnderlyingId;
    }

    /**
     * Each getter is guarded by level, so a key cannot be read as another kind: calling
     * getMarketId on a forUnderlying key throws IllegalStateException instead of returning null.
     */
    public InstrumentId getInstrumentId()
    {
        if (level != Level.INSTRUMENT)
        {
            throw new IllegalStateException();
        }
        return instrumentId;
    }

    public Level getLevel()
    {
        return level;
    }

    public String getMarketId()
    {
        if (level != Level.MARKET)
        {
            throw new IllegalStateException();
        }
        return marketId;
    }

    public String getInstrumentTypeId()
    {
        if (level != Level.INSTRUMENT_TYPE)
        {
            throw new IllegalStateException();
        }
        return instrumentTypeId;
    }

    public String getInstrumentClassId()
    {
        if (level != Level.INSTRUMENT_CLASS)
        {
            throw new IllegalStateException();
        }
        return instrumentClassId;
    }

    public String getUnderlyingId()
    {
        if (level != Level.UNDERLYING)
        {
            throw new IllegalStateException();
        }
        return underlyingId;
    }

    public String getLinkedUnderlyingId()
    {
        if (level != Level.LINKED_UNDERLYING)
        {
            throw new IllegalStateException();
        }
        // Returns the value that forLinkedUnderlying stored, whatever that factory's parameter is
        // called.
        return linkedUnderlyingId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        // Exact class comparison means an instance of a subclass never equals a plain key.
        if (o == null || getClass() != o.getClass()) { return false; }

        InstrumentHierarchyKey that = (InstrumentHierarchyKey) o;

        // Each identifier is compared null-safely; two nulls count as equal, which is what makes
        // keys of the same level with unused slots match.
        if (instrumentClassId != null ? !instrumentClassId.equals(that.instrumentClassId) : that.instrumentClassId != null) { return false; }
        if (instrumentId != null ? !instrumentId.equals(that.instrumentId) : that.instrumentId != null) { return false; }
        if (instrumentTypeId != null ? !instrumentTypeId.equals(that.instrumentTypeId) : that.instrumentTypeId != null) { return false; }
        if (level != that.level) { return false; }
        if (marketId != null ? !marketId.equals(that.marketId) : that.marketId != null) { return false; }
        if (underlyingId != null ? !underlyingId.equals(that.underlyingId) : that.underlyingId != null) { return false; }
        if (linkedUnderlyingId != null ? !linkedUnderlyingId.equals(that.linkedUnderlyingId) : that.linkedUnderlyingId != null) { return false; }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Every factory passes a Level constant, so level needs no null check; the remaining
        // fields are folded in with the multiply-by-31 scheme, with null counting as 0.
        int result = level.hashCode();
        result = 31 * result + (instrumentId != null ? instrumentId.hashCode() : 0);
        result = 31 * result + (marketId != null ? marketId.hashCode() : 0);
        result = 31 * result + (instrumentTypeId != null ? instrumentTypeId.hashCode() : 0);
        result = 31 * result + (instrumentClassId != null ? instrumentClassId.hashCode() : 0);
        result = 31 * result + (underlyingId != null ? underlyingId.hashCode() : 0);
        result = 31 * result + (linkedUnderlyingId != null ? linkedUnderlyingId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // Prints every field, including the nulls of unused slots; a forMarket("M1") key shows
        // instrumentId=null and marketId='M1'.
        final StringBuilder sb = new StringBuilder("InstrumentHierarchyKey{");
        sb.append("level=").append(level);
        sb.append(", instrumentId=").append(instrumentId);
        sb.append(", marketId='").append(marketId).append('\'');
        sb.append(", instrumentTypeId='").append(instrumentTypeId).append('\'');
        sb.append(", instrumentClassId='").append(instrumentClassId).append('\'');
        sb.append(", underlyingId='").append(underlyingId).append('\'');
        sb.append(", linkedUnderlyingId='").append(linkedUnderlyingId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Only the constant names matter here, since fromPush matches them against the protocol
     * levels; ordinals are not used in this class.
     */
    public enum Level
    {
        ALL,
        INSTRUMENT,
        INSTRUMENT_TYPE,
        INSTRUMENT_CLASS,
        MARKET,
        UNDERLYING,
        LINKED_UNDERLYING
    }
}
