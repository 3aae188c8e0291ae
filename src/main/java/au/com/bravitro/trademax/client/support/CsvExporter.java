/*
 * Turns a generated table into CSV text, writes it to a temporary file and asks DesktopIntegration
 * to open that file. The two shorter overloads end in the three-argument one: a table view goes
 * through TableViewStringGenerator, and the default date format is applied. toCsv joins each row's
 * fields with commas and ends each row with CRLF, while field formats and quotes each value.
 */
package au.com.bravitro.trademax.client.support;

import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.scene.control.TableView;

/**
 * Writes a table to a CSV file and opens it in the desktop's spreadsheet application.
 */
public class CsvExporter {

    private final DesktopIntegration desktopIntegration;

    @Inject
    public CsvExporter(DesktopIntegration desktopIntegration) {
        this.desktopIntegration = desktopIntegration;
    }

    /**
     * The view is adapted to a string table generator so that it takes the same path as other
     * exports.
     */
    public <T> void exportCsv(TableView<T> tableView) {
        exportCsv(new TableViewStringGenerator<>(tableView));
    }

    public void exportCsv(AbstractStringTableGenerator generator) {
        // The default format carries no time of day, so times in date values are dropped from the
        // export.
        exportCsv(generator, new SimpleDateFormat("dd/MM/yyyy"));
    }

    /**
     * @param dateFormat the format of the date values
     */
    public void exportCsv(AbstractStringTableGenerator generator, DateFormat dateFormat) {
        try {
            File file = File.createTempFile("export-", ".csv");
            // The file stays while the application runs, so the opened spreadsheet can still read
            // it, and is deleted when the JVM exits.
            file.deleteOnExit();
            Files.write(file.toPath(), toCsv(generator.generateTable(false), dateFormat).getBytes(StandardCharsets.UTF_8));
            // Opening happens on another thread, so a failure to open the file is logged there and
            // never reaches this method.
            desktopIntegration.show(file);
        } catch (IOException e) {
            // Only failures to create or write the file are rethrown, as unchecked exceptions.
            throw new UncheckedIOException("Cannot write the CSV export", e);
        }
    }

    /**
     * The rows as CSV lines: dates through the format, numbers in plain digits, fields with a
     * comma, quote or line break quoted.
     */
    static String toCsv(List<List<Object>> table, DateFormat dateFormat) {
        StringBuilder csv = new StringBuilder();
        for (List<Object> row : table) {
            // Rows are written as they come; rows of different lengths are not padded to the same
            // width.
            for (int i = 0; i < row.size(); i++) {
                if (i > 0) {
                    csv.append(',');
                }
                csv.append(field(row.get(i), dateFormat));
            }
            csv.append("\r\n");
        }
        return csv.toString();
    }

    private static String field(Object value, DateFormat dateFormat) {
        String text;
        if (value == null) {
            text = "";
        } else if (value instanceof Date) {
            text = dateFormat.format((Date) value);
        } else if (value instanceof BigDecimal) {
            // toPlainString avoids scientific notation, so a value held as 1E+3 is written as
            // 1000.
            text = ((BigDecimal) value).toPlainString();
        } else {
            text = value.toString();
        }
        // A field with a comma, quote, CR or LF is quoted and its quotes doubled: a"b becomes
        // "a""b", and 1,5 becomes "1,5".
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }
}
