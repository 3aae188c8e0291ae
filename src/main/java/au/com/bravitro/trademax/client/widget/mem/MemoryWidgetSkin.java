/*
 * Draws the memory widget's used-of-total text as a centred label over the standard progress bar,
 * bound to the widget's text property and unbound on dispose.
 */
package au.com.bravitro.trademax.client.widget.mem;

import javafx.scene.control.skin.ProgressBarSkin;

import javafx.geometry.Pos;
import javafx.scene.control.Label;

public class MemoryWidgetSkin extends ProgressBarSkin
{
   private final Label trackText;

   public MemoryWidgetSkin(MemoryWidget control)
   {
      super(control);

      trackText = new Label();
      trackText.setAlignment(Pos.CENTER);
      trackText.getStyleClass().add("track-text");

      getChildren().add(trackText);

      trackText.textProperty().bind(control.trackTextProperty());
   }

   @Override
   protected void layoutChildren(double x, double y, double w, double h)
   {
      super.layoutChildren(x, y, w, h);

      // Laid out after the bar's own children and over the whole content area, so the label sits
      // on top of the bar.
      trackText.resizeRelocate(x, y, w, h);
   }

   @Override
   public void dispose()
   {
      super.dispose();

      trackText.textProperty().unbind();
   }
}
