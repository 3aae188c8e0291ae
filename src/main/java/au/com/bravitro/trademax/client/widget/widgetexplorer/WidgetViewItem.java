/*
 * Base class for explorer view items. The constructor copies the item's category and rank, joins
 * its name and description into one string, stores the icon directory, and then asks the subclass
 * for the display node.
 */
package au.com.bravitro.trademax.client.widget.widgetexplorer;

import javafx.scene.Node;

public abstract class WidgetViewItem {

   //note that the constructor uses builder pattern to define the view item, the
   // content of which will only be decided by subclasses by overriding buildViewItem() method
   public WidgetViewItem(WidgetItem widgetItem, String iconImgDir){
         widgetCategory = widgetItem.getWidgetCategory();
         // A null name becomes "null" through String.valueOf, and a null description is also
         // appended as "null". For example, the name "Orders" and the description "View orders"
         // give "Orders View orders".
         widgetInfo = new StringBuilder(String.valueOf(widgetItem.getWidgetName())).append(" ").append(widgetItem.getWidgetDescription()).toString();
         rankScore = widgetItem.getRankScore();
         // iconImgDir is assigned before buildViewItem runs because the subclass builder reads it
         // through getIconImgDir.
         this.iconImgDir = iconImgDir;
         viewItem = buildViewItem(widgetItem);
   }

   /**
    * Runs inside the base constructor before the subclass's own fields are initialised, so
    * overrides should rely only on the argument and base getters.
    */
   protected abstract Node buildViewItem(WidgetItem widgetItem);

   private WidgetCategory widgetCategory;
   private String widgetInfo;
   private int rankScore;
   private Node viewItem;
   private String iconImgDir;

   public WidgetCategory getWidgetCategory() {
      return widgetCategory;
   }

   public void setWidgetCategory(WidgetCategory widgetCategory) {
      this.widgetCategory = widgetCategory;
   }

   public String getWidgetInfo() {
      return widgetInfo;
   }

   public void setWidgetInfo(String widgetInfo) {
      this.widgetInfo = widgetInfo;
   }

   public int getRankScore() {
      return rankScore;
   }

   public void setRankScore(int recommended) {
      this.rankScore = recommended;
   }

   public Node getViewItem() { return viewItem; }

   /**
    * Replacing the node does not rebuild it, and changing the other fields afterwards leaves the
    * existing node untouched.
    */
   public void setViewItem(Node viewItem) {
      this.viewItem = viewItem;
   }

   public String getIconImgDir() {
      return iconImgDir;
   }

   public void setIconImgDir(String iconImgDir) {
      this.iconImgDir = iconImgDir;
   }
}
