/*
 * Turns each log record into one line of text, plus the trace of any exception, for a
 * java.util.logging handler to write.
 */
package com.dionglobal.trademax.common.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, thread, short logger name and message, then the stack trace of a
 * thrown exception if there is one.
 */
public class CompactFormatter extends Formatter {

    @Override
    public String format(final LogRecord record) {
        // Keeps only the part after the last dot, so "a.b.Feed" gives "Feed". A name with no dot
        // stays whole, because lastIndexOf gives -1 and adding 1 gives 0. A null name gives an
        // empty string.
        final String logger = record.getLoggerName() == null ? "" : record.getLoggerName().substring(record.getLoggerName().lastIndexOf('.') + 1);
        // A new SimpleDateFormat is made on each call because that class can't be shared between
        // threads. The thread name is that of the thread running format.
        final StringBuilder line = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())))
                .append(' ').append(record.getLevel().getName())
                .append(" [").append(Thread.currentThread().getName()).append("] ")
                .append(logger).append(": ").append(formatMessage(record))
                .append(System.lineSeparator());
        if (record.getThrown() != null) {
            final StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }
}
