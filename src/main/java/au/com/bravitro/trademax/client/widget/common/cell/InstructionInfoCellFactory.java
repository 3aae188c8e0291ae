/*
 * Builds JavaFX table and tree-table cells that show an order's current instruction, or its
 * rejection, as a small stack of styled labels. For each order the cell chooses one of three
 * outcomes: show nothing, show the instruction, or show a reject. The choice rests on the order's
 * completion type, the instruction's status and completion values, and which user last actioned
 * the instruction. The table factory and the nested Tree factory repeat the same decision logic.
 * Only the table factory's showAdviserWorking flag can swap in widgets that add an adviser-working
 * or operator-working line. The flags are fixed per factory and shared by every cell that factory
 * creates.
 */
package au.com.bravitro.trademax.client.widget.common.cell;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.Order.OrderCompletionType;
import au.com.bravitro.trademax.client.orders.Order.OrderStyleType;
import au.com.bravitro.trademax.client.orders.OrderInstruction;
import au.com.bravitro.trademax.client.orders.OrderInstruction.OrderInstructionCompletionType;
import au.com.bravitro.trademax.client.orders.OrderInstruction.OrderInstructionStatusType;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.AbstractTreeTableCell;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.annotation.Nonnull;

import static au.com.bravitro.trademax.client.orders.Order.OrderStyleType.OPERATOR_WORKING;
import static au.com.bravitro.trademax.client.orders.OrderInstruction.OrderInstructionStatusType.DONE;
import static au.com.bravitro.trademax.client.orders.OrderInstruction.OrderInstructionType.CANCEL;
import static au.com.bravitro.trademax.client.orders.OrderInstruction.OrderInstructionType.WORKING_DELETE_LINE;

/**
 * Each call creates a fresh cell, and that cell reads appContext and both flags straight from this
 * factory, so all cells from one factory behave alike.
 */
public class InstructionInfoCellFactory<T> implements Callback<TableColumn<T, Order>, TableCell<T, Order>> {

  /**
   * Used only to compare the signed-in user's id with the order's last actioner, so that a user's
   * own rejected instruction is hidden.
   */
  private final AppContext appContext;
  /**
   * When true, a pending CANCEL or WORKING_DELETE_LINE instruction is drawn in the warning style;
   * any other pending instruction type is never a warning.
   */
  private final boolean pendingCancelAsWarning;
  /**
   * When true, showInstruction picks an adviser- or operator-working widget from the order's own
   * flags; when false, which the two-argument constructor sets, it always builds a plain
   * InfoWidget.
   */
  private final boolean showAdviserWorking;

  /**
   * Tree-table counterpart with the same decision logic but no adviser-working option, so its
   * instructions always appear in a plain InfoWidget.
   */
  public static class Tree<T> implements Callback<TreeTableColumn<T, Order>, TreeTableCell<T, Order>> {

    final AppContext appContext;
    final boolean pendingCancelAsWarning;

    public Tree(AppContext appContext, boolean pendingCancelAsWarning) {
      this.appContext = appContext;
      this.pendingCancelAsWarning = pendingCancelAsWarning;
    }

    @Override
    public TreeTableCell<T, Order> call(TreeTableColumn<T, Order> tableColumn) {
      // A new anonymous cell is built per column request and captures this Tree factory's
      // appContext and pendingCancelAsWarning.
      return new AbstractTreeTableCell<T, Order>() {

        @Override
        protected void updateItemNotEmpty(@Nonnull Order order) {
          if (order.currentInstructionProperty().getValue() == null) {
            showNothing();
          } else {
            OrderCompletionType orderCompletion = order.orderCompletionTypeProperty().getValue();
            if (orderCompletion != null) {
              // Completed order - show message if rejected; otherwise ignore
              if (orderCompletion == OrderCompletionType.COMPLETION_REJECTED) {
                // Pending order has been rejected.
                showReject(order);

              } else {
                // Ignore all other orders. eg Cancelled, Lapsed etc
                showNothing();
              }

            } else {
              // Working orders
              OrderInstruction currentInstruction = order.currentInstructionProperty().getValue();
              OrderInstructionStatusType instructionStatus = currentInstruction.instructionStatusTypeProperty().getValue();
              OrderInstructionCompletionType instructionCompletion = currentInstruction.instructionCompletionTypeProperty().getValue();
              OrderStyleType orderStyle = order.orderStyleTypeProperty().getValue();


              if (instructionStatus != DONE) {
                // Pending Order instruction
                boolean pendingCancel = pendingCancelAsWarning &&
                    (currentInstruction.instructionTypeProperty().getValue() == CANCEL
                        || currentInstruction.instructionTypeProperty().getValue() == WORKING_DELETE_LINE);
                showInstruction(order, currentInstruction, pendingCancel);

              } else if (instructionCompletion == OrderInstructionCompletionType.SUCCESS && orderStyle == OPERATOR_WORKING) {
                // Operator working order - most recent instruction is a success; display it.
                showInstruction(order, currentInstruction, false);

              } else if (instructionCompletion == OrderInstructionCompletionType.REJECTED) {
                // Most recent instruction is a reject.
                // If rejected by current user, then just show empty.
                // If rejected by another user, then it must update the screen.
                if (appContext.getUserId().getId().equals(order.getCurrentInstructionLastActionedBy())) {
                  showNothing();
                } else {
                  showReject(order);
                }

              } else {
                // Ignore all other orders.
                showNothing();
              }
            }
          }
        }

        private void showNothing() {
          setGraphic(null);
        }

        private void showInstruction(Order order, OrderInstruction currentInstruction, boolean warning) {
          String currentInstructionDescription = order.currentInstructionDescriptionProperty().getValue();
          String operatorInstructions = currentInstruction.operatorInstructionsProperty().getValue();

          InfoWidget infoWidget;
          infoWidget = new InfoWidget(currentInstructionDescription, operatorInstructions, warning);
          setGraphic(infoWidget);
        }

        private void showReject(Order order) {
          String currentInstructionDescription = order.currentInstructionDescriptionProperty().getValue();
          String rejectReason = order.currentRejectReasonProperty().getValue();
          setGraphic(new InfoWidget("Rejected: " + currentInstructionDescription, rejectReason, true));
        }

      };
    }

  }

  public InstructionInfoCellFactory(AppContext appContext, boolean pendingCancelAsWarning, boolean showAdviserWorking) {
    this.appContext = appContext;
    this.pendingCancelAsWarning = pendingCancelAsWarning;
    this.showAdviserWorking = showAdviserWorking;
  }

  /**
   * Defaults showAdviserWorking to false.
   */
  public InstructionInfoCellFactory(AppContext appContext, boolean pendingCancelAsWarning) {
    this(appContext, pendingCancelAsWarning, false);
  }

  @Override
  public TableCell<T, Order> call(TableColumn<T, Order> tableColumn) {
    // Each call builds a new cell; the anonymous class reads the factory's fields directly rather
    // than copying them.
    return new AbstractTableCell<T, Order>() {

      @Override
      protected void updateItemNotEmpty(@Nonnull Order order) {
        // Without a current instruction there is nothing to describe, so the cell stays blank
        // whatever the order's completion state.
        if (order.currentInstructionProperty().getValue() == null) {
          showNothing();
        } else {
          OrderCompletionType orderCompletion = order.orderCompletionTypeProperty().getValue();
          // A non-null completion type marks a finished order; of those, only COMPLETION_REJECTED
          // produces a widget, built from the order's reject reason.
          if (orderCompletion != null) {
            // Completed order - show message if rejected; otherwise ignore
            if (orderCompletion == OrderCompletionType.COMPLETION_REJECTED) {
              // Pending order has been rejected.
              showReject(order);

            } else {
              // Ignore all other orders. eg Cancelled, Lapsed etc
              showNothing();
            }

          } else {
            // Working orders
            OrderInstruction currentInstruction = order.currentInstructionProperty().getValue();
            OrderInstructionStatusType instructionStatus = currentInstruction.instructionStatusTypeProperty().getValue();
            OrderInstructionCompletionType instructionCompletion = currentInstruction.instructionCompletionTypeProperty().getValue();
            // A DONE instruction that completed with SUCCESS is shown only when this style is
            // OPERATOR_WORKING; for any other style it falls through to showing nothing.
            OrderStyleType orderStyle = order.orderStyleTypeProperty().getValue();


            // Checked first, so a pending instruction is shown whatever its completion value. For
            // example, with pendingCancelAsWarning true a pending CANCEL renders both lines in the
            // warning style, while any other pending type renders unstyled.
            if (instructionStatus != DONE) {
              // Pending Order instruction
              boolean pendingCancel = pendingCancelAsWarning &&
                  (currentInstruction.instructionTypeProperty().getValue() == CANCEL
                   || currentInstruction.instructionTypeProperty().getValue() == WORKING_DELETE_LINE);
              // Reached for any status other than DONE, including a null status, because null !=
              // DONE.
              showInstruction(order, currentInstruction, pendingCancel);

            } else if (instructionCompletion == OrderInstructionCompletionType.SUCCESS && orderStyle == OPERATOR_WORKING) {
              // Operator working order - most recent instruction is a success; display it.
              showInstruction(order, currentInstruction, false);

            } else if (instructionCompletion == OrderInstructionCompletionType.REJECTED) {
              // Most recent instruction is a reject.
              // If rejected by current user, then just show empty.
              // If rejected by another user, then it must update the screen.
              if (appContext.getUserId().getId().equals(order.getCurrentInstructionLastActionedBy())) {
                // The comparison is against the order's last actioner, so the same reject shows
                // for other users while the user who actioned it sees a blank cell.
                showNothing();
              } else {
                showReject(order);
              }

            } else {
              // Ignore all other orders.
              showNothing();
            }
          }
        }
      }

      private void showNothing() {
        // Removes any widget left in this cell by an earlier row, since JavaFX reuses cell
        // instances as rows scroll.
        setGraphic(null);
      }

      private void showInstruction(Order order, OrderInstruction currentInstruction, boolean warning) {
        String currentInstructionDescription = order.currentInstructionDescriptionProperty().getValue();
        // The operator instructions become the second line; when they are null, InfoWidget leaves
        // that line out.
        String operatorInstructions = currentInstruction.operatorInstructionsProperty().getValue();

        InfoWidget infoWidget;
        // An order that reports both adviser and operator working gets the adviser widget, because
        // that check runs first.
        if (showAdviserWorking) {
          if (order.isAdviserWorkingOrder()) {
            infoWidget = new AdviserWorkingInfoWidget(currentInstructionDescription, operatorInstructions, warning);
          } else if (order.isOperatorWorkingOrder()) {
            infoWidget = new OperatorWorkingInfoWidget(currentInstructionDescription, operatorInstructions, warning);
          } else {
            infoWidget = new InfoWidget(currentInstructionDescription, operatorInstructions, warning);
          }
        } else {
          infoWidget = new InfoWidget(currentInstructionDescription, operatorInstructions, warning);
        }
        setGraphic(infoWidget);
      }

      private void showReject(Order order) {
        String currentInstructionDescription = order.currentInstructionDescriptionProperty().getValue();
        String rejectReason = order.currentRejectReasonProperty().getValue();
        // Rejects are always warning-styled. For example, a description "Buy 100" becomes
        // "Rejected: Buy 100", with the reject reason on the line beneath, or with no second line
        // if the reason is null.
        setGraphic(new InfoWidget("Rejected: " + currentInstructionDescription, rejectReason, true));
      }

    };
  }

  /**
   * Vertical stack with a first line styled top-line and an optional second line styled
   * bottom-line; the warning flag adds orders-warning to each label present. The private
   * constructor limits construction to this factory's own classes.
   */
  static class InfoWidget extends VBox {

    private InfoWidget(String firstLine, String secondLine, boolean warning) {
      Label firstLabel = new Label(firstLine);
      firstLabel.getStyleClass().add("top-line");
      getChildren().add(firstLabel);
      if (warning) {
        firstLabel.getStyleClass().add("orders-warning");
      }
      if (secondLine != null) {
        Label secondLabel = new Label(secondLine);
        secondLabel.getStyleClass().add("bottom-line");
        getChildren().add(secondLabel);
        if (warning) {
          secondLabel.getStyleClass().add("orders-warning");
        }
      }
    }
  }

  /**
   * Appends a third, always-present "Adviser Working" label styled bottom-line and
   * orders-adviser-working; the warning flag never reaches this label.
   */
  private static class AdviserWorkingInfoWidget extends InfoWidget {

    private AdviserWorkingInfoWidget(String firstLine, String secondLine, boolean warning) {
      super(firstLine, secondLine, warning);
      Label adviserWorkingLabel = new Label("Adviser Working");
      adviserWorkingLabel.getStyleClass().add("bottom-line");
      getChildren().add(adviserWorkingLabel);
      adviserWorkingLabel.getStyleClass().add("orders-adviser-working");

    }

  }
  /**
   * Same as the adviser variant, but labelled "Operator Working" and styled
   * orders-operator-working.
   */
  private static class OperatorWorkingInfoWidget extends InfoWidget {

    private OperatorWorkingInfoWidget(String firstLine, String secondLine, boolean warning) {
      super(firstLine, secondLine, warning);
      Label adviserWorkingLabel = new Label("Operator Working");
      adviserWorkingLabel.getStyleClass().add("bottom-line");
      getChildren().add(adviserWorkingLabel);
      adviserWorkingLabel.getStyleClass().add("orders-operator-working");

    }

  }



}
