/*
 * Wraps an integer instrument id in a canonical object: every factory goes through intern, which
 * keeps one instance per id value in a process-wide concurrent map, so the same id arriving from
 * push messages, JavaFX properties or plain integers resolves to the same object. A null input
 * gives null rather than an instance. toPush converts back into the protocol message, and the
 * static getId helpers unwrap to a nullable Integer.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.MDPInstrumentId;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyProperty;

public class InstrumentId
{
    /**
     * Nothing removes entries, so every distinct id seen stays mapped for the life of the class.
     */
    private final static ConcurrentMap<Integer, InstrumentId> interned = new ConcurrentHashMap<>();

    /**
     * The plain get avoids allocating when the id is known; on a miss, putIfAbsent settles races,
     * so if two threads create id 7 at once, both return whichever instance was stored first.
     */
    private static InstrumentId intern(Integer id)
    {
        InstrumentId instrumentId = null;
        if (id != null)
        {
            instrumentId = interned.get(id);
            if (instrumentId == null)
            {
                instrumentId = new InstrumentId(id);
                InstrumentId existing = interned.putIfAbsent(id, instrumentId);
                if (existing != null)
                {
                    instrumentId = existing;
                }
            }
        }
        return instrumentId;
    }

    public static InstrumentId forId(Integer id)
    {
        return intern(id);
    }

    public static InstrumentId fromPush(MDPInstrumentId instrumentId)
    {
        return intern(instrumentId.getId());
    }

    /**
     * Both overloads return null when the property value is null; otherwise the value is interned
     * like forId.
     */
    public static InstrumentId fromProperty(ReadOnlyProperty<Integer> instrumentIdProperty)
    {
        Integer instrumentId = instrumentIdProperty.getValue();
        return instrumentId != null ? intern(instrumentId) : null;
    }

    public static InstrumentId fromProperty(ReadOnlyIntegerProperty instrumentIdProperty)
    {
        Integer instrumentId = instrumentIdProperty.getValue();
        return instrumentId != null ? intern(instrumentId) : null;
    }

    /**
     * Unwraps null-tolerantly: a null Instrument or a null InstrumentId both give null instead of
     * throwing.
     */
    public static Integer getId(Instrument instrument)
    {
        if (instrument != null)
        {
            return getId(instrument.getInstrumentId());
        }
        return null;
    }

    public static Integer getId(InstrumentId instrumentId)
    {
        if (instrumentId != null)
        {
            return instrumentId.getId();
        }
        return null;
    }

    private final int id;

    private InstrumentId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public MDPInstrumentId toPush()
    {
        return MDPInstrumentId.newBuilder()
                .setId(id)
                .build();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        InstrumentId that = (InstrumentId) o;

        // Compares the numeric id; since the private constructor is only reached through intern,
        // equal ids are normally the same object anyway.
        if (id == that.id) { return true; }

        return false;
    }

    @Override
    public int hashCode()
    {
        // The id itself is the hash, consistent with equals.
        return id;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("InstrumentId{");
        sb.append("id=").append(id);
        sb.append('}');
        return sb.toString();
    }
}
