/*
 * Builds an old-format Excel workbook with one sheet per named generator, writes each value as a
 * typed cell, saves it to a temporary .xls file and asks DesktopIntegration to show it. The
 * single-generator overload wraps its table as one sheet named "Sheet1". setCell chooses the cell
 * type: numbers as doubles, dates with a shared date-time style, booleans as booleans, and
 * anything else as text. Null values leave the cell blank.
 */
package au.com.bravitro.trademax.client.support;

import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Writes tables to a spreadsheet file, one sheet each, and opens it in the desktop's spreadsheet
 * application. Numbers and dates stay typed.
 */
public class ExcelExporter {

    private final DesktopIntegration desktopIntegration;

    @Inject
    public ExcelExporter(DesktopIntegration desktopIntegration) {
        this.desktopIntegration = desktopIntegration;
    }

    public void exportSpreadSheet(AbstractStringTableGenerator generator) {
        // A single table becomes a one-item list so that both overloads share the same workbook
        // code.
        exportSpreadSheet(Collections.singletonList(new StringTableGeneratorAndName("Sheet1", generator)));
    }

    public void exportSpreadSheet(List<StringTableGeneratorAndName> generators) {
        try (Workbook workbook = new HSSFWorkbook()) {
            // One date style is made per workbook and reused for every date cell on every sheet.
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy hh:mm"));
            for (StringTableGeneratorAndName generator : generators) {
                // The name is made valid for Excel and cut to its length limit; two names that end
                // up equal would make createSheet fail.
                Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(generator.getName()));
                // Table row r becomes sheet row r, so the generator's first row, often its
                // headings, sits at the top of the sheet.
                List<List<Object>> table = generator.getGenerator().generateTable(false);
                for (int r = 0; r < table.size(); r++) {
                    Row row = sheet.createRow(r);
                    List<Object> values = table.get(r);
                    for (int c = 0; c < values.size(); c++) {
                        setCell(row.createCell(c), values.get(c), dateStyle);
                    }
                }
            }
            // The workbook is filled in memory before the file is made, so an error while building
            // rows leaves no temporary file behind.
            File file = File.createTempFile("export-", ".xls");
            file.deleteOnExit();
            // The stream is closed before show is called, so the file is complete when the desktop
            // opens it.
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            desktopIntegration.show(file);
        } catch (IOException e) {
            // Failures to create or write the file are rethrown unchecked; the workbook is still
            // closed by the outer try.
            throw new UncheckedIOException("Cannot write the spreadsheet export", e);
        }
    }

    private static void setCell(Cell cell, Object value, CellStyle dateStyle) {
        // A null leaves the created cell blank rather than writing empty text.
        if (value == null) {
            return;
        }
        if (value instanceof Number) {
            // Every Number is stored as a double, so a BigDecimal with more significant digits
            // than a double holds is rounded in the sheet.
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
            // Without the style the date would show as the bare day serial number that Excel
            // stores.
            cell.setCellStyle(dateStyle);
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }
}
