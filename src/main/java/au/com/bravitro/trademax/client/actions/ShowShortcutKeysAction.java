/*
 * Displays a bundled PDF of shortcut keys in a popup owned by the action's window. On each event
 * it picks the platform's resource, reads it fully into memory, obtains a popup from the provider,
 * initialises it with the window's stage and then shows the bytes; the stream is closed whether or
 * not reading succeeds.
 */
package au.com.bravitro.trademax.client.actions;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.support.PdfViewerPopup;

import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.sun.javafx.PlatformUtil;

import java.io.IOException;
import java.io.InputStream;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.apache.poi.util.IOUtils;

/**
 * Shows the shortcut keys
 */
public class ShowShortcutKeysAction implements EventHandler<ActionEvent> {

  private final Provider<PdfViewerPopup> pdfViewerPopupProvider;
  private final TradeMaxWindow tradeMaxWindow;

  @Inject
  public ShowShortcutKeysAction(Provider<PdfViewerPopup> pdfViewerPopupProvider, @Assisted TradeMaxWindow tradeMaxWindow) {
    this.pdfViewerPopupProvider = pdfViewerPopupProvider;
    this.tradeMaxWindow = tradeMaxWindow;
  }

  @Override
  public void handle(ActionEvent event) {
    // On macOS this yields "/help/ShortcutKeysMac.pdf", elsewhere "/help/ShortcutKeys.pdf".
    String pdfFile = String.format("/help/ShortcutKeys%s.pdf", PlatformUtil.isMac() ? "Mac" : "");
    InputStream inputStream = getClass().getResourceAsStream(pdfFile);
    try {
      byte[] byteArray = IOUtils.toByteArray(inputStream);
      PdfViewerPopup pdfViewerPopup = pdfViewerPopupProvider.get();
      pdfViewerPopup.init(tradeMaxWindow.getStage());
      pdfViewerPopup.showPdfFromByteArray("TradeCentre Adviser - Shortcut Keys for " + (PlatformUtil.isMac() ? "macOS" : "Windows"), byteArray, true);
    } catch (IOException ex) {
      // Read failures are rethrown unchecked because handle cannot declare IOException.
      throw new RuntimeException(ex);
    } finally {
      Closeables.closeQuietly(inputStream);
    }
  }
}
