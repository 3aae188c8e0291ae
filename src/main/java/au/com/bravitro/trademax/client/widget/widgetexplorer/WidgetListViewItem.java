/*
 * Renders a widget entry as one explorer row: an icon, a column holding the name and description,
 * a "recommended" slot and a shortcut label. The base constructor calls buildViewItem to produce
 * the row, and a mouse click on the row runs the item's action.
 */
package au.com.bravitro.trademax.client.widget.widgetexplorer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class WidgetListViewItem extends WidgetViewItem {

   public WidgetListViewItem(WidgetItem widgetItem, String iconImgDir){
      super(widgetItem, iconImgDir);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Node buildViewItem(WidgetItem widgetItem){
      if(widgetItem == null){
         return null;
      }
      Label nameLabel = new Label(widgetItem.getWidgetName());
      nameLabel.getStyleClass().add("widgetExplorerItemTitle");

      Label descriptionLabel = new Label(widgetItem.getWidgetDescription());

      VBox itemInfo = new VBox(nameLabel, descriptionLabel);
      itemInfo.setSpacing(2);
      itemInfo.setAlignment(Pos.CENTER_LEFT);
      itemInfo.setPrefWidth(250);

      // The label is created even without a shortcut, so every row has the same four children in
      // the same positions.
      Label keyCodeLabel = new Label();
      if(widgetItem.getKeyCodeCombination() != null){
         keyCodeLabel.setText(widgetItem.getKeyCodeCombination().getDisplayText());
         keyCodeLabel.getStyleClass().add("widgetExplorerItemKeyCodeLabel");
      }

      // Only a positive rank shows the text. With rank 0 or -1 the label has null text but still
      // takes its 85-pixel preferred width.
      Label recommendedLabel = new Label(widgetItem.getRankScore() > 0 ? "recommended" : null);
      recommendedLabel.setPrefWidth(85);
      if(widgetItem.getRankScore() > 0){
         recommendedLabel.getStyleClass().add("widgetExplorerItemRecommendLabel");
      }

      ImageView widgetIcon = new ImageView();
      widgetIcon.setFitWidth(38);
      widgetIcon.setFitHeight(38);
      // The icon is set through the CSS -fx-image property by plain concatenation. The directory
      // must therefore end with its separator: "icons/" plus "orders.png" gives
      // url('icons/orders.png').
      widgetIcon.setStyle(new StringBuilder("-fx-image: url('").append(getIconImgDir()).append(widgetItem.getWidgetIconFile()).append("')").toString());

      HBox listViewItem = new HBox(widgetIcon, itemInfo, recommendedLabel, keyCodeLabel);
      listViewItem.getStyleClass().add("widgetExplorerItemRow");
      // The item's action is an InputEvent handler, and MouseEvent is an InputEvent, so it can
      // serve directly as the click handler.
      listViewItem.setOnMouseClicked(widgetItem.getAction());

      return listViewItem;
   }
}
