/*
 * Holds a static helper that formats the bracketed suffix for exposure summary titles.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.ExposureSummaryProxy;
import au.com.bravitro.trademax.client.support.format.Formats;

import com.dionglobal.trademax.common.util.EnumUtil;

public final class ExposureSummaryUtil {

    private ExposureSummaryUtil () {}

    /**
     * Builds a string that starts with a space. Inside brackets it has the picture type name in
     * camel case and, if set, a space and the scenario name. After that come the run and
     * parameter-file timestamps, each preceded by two spaces and added only when non-null. With a
     * scenario and neither timestamp, the result is " (type scenario)".
     */
    public static String generateExposureSummaryTitle ( ExposureSummaryProxy exposureSummary ) {
        StringBuilder title = new StringBuilder( " (" )
            .append( EnumUtil.getNameAsCamelCase( exposureSummary.getPictureType() ) )
            .append( exposureSummary.getScenarioName() != null ? " " + exposureSummary.getScenarioName() : "" )
            .append( ")" );
        if ( exposureSummary.getRunTimestamp() != null ) {
            title.append( "  Run: " ).append( Formats.DD_MM_YY_HH_MM.format( exposureSummary.getRunTimestamp() ) );
        }
        if ( exposureSummary.getParameterFileTimestamp() != null ) {
            title.append( "  Parameters: " )
                         .append( Formats.DD_MM_YY_HH_MM.format( exposureSummary.getParameterFileTimestamp() ) );
        }
        return title.toString();
    }
}
