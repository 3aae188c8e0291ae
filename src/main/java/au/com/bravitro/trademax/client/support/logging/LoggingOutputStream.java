package au.com.bravitro.trademax.client.support.logging;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An output stream that logs each line written to it, at one level; used to send the standard
 * error stream to the log.
 */
public class LoggingOutputStream extends ByteArrayOutputStream {

    private static final String LINE_SEPARATOR = System.lineSeparator();

    private final Logger logger;
    private final Level level;

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    /**
     * Logs what was written since the last flush, without its line end; an empty line is not
     * logged.
     */
    @Override
    public synchronized void flush() {
        String text = toString(Charset.defaultCharset());
        reset();
        if (text.endsWith(LINE_SEPARATOR)) {
            text = text.substring(0, text.length() - LINE_SEPARATOR.length());
        }
        if (!text.isEmpty()) {
            logger.logp(level, "", "", text);
        }
    }
}
