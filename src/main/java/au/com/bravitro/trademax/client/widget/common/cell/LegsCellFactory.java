/*
 * Renders the legs of anything exposing order legs in JavaFX table and tree-table cells. A cell
 * with exactly one leg shows that leg's security-and-exchange code above its instrument
 * description. Any other leg count shows an optional combination header, then one row per leg
 * sorted by code, each holding side, ratio and code. The table cell and the nested Tree cell carry
 * identical copies of this logic and of the style-class constants, so a change to one needs the
 * same change in the other.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.orders.HasOrderLegs;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;

import com.google.common.base.Strings;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * Hands out a new LegsCell for every column request; the factory itself holds no per-instance
 * state.
 */
public class LegsCellFactory<T>
    implements
    Callback<TableColumn<T, HasOrderLegs>, TableCell<T, HasOrderLegs>> {

  private static final String BUY_CELL_STYLE_CLASS = "buyCellText";
  private static final String SELL_CELL_STYLE_CLASS = "sellCellText";

  public static class Tree<T>
      implements
      Callback<TreeTableColumn<T, HasOrderLegs>, TreeTableCell<T, HasOrderLegs>> {

    /**
     * Same values as the outer class's constants, used by the tree cell.
     */
    private static final String BUY_CELL_STYLE_CLASS = "buyCellText";
    private static final String SELL_CELL_STYLE_CLASS = "sellCellText";

    static class LegsCell<T> extends TreeTableCell<T, HasOrderLegs> {

      private LegsCell() {
        getStyleClass()
            .add("OrderLegsCell");
      }

      private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
      /**
       * Orders legs by plain String comparison of their security-and-exchange codes, so "ABC.ASX"
       * sorts before "ABD.ASX" and upper-case letters sort before lower-case; passing the same leg
       * twice returns 0 without reading codes.
       */
      private final Comparator<OrderLeg> legComparator = new Comparator<OrderLeg>() {
        @Override
        public int compare(OrderLeg o1, OrderLeg o2) {
          if (o1 == o2) {
            return 0;
          }
          String sc1 = o1.getSecurityAndExchangeCode();
          String sc2 = o2.getSecurityAndExchangeCode();
          return sc1.compareTo(sc2);
        }
      };

      @Override
      protected void updateItem(HasOrderLegs hasOrderLegs, boolean empty) {
        super.updateItem(hasOrderLegs, empty);

        if (empty || hasOrderLegs == null) {
          setText(null);
          setGraphic(null);
          setTooltip(null);


        } else {
          List<OrderLeg> legs = hasOrderLegs.getLegs();

          if (legs.size() == 1) {
            setText(null);
            setGraphic(buildSingleLeg(legs));
            setTooltip(null);

          } else {
            setText(null);
            setGraphic(buildMultiLeg(hasOrderLegs));
            setTooltip(null);
          }
        }
      }

      private Node buildMultiLeg(HasOrderLegs hasOrderLegs) {

        // Sort a copy of the legs
        List<OrderLeg> sortedLegs = new ArrayList<>(hasOrderLegs.getLegs());
        Collections.sort(sortedLegs, legComparator);

        VBox vbox = new VBox();

        // Show any combination security code as a header row
        String combinationSecurityCode = hasOrderLegs.getSecurityCode();
        if (!Strings.isNullOrEmpty(combinationSecurityCode)) {
          HBox headerRow = new HBox(2);
          headerRow.getStyleClass().add("multi-leg-row");
          headerRow.getChildren().add(new Label(combinationSecurityCode + "." + Exchange.ASX.getDisplayName()));
          vbox.getChildren().add(headerRow);
        }

        for (OrderLeg orderLeg : sortedLegs) {
          HBox row = new HBox(2);
          row.getStyleClass().add("multi-leg-row");

          Label securityCode = new Label(orderLeg.getSecurityAndExchangeCode());
          Label side = new Label(orderLeg.getSide() != null ? orderLeg.getSide().name() : "");
          if (orderLeg.getSide() == Order.SideType.BUY) {
            side.getStyleClass().add(BUY_CELL_STYLE_CLASS);
          } else if (orderLeg.getSide() == Order.SideType.SELL) {
            side.getStyleClass().add(SELL_CELL_STYLE_CLASS);
          }
          Label ratio = new Label(integerFormat.format(orderLeg.getRatio()));

          row.getChildren().addAll(side, ratio, securityCode);
          vbox.getChildren().add(row);
        }
        return vbox;
      }

      private Node buildSingleLeg(List<OrderLeg> orderLegs) {
        OrderLeg orderLeg = orderLegs.iterator().next();
        String code = orderLeg.getSecurityAndExchangeCode();

        VBox box = new VBox();
        Label codeLabel = new Label(code);
        codeLabel.getStyleClass().add("top-line");
        box.getChildren().add(codeLabel);

        Label descriptionLabel = new Label();
        descriptionLabel.setText(orderLeg.getInstrumentDescription());
        descriptionLabel.getStyleClass().add("bottom-line");
        box.getChildren().add(descriptionLabel);

        return box;
      }
    }

    @Override
    public TreeTableCell<T, HasOrderLegs> call(TreeTableColumn<T, HasOrderLegs> orderSetTableColumn) {
      // A fresh cell per request, so each cell's formatter and comparator belong to that cell
      // alone.
      return new LegsCell<>();
    }
  }


  /**
   * Each cell creates its integer formatter and leg comparator once and reuses them on every
   * update.
   */
  static class LegsCell<T> extends TableCell<T, HasOrderLegs> {

    private LegsCell() {
      getStyleClass()
          .add("OrderLegsCell");
    }

    private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
    private final Comparator<OrderLeg> legComparator = new Comparator<OrderLeg>() {
      @Override
      public int compare(OrderLeg o1, OrderLeg o2) {
        if (o1 == o2) {
          return 0;
        }
        String sc1 = o1.getSecurityAndExchangeCode();
        String sc2 = o2.getSecurityAndExchangeCode();
        return sc1.compareTo(sc2);
      }
    };

    @Override
    protected void updateItem(HasOrderLegs hasOrderLegs, boolean empty) {
      // Calling super first keeps the cell's item and empty state current, as JavaFX expects of
      // updateItem overrides.
      super.updateItem(hasOrderLegs, empty);

      // Because cells are reused across rows, the text, graphic and tooltip are all cleared for an
      // empty row or a null item.
      if (empty || hasOrderLegs == null) {
        setText(null);
        setGraphic(null);
        setTooltip(null);


      } else {
        List<OrderLeg> legs = hasOrderLegs.getLegs();

        // Only a size of exactly one takes the single-leg layout; an empty list goes to
        // buildMultiLeg, which then draws at most the header row.
        if (legs.size() == 1) {
          setText(null);
          setGraphic(buildSingleLeg(legs));
          setTooltip(null);

        } else {
          setText(null);
          setGraphic(buildMultiLeg(hasOrderLegs));
          setTooltip(null);
        }
      }
    }



    private Node buildMultiLeg(HasOrderLegs hasOrderLegs) {

      // Sort a copy of the legs
      List<OrderLeg> sortedLegs = new ArrayList<>(hasOrderLegs.getLegs());
      // Sorting a copy leaves the list returned by getLegs in its own order.
      Collections.sort(sortedLegs, legComparator);

      VBox vbox = new VBox();

      // Show any combination security code as a header row
      String combinationSecurityCode = hasOrderLegs.getSecurityCode();
      // A null or empty combination code means no header row.
      if (!Strings.isNullOrEmpty(combinationSecurityCode)) {
        HBox headerRow = new HBox(2);
        headerRow.getStyleClass().add("multi-leg-row");
        // The header always appends the ASX display name, whichever exchange the legs carry; a
        // combination code X gives "X." followed by that name.
        headerRow.getChildren().add(new Label(combinationSecurityCode + "." + Exchange.ASX.getDisplayName()));
        vbox.getChildren().add(headerRow);
      }

      for (OrderLeg orderLeg : sortedLegs) {
        HBox row = new HBox(2);
        row.getStyleClass().add("multi-leg-row");

        Label securityCode = new Label(orderLeg.getSecurityAndExchangeCode());
        // A null side gives an empty label with neither the buy nor the sell style.
        Label side = new Label(orderLeg.getSide() != null ? orderLeg.getSide().name() : "");
        if (orderLeg.getSide() == Order.SideType.BUY) {
          side.getStyleClass().add(BUY_CELL_STYLE_CLASS);
        } else if (orderLeg.getSide() == Order.SideType.SELL) {
          side.getStyleClass().add(SELL_CELL_STYLE_CLASS);
        }
        // The ratio goes through an integer NumberFormat in the default locale, so it shows as a
        // whole number with grouping, for example 1000 as 1,000 in an English locale.
        Label ratio = new Label(integerFormat.format(orderLeg.getRatio()));

        // Children are added as side, ratio, code, so a row reads like BUY 2 ABC.ASX.
        row.getChildren().addAll(side, ratio, securityCode);
        vbox.getChildren().add(row);
      }
      return vbox;
    }

    private Node buildSingleLeg(List<OrderLeg> orderLegs) {
      // Takes the first leg; updateItem calls this only when the list has exactly one element.
      OrderLeg orderLeg = orderLegs.iterator().next();
      String code = orderLeg.getSecurityAndExchangeCode();

      VBox box = new VBox();
      Label codeLabel = new Label(code);
      codeLabel.getStyleClass().add("top-line");
      box.getChildren().add(codeLabel);

      Label descriptionLabel = new Label();
      descriptionLabel.setText(orderLeg.getInstrumentDescription());
      descriptionLabel.getStyleClass().add("bottom-line");
      box.getChildren().add(descriptionLabel);

      return box;
    }
  }

  @Override
  public TableCell<T, HasOrderLegs> call(TableColumn<T, HasOrderLegs> orderSetTableColumn) {
    return new LegsCell<>();
  }

}
