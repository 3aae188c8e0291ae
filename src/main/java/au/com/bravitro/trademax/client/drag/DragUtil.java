/*
 * Pulls an instrument id out of a JavaFX drag gesture by reading the DragValue stored on the
 * dragboard under DragValue.DATA_FORMAT. getInstrumentId calls getValueFromDragboard first and
 * then picks a conversion from the value's type tag. An Integer payload tagged INSTRUMENT_ID goes
 * straight to InstrumentId.forId, while a RiskPositionBean tagged RISK_POSITION supplies its own
 * instrument id. Missing content, content of another class, or a tag that does not match its
 * payload class all give null.
 */
package au.com.bravitro.trademax.client.drag;

import au.com.bravitro.trademax.client.domain.risk.RiskPositionBean;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.support.table.DragValue;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;

public class DragUtil {

    private static final Logger logger = Logger.getLogger(DragUtil.class.getName());

    public static InstrumentId getInstrumentId(DragEvent dragEvent) {
        DragValue dragValue = getValueFromDragboard(dragEvent.getDragboard());
        if (dragValue == null) return null;
        // The type tag and the runtime class must both match; an INSTRUMENT_ID tag on a
        // non-Integer payload falls through to the final null.
        if (dragValue.getType() == DragValue.Type.INSTRUMENT_ID && dragValue.getValue() instanceof Integer) {
            try {
                Integer integer = (Integer) dragValue.getValue();
                return InstrumentId.forId(integer);
            } catch (NumberFormatException e) {
                //Ignore incoming drags that aren't valid instrument ids
                return null;
            }
        }
        if (dragValue.getType() == DragValue.Type.RISK_POSITION && dragValue.getValue() instanceof RiskPositionBean) {
            RiskPositionBean riskPositionBean = (RiskPositionBean) dragValue.getValue();
            return InstrumentId.forId(riskPositionBean.getInstrumentId());
        }
        return null;
    }

    public static DragValue getValueFromDragboard(Dragboard dragboard) {
        try {
            // The hasContent check comes first, so a drag that carries only other formats returns
            // null and never reaches the cast.
            if (!dragboard.hasContent(DragValue.DATA_FORMAT)) return null;
            return (DragValue) dragboard.getContent(DragValue.DATA_FORMAT);
        } catch (ClassCastException e) {
            logger.log(Level.WARNING, "Dragboard contents don't reflect a DragValue object");
            return null;
        }
    }

}
