package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;

import com.dionglobal.trademax.shared.EntityDescriptor;

import java.io.Serializable;
import java.util.IdentityHashMap;

/**
 * A risk position in a form that a drag can carry: the position's entity descriptor, from which the
 * proxy is made again on the drop.
 */
public class RiskPositionBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EntityDescriptor position;

    private RiskPositionBean(final EntityDescriptor position) {
        this.position = position;
    }

    /** Null for no position. */
    public static RiskPositionBean fromRiskPositionProxy(final RiskPositionProxy position) {
        if (position == null)
            return null;
        final Object[] descriptors = EntityProxy.objectsForDescriptor(new Object[] { position }, new IdentityHashMap<>());
        return new RiskPositionBean((EntityDescriptor) descriptors[0]);
    }

    public Integer getInstrumentId() {
        return (Integer) position.getProperties().get("instrumentId");
    }

    public RiskPositionProxy asRiskPositionProxy() {
        return (RiskPositionProxy) EntityProxy.objectFromDescriptor(position, new IdentityHashMap<>());
    }
}
