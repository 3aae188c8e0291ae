/*
 * Shows a broker account's notes in a table filtered by a note-type combo box, and forwards user
 * actions to NotesPresenter. Picking a type in the combo box sends that type's code value to the
 * presenter's refreshNotes, or null for the "ALL" entry. A double click on the table edits the
 * selected note or starts a new one. When the user holds the edit-notes permission, each filled
 * row also gets an add/append context menu and a tooltip with the note's full text. The permission
 * is read once at construction and also decides whether the New Note button is enabled.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.notes;

import au.com.bravitro.trademax.client.domain.broker.BrokerCodeProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerNoteProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerNoteTextProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import java.util.Date;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import org.apache.shiro.SecurityUtils;

public class NotesView extends AbstractFXView<NotesPresenter> {

    /**
     * Captured once in the constructor; it decides whether rows get a context menu at all and
     * whether the New Note button is enabled.
     */
    private final boolean canAddOrEditNotes;

    @FXML
    TableView<BrokerNoteProxy> notesTableView;

    @FXML
    TableColumn<BrokerNoteProxy, Date> noteDateColumn;

    @FXML
    TableColumn<BrokerNoteProxy, String> subjectColumn;

    @FXML
    ComboBox<BrokerCodeProxy> noteTypes;

    @FXML
    Button newNoteButton;

    private final Parent parent;

    public NotesView() {
        // Runs before any @FXML field is touched below; the root it returns is what asNode hands
        // out.
        this.parent = FXBinder.createAndBindUi(this);
        // Must be set before initNotesTableView, which reads this flag; called earlier, that
        // method would see the field's default false and never install the row menus.
        this.canAddOrEditNotes = SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_NOTES);

        this.initNotesTableView();

        // Drop-down cells show the code's description, and a null item is rendered as "ALL".
        this.noteTypes.setCellFactory(new Callback<ListView<BrokerCodeProxy>, ListCell<BrokerCodeProxy>>() {
            public ListCell<BrokerCodeProxy> call(ListView<BrokerCodeProxy> brokerCodeProxyListView) {
                return new ListCell<BrokerCodeProxy>() {
                    @Override
                    protected void updateItem(BrokerCodeProxy item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(item == null ? "ALL" : item.descriptionProperty().get());
                    }
                };
            }
        });
        // The closed combo box needs the same rendering, or it would not show the description or
        // the "ALL" text.
        this.noteTypes.setButtonCell(
                new ListCell<BrokerCodeProxy>() {
                    @Override
                    protected void updateItem(BrokerCodeProxy item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(item == null ? "ALL" : item.descriptionProperty().get());
                    }
                });

        // Every selection change, including one to null, reloads the notes for the new type.
        this.noteTypes.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<BrokerCodeProxy>() {
                    public void changed(ObservableValue<? extends BrokerCodeProxy> observableValue, BrokerCodeProxy oldCode, BrokerCodeProxy newCode) {
                        refreshNotes(newCode);
                    }
                });

        this.newNoteButton.setDisable(!this.canAddOrEditNotes);
    }

    /**
     * Wires the columns and input handling; called from the constructor after canAddOrEditNotes is
     * set.
     */
    private void initNotesTableView() {
        this.notesTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // Binds the date column to the note's entry timestamp property, so the cell follows later
        // changes to it.
        this.noteDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerNoteProxy, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(BrokerNoteProxy value) {
                return value.entryDateTimeProperty();
            }
        });
        // Displays the timestamp as day/month/year only, dropping the time of day.
        this.noteDateColumn.setCellFactory(new DateCellFactory("dd/MM/yyyy"));

        this.subjectColumn.setCellValueFactory(new ObservableValueFactory<BrokerNoteProxy, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(BrokerNoteProxy value) {
                return value.subjectProperty();
            }
        });

        // The double-click handler is installed whatever the permission; only the context menu and
        // tooltip depend on canAddOrEditNotes.
        addMouseClickHandler();

        if (canAddOrEditNotes){
            addContextMenuAndTooltip();
        }
    }

    private void addMouseClickHandler() {
        // The choice rests on the table's current selection, not on the row under the pointer:
        // with a note selected a double click edits it, and with none it asks for a new note.
        this.notesTableView.addEventHandler(MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {

                        if(mouseEvent.getClickCount() == 2){

                            BrokerNoteProxy selectedNote = notesTableView.getSelectionModel().getSelectedItem();
                            if (selectedNote != null){
                                getPresenter().editNote(selectedNote);
                            } else {
                                getPresenter().onNewNote();
                            }
                        }
                    }
                });
    }

    /**
     * Each row gets its own two menu items and context menu, created once when the row is made.
     * They are re-pointed at the row's current note every time the row is reused for another item.
     */
    private void addContextMenuAndTooltip() {
        this.notesTableView.setRowFactory(
                new Callback<TableView<BrokerNoteProxy>, TableRow<BrokerNoteProxy>>() {
                  @Override
                  public TableRow<BrokerNoteProxy> call(TableView<BrokerNoteProxy> tableView) {

                      final MenuItem add = new MenuItem("Add New Note");
                      final MenuItem edit = new MenuItem("Append to Note");
                      final ContextMenu contextMenu = new ContextMenu(add, edit);

                      return new TableRow<BrokerNoteProxy>() {
                          @Override
                          protected void updateItem(BrokerNoteProxy item, boolean empty) {
                              super.updateItem(item, empty);

                              // Rows that are empty or hold no note lose their menu and tooltip,
                              // so a recycled row never keeps a previous note's actions.
                              if (!empty && item != null) {
                                  // Add new note (regardless of which row has been right-clicked).
                                  add.setOnAction(new EventHandler<ActionEvent>() {
                                      public void handle(ActionEvent actionEvent) {
                                          getPresenter().onNewNote();
                                      }
                                  });

                                  // Append to this row's note.
                                  edit.setOnAction(new EventHandler<ActionEvent>() {
                                      public void handle(ActionEvent actionEvent) {
                                          getPresenter().editNote(item);
                                      }
                                  });

                                  // Re-checks the permission on each row update, although the row
                                  // factory is only installed when the permission held at
                                  // construction.
                                  add.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_NOTES));
                                  edit.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_NOTES));

                                  setContextMenu(contextMenu);

                                  // A fresh tooltip per update holds every text segment of the
                                  // current note, one per line.
                                  Tooltip tooltip = new Tooltip(generateTooltip(item));
                                  setTooltip(tooltip);

                              } else {
                                  setContextMenu(null);
                                  setTooltip(null);
                              }
                          }
                      };
                  }
        });
    }

    /**
     * Appends each text segment of the note followed by a newline, so segments "a" and "b" give
     * "a\nb\n"; a note with no segments gives an empty string.
     */
    private String generateTooltip(BrokerNoteProxy note){

        StringBuilder noteBuilder = new StringBuilder();

        for (BrokerNoteTextProxy noteText : note.noteTextProperty()){
            noteBuilder.append(noteText.noteTextProperty().get()).append(NEW_LINE_CHAR);
        }

        return noteBuilder.toString();
    }

    /**
     * Converts the combo selection to its code value; a null selection (the "ALL" entry) is passed
     * on as null.
     */
    private void refreshNotes(BrokerCodeProxy newCode){

        this.getPresenter().refreshNotes(newCode == null? null : newCode.codeValueProperty().get());
    }

    /**
     * Uses the same joining as the tooltip: each segment gets a trailing newline, so the result
     * ends with a newline unless the list is empty.
     */
    public static String makeNoteText(List<BrokerNoteTextProxy> noteTexts) {

        StringBuilder noteBuilder = new StringBuilder();
        for (BrokerNoteTextProxy noteText : noteTexts){
            noteBuilder.append(noteText.noteTextProperty().get()).append(NEW_LINE_CHAR);
        }
        return noteBuilder.toString();
    }

    private static final char NEW_LINE_CHAR = '\n';

    @Override
    public Parent asNode() {
        return parent;
    }

    /**
     * Handler for the New Note button, hooked up by the FXML; the button is disabled in the
     * constructor when the permission is missing.
     */
    @FXML
    public void onNewNote() {
        this.getPresenter().onNewNote();
    }

    public boolean isCanAddOrEditNotes() {
        return canAddOrEditNotes;
    }
}
