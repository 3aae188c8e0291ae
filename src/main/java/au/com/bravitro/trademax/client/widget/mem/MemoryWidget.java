/*
 * A fixed 85-by-15 progress bar showing how much of the JVM's currently reserved heap is in use,
 * refreshed every five seconds by a JavaFX timeline. The used-of-total text is published through a
 * read-only property for the skin to display. A click requests garbage collection and logs the
 * figures before and after. destroy must be called to stop the timeline.
 */
package au.com.bravitro.trademax.client.widget.mem;

import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ProgressBar;
import javafx.util.Duration;

public class MemoryWidget extends ProgressBar
{
   private final StringProperty trackText = new SimpleStringProperty();
   private final Timeline timeline;
   private final Logger logger = Logger.getLogger(getClass().getName());

   public MemoryWidget()
   {
      setMaxWidth(85);
      setPrefWidth(85);
      setMinWidth(85);
      setMaxHeight(15);
      setPrefHeight(15);
      setMinHeight(15);

      getStyleClass().add("memory-widget");

      // schedule an update of memory stats from time to time
      timeline = new Timeline();
      timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(5), event -> updateMemory()));
      timeline.setCycleCount(Animation.INDEFINITE);
      timeline.play();
      // Runs once now so the bar and text are filled before the first five-second tick.
      updateMemory();

      setOnMouseClicked(event -> onClick());
   }

   public void destroy()
   {
      timeline.stop();
   }

   private void onClick()
   {
      logger.warning("User requested GC when " + trackText.get());
      System.gc();
      System.gc();

      updateMemory();

      logger.warning("After User GC " + trackText.get());
   }

   private void updateMemory()
   {
      long free = Runtime.getRuntime().freeMemory();
      long total = Runtime.getRuntime().totalMemory();
      // Total is the heap currently reserved, not the maximum, so 300 MB used of 400 MB reserved
      // sets progress to 0.75.
      long used = total - free;

      trackText.set(prettySize(used) + " of " + prettySize(total));
      setProgress((double) used / (double) total);
   }

   public ReadOnlyStringProperty trackTextProperty()
   {
      return trackText;
   }

   /**
    * Divides by 1024 while the value is above 1024, at most three times, then truncates to an int:
    * 3,500,000 bytes gives 3417.97, then 3.34, shown as "3M". Exactly 1024 stays "1024" with no
    * suffix.
    */
   private static String prettySize(double sizeInBytes)
   {
      String suffix = "";
      if (sizeInBytes > 1024)
      {
         suffix = "K";
         sizeInBytes = sizeInBytes / 1024;
         if (sizeInBytes > 1024)
         {
            suffix = "M";
            sizeInBytes = sizeInBytes / 1024;
            if (sizeInBytes > 1024)
            {
               suffix = "G";
               sizeInBytes = sizeInBytes / 1024;
            }
         }
      }
      return ((int) sizeInBytes) + suffix;
   }
}
