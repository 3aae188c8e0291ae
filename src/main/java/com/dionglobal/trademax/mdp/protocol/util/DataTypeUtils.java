/*
 * Static converters used on both sides of the protobuf protocol. Each encode method pairs with the
 * decode method of the same type. A value comes back unchanged, scale included: 1.50 goes out as
 * unscaled 150 with scale 2 and is decoded as 1.50 again.
 */
package com.dionglobal.trademax.mdp.protocol.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import com.dionglobal.trademax.mdp.protocol.DTBDecimal;
import com.dionglobal.trademax.mdp.protocol.DTDate;
import com.google.protobuf.ByteString;

/**
 * Converts between the protocol's decimal and date types and their Java counterparts. A null value
 * travels as a message flagged isNull, so a builder never receives null.
 */
public final class DataTypeUtils {

    private DataTypeUtils() {
    }

    public static DTBDecimal encodeBigDecimal(final BigDecimal value) {
        if (value == null) {
            return DTBDecimal.newBuilder().setIsNull(true).build();
        }
        // For example, 12.34 goes out as unscaled 1234, which is the big-endian two's-complement
        // bytes 0x04 0xD2, with scale 2. The decoder reads these bytes back with new BigInteger.
        return DTBDecimal.newBuilder()
                .setUnscaledValue(ByteString.copyFrom(value.unscaledValue().toByteArray()))
                .setScale(value.scale())
                .build();
    }

    public static BigDecimal decodeBigDecimal(final DTBDecimal value) {
        // A message with no unscaled bytes also decodes to null, whether or not isNull is set.
        if (value == null || value.getIsNull() || !value.hasUnscaledValue()) {
            return null;
        }
        return new BigDecimal(new BigInteger(value.getUnscaledValue().toByteArray()), value.getScale());
    }

    public static DTDate encodeDate(final Date value) {
        if (value == null) {
            return DTDate.newBuilder().setIsNull(true).build();
        }
        // Only epoch milliseconds are sent, so no time zone is involved.
        return DTDate.newBuilder().setMillis(value.getTime()).build();
    }

    public static Date decodeDate(final DTDate value) {
        if (value == null || value.getIsNull() || !value.hasMillis()) {
            return null;
        }
        return new Date(value.getMillis());
    }
}
