/*
 * Reports the outcome of conditional order relationship create, replace and cancel responses. Each
 * public overload reduces its response to a success flag and a code and message list, then passes
 * them to the private handleResult. On success, the success handler runs, followed at once by the
 * finally handler. On failure, the messages are loaded into a table shown in an error message box,
 * and the finally handler runs only when its Ok button is pressed. The table and its container are
 * built once in the constructor and reused for every failure.
 */
package au.com.bravitro.trademax.client.widget.conditional;

import au.com.bravitro.trademax.client.domain.types.VettingResultTypeProxy;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.StringCellFactory;
import au.com.bravitro.trademax.client.support.cell.WrappingTextCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import com.dionglobal.trademax.client.protocol.TCConditionalOrderCodeAndMessageData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipCancelResponse;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipCreateResponse;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderRelationshipReplaceResponse;
import com.google.inject.Inject;

import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ConditionalOrderResultHelper
{
   private final MessageBox messageBox;
   /**
    * Shared across all calls: each failure replaces its rows, so only the latest failure's
    * messages are shown.
    */
   private final TableView<TCConditionalOrderCodeAndMessageData> table;
   private final VBox tableContainer;

   @Inject
   public ConditionalOrderResultHelper(MessageBox messageBox)
   {
      this.messageBox = messageBox;

      TableView<TCConditionalOrderCodeAndMessageData> table = buildTable();
      this.table = table;
      this.tableContainer = buildTableContainer(table);
   }

   /**
    * The table asks for 400 by 150 and is set to grow vertically with the box. The padding is 5 on
    * the top, right and left sides and 0 on the bottom.
    */
   private VBox buildTableContainer(TableView<TCConditionalOrderCodeAndMessageData> table)
   {
      VBox container = new VBox();

      table.setPrefWidth(400);
      table.setPrefHeight(150);

      container.setPadding(new Insets(5, 5, 0, 5));
      VBox.setVgrow(table, Priority.ALWAYS);
      container.getChildren().add(table);
      return container;
   }

   /**
    * Null-tolerant, so callers may pass null for either handler.
    */
   private void doFinally(Runnable finallyHandler)
   {
      if (finallyHandler != null)
         finallyHandler.run();
   }

   private void doSuccess(Runnable successHandler)
   {
      if (successHandler != null)
         successHandler.run();
   }

   public void handleResult(Node parent, TCConditionalOrderRelationshipCreateResponse response, Runnable successHandler, Runnable finallyHandler)
   {
      handleResult(parent, response.getSuccess(), response.getCodeAndMessageList(), successHandler, finallyHandler);
   }

   public void handleResult(Node parent, TCConditionalOrderRelationshipReplaceResponse response, Runnable successHandler, Runnable finallyHandler)
   {
      handleResult(parent, response.getSuccess(), response.getCodeAndMessageList(), successHandler, finallyHandler);
   }

   public void handleResult(Node parent, TCConditionalOrderRelationshipCancelResponse response, Runnable successHandler, Runnable finallyHandler)
   {
      handleResult(parent, response.getSuccess(), response.getCodeAndMessageList(), successHandler, finallyHandler);
   }

   private void handleResult(Node parent,
                             boolean success, List<TCConditionalOrderCodeAndMessageData> codeAndMessageList,
                             Runnable successHandler, final Runnable finallyHandler)
   {
      // On success the handlers run in a fixed order, success before finally, and no dialog is
      // shown.
      if (success)
      {
         doSuccess(successHandler);
         doFinally(finallyHandler);
      }
      else
      {
         // The finally handler is deferred to this button's event handler, so on failure it does
         // not run until the user presses Ok.
         MessageBox.ButtonDescriptor rejectButton = MessageBox.ButtonDescriptor.newBuilder("Ok").cancelButton().eventHandler(new EventHandler<ActionEvent>()
         {
            @Override
            public void handle(ActionEvent event)
            {
               doFinally(finallyHandler);
            }
         }).build();

         // Replaces the rows from any earlier failure. The new items are backed by the response's
         // own list.
         table.setItems(FXCollections.observableList(codeAndMessageList));

         // Titled "Error" with empty message text; the messages appear only in the table container
         // passed as content.
         messageBox.showMessage(parent, "Error", "", tableContainer, false, rejectButton);
      }
   }

   private TableView<TCConditionalOrderCodeAndMessageData> buildTable()
   {
      TableView<TCConditionalOrderCodeAndMessageData> table = new MyTableView<>();

      table.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
      table.setFocusTraversable(false);
      table.getStyleClass().addAll("vetting-result-table", "table-view-with-border");

      TableColumn<TCConditionalOrderCodeAndMessageData, VettingResultTypeProxy> typeColumn = new TableColumn<>("Type");
      typeColumn.setCellValueFactory(new ObservableValueFactory<TCConditionalOrderCodeAndMessageData, VettingResultTypeProxy>()
      {
         @Override
         protected ObservableValue<VettingResultTypeProxy> getObservableValue(TCConditionalOrderCodeAndMessageData value)
         {
            // Every row's type is the constant ERROR, whatever the row holds, so each type cell
            // ends up with the error style.
            return new ReadOnlyObjectWrapper<VettingResultTypeProxy>(VettingResultTypeProxy.ERROR);
         }
      });
      typeColumn.setCellFactory(new StringCellFactory<TCConditionalOrderCodeAndMessageData, VettingResultTypeProxy>()
      {
         @Override
         public TableCell<TCConditionalOrderCodeAndMessageData, VettingResultTypeProxy> call(TableColumn<TCConditionalOrderCodeAndMessageData, VettingResultTypeProxy> tableColumn)
         {
            final TableCell<TCConditionalOrderCodeAndMessageData, VettingResultTypeProxy> tableCell = super.call(tableColumn);
            // Cells are reused as rows change, so the style is reset whenever the cell's item
            // changes rather than set once.
            tableCell.itemProperty().addListener(new ChangeListener<VettingResultTypeProxy>()
            {
               // remove old class, add new class
               @Override
               public void changed(ObservableValue<? extends VettingResultTypeProxy> observableValue, VettingResultTypeProxy oldValue, VettingResultTypeProxy newValue)
               {
                  // All four classes are cleared first so a reused cell keeps no class from its
                  // previous item.
                  StyleClassUtils.removeAllStyleClasses(tableCell, "vetting-type-error", "vetting-type-warning", "vetting-type-operator", "vetting-type-authorise");

                  // The item is null when the cell is empty, which leaves it with no vetting
                  // style.
                  if (newValue != null)
                  {
                     switch (newValue)
                     {
                        // FATAL and ERROR share the error style. Any value not listed here leaves
                        // the cell without a vetting class.
                        case FATAL:
                        case ERROR:
                           StyleClassUtils.addStyleClass(tableCell, "vetting-type-error");
                           break;
                        case WARNING:
                           StyleClassUtils.addStyleClass(tableCell, "vetting-type-warning");
                           break;
                        case AUTHORISE:
                           StyleClassUtils.addStyleClass(tableCell, "vetting-type-authorise");
                           break;
                        case OPERATOR:
                           StyleClassUtils.addStyleClass(tableCell, "vetting-type-operator");
                           break;
                     }
                  }
               }
            });
            return tableCell;
         }
      });
      // Equal minimum, maximum and preferred widths pin the column at 80, and it cannot be resized
      // by the user.
      typeColumn.setMinWidth(80);
      typeColumn.setMaxWidth(80);
      typeColumn.setPrefWidth(80);
      typeColumn.setResizable(false);

      TableColumn<TCConditionalOrderCodeAndMessageData, String> codeColumn = new TableColumn<>("Code");
      codeColumn.setCellValueFactory(new ObservableValueFactory<TCConditionalOrderCodeAndMessageData, String>()
      {
         @Override
         protected ObservableValue<String> getObservableValue(TCConditionalOrderCodeAndMessageData value)
         {
            // ReadOnlyObjectWrapper holds the value read at this moment, so later changes to the
            // row object are not reflected.
            return new ReadOnlyObjectWrapper<String>(value.getCode());
         }
      });
      codeColumn.setMinWidth(50);
      codeColumn.setMaxWidth(50);
      codeColumn.setPrefWidth(50);
      codeColumn.setResizable(false);

      TableColumn<TCConditionalOrderCodeAndMessageData, String> messageColumn = new TableColumn<>("Message");
      messageColumn.setCellValueFactory(new ObservableValueFactory<TCConditionalOrderCodeAndMessageData, String>()
      {
         @Override
         protected ObservableValue<String> getObservableValue(TCConditionalOrderCodeAndMessageData value)
         {
            return new ReadOnlyObjectWrapper<String>(value.getMessage());
         }
      });
      // Long messages wrap inside their cells instead of being cut off in one line.
      messageColumn.setCellFactory(new WrappingTextCellFactory<TCConditionalOrderCodeAndMessageData>());

      // setAll replaces any existing columns and fixes the display order as type, code, message.
      table.getColumns().setAll(typeColumn, codeColumn, messageColumn);

      return table;
   }
}
