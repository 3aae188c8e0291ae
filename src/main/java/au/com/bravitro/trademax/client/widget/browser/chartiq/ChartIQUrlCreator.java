/*
 * Loads the ChartIQ application HTML once through the injected loader and writes it as UTF-8 to a
 * temporary file, which the JVM deletes on exit. getChartIQUrl then returns that file's absolute
 * path for a browser to load.
 */
package au.com.bravitro.trademax.client.widget.browser.chartiq;

import au.com.bravitro.trademax.client.widget.browser.JXBrowserSupport;

import com.dionglobal.trademax.chartiq.loader.ChartIQAppLoader;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Writes the ChartIQ application HTML to a temporary file and provides its path for the browser to load.
 */
@Singleton
public class ChartIQUrlCreator {

    /**
     * Assigned in the constructor, or construction fails.
     */
    private final File htmlFile;

    @Inject
    public ChartIQUrlCreator(ChartIQAppLoader appLoader) {

        try {
            String html = appLoader.getAppHTML();
            this.htmlFile = File.createTempFile("chartiq", ".html");
            this.htmlFile.deleteOnExit();
            // CREATE with TRUNCATE_EXISTING overwrites the empty file that createTempFile already
            // made, so its content is exactly the loaded HTML.
            Files.write(Paths.get(htmlFile.toURI()), html.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            // An IO failure is rethrown unchecked, so the instance is never built without its
            // file.
            throw new RuntimeException(e);
        }
    }

    public String getChartIQUrl() {
        if (htmlFile != null) {
            return htmlFile.getAbsolutePath();
        }
        return JXBrowserSupport.htmlToDataUrl("<html><body>ChartIQ not available. Failed to load HTML. Please contact support.</body></html>");
    }
}
