/*
 * Advice panel of the order pad, loaded from FXML. It holds three checkbox tables of
 * SelectionWrapper rows (general advice, personal advice and disclosures), comment areas, contact
 * details and a no-advice-given checkbox. The constructor wires each table's columns and ties the
 * disclosure comment and description areas to the selected disclosure row. It also binds the
 * disabled state of the circumstances buttons, the two advice tables and their comment areas to
 * the no-advice checkbox. Ticking that checkbox, or calling clear, wipes the dependent fields and
 * every row's selection and comments.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.advice;

import au.com.bravitro.trademax.client.domain.advice.AdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.NatureOfContactProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceCategoryProxy;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.orderpad.shared.SelectionWrapper;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

public class AdviceWidget extends GridPane
{
    @FXML private TextArea generalAdviceComments;
    @FXML private TextArea personalAdviceComments;

    @FXML private TableView<SelectionWrapper<PersonalAdviceCategoryProxy>> personalAdviceTable;
    @FXML private TableColumn<SelectionWrapper<PersonalAdviceCategoryProxy>, String> personalAdviceNameColumn;
    @FXML private TableColumn<SelectionWrapper<PersonalAdviceCategoryProxy>, Boolean> personalAdviceSelectedColumn;

    @FXML private TableView<SelectionWrapper<GeneralAdviceCategoryProxy>> generalAdviceTable;
    @FXML private TableColumn<SelectionWrapper<GeneralAdviceCategoryProxy>, String> generalAdviceNameColumn;
    @FXML private TableColumn<SelectionWrapper<GeneralAdviceCategoryProxy>, Boolean> generalAdviceSelectedColumn;

    @FXML private TableView<SelectionWrapper<DisclosureCategoryProxy>> disclosuresTable;
    @FXML private TableColumn<SelectionWrapper<DisclosureCategoryProxy>, String> disclosuresNameColumn;
    @FXML private TableColumn<SelectionWrapper<DisclosureCategoryProxy>, Boolean> disclosuresSelectedColumn;
    @FXML private TextArea disclosureDescription;
    @FXML private TextArea disclosureComments;
    @FXML private Label disclosureCommentsLabel;
    @FXML private CheckBox noAdviceGiven;
    @FXML private ComboBox<NatureOfContactProxy> natureOfContact;
    @FXML private RadioButton circumstancesYes;
    @FXML private RadioButton circumstancesNo;
    @FXML private RadioButton initiatedByClient;
    @FXML private RadioButton initiatedByAdviser;
    @FXML private TextField duration;
    @FXML private CheckBox bestInterest;

    public AdviceWidget()
    {
        // Everything below reads the @FXML fields, so this call has to come before any of it.
        FXBinder.bindRootUi(this);

        // bind general advice table
        configureTable(generalAdviceTable, generalAdviceNameColumn, generalAdviceSelectedColumn);

        // bind personal advice table
        configureTable(personalAdviceTable, personalAdviceNameColumn, personalAdviceSelectedColumn);

        // bind disclosure table
        configureTable(disclosuresTable, disclosuresNameColumn, disclosuresSelectedColumn);

        // bind comment text field and description to the selected disclosure category
        bindCommentsToSelection(disclosuresTable, disclosureComments, disclosureDescription, disclosureCommentsLabel);

        // set initial values
        circumstancesNo.setSelected(true);
        // Defaults for a fresh panel are circumstances answered no and contact initiated by the
        // adviser. clear restores the adviser default, and clearNoAdviceGivenDependent restores
        // the circumstances one.
        initiatedByAdviser.setSelected(true);

        // bind activity properties of all other advice fields to no advice given state
        bindOtherFieldsToNoAdviceGiven();

        // listen to no advice given state
        noAdviceGiven.selectedProperty().addListener((observable, oldValue, newValue) ->
        {
            // Only a tick clears the dependent fields. Unticking re-enables them through the
            // bindings but leaves them empty.
            if ((newValue != null) && newValue)
                clearNoAdviceGivenDependent();
        });

        // Forces the initial unticked state. A change to false takes no action in the listener
        // above, so nothing is cleared here.
        noAdviceGiven.setSelected(false);
    }

    private void bindOtherFieldsToNoAdviceGiven()
    {
        // These disable properties are bound, so setDisable cannot be called on these six controls
        // elsewhere without unbinding first. The disclosures table, nature of contact, initiator
        // buttons, duration and best interest stay enabled when no advice is given.
        circumstancesYes.disableProperty().bind(noAdviceGiven.selectedProperty());
        circumstancesNo.disableProperty().bind(noAdviceGiven.selectedProperty());
        generalAdviceTable.disableProperty().bind(noAdviceGiven.selectedProperty());
        generalAdviceComments.disableProperty().bind(noAdviceGiven.selectedProperty());
        personalAdviceTable.disableProperty().bind(noAdviceGiven.selectedProperty());
        personalAdviceComments.disableProperty().bind(noAdviceGiven.selectedProperty());
    }

    public void configureNatureOfContact(List<NatureOfContactProxy> naturesOfContact)
    {
        // Clears the selection and items so that repeated calls replace the list rather than
        // append to it, then inserts null at index 0 as a blank first choice.
        natureOfContact.getSelectionModel().clearSelection();
        natureOfContact.getItems().clear();
        natureOfContact.getItems().add(0, null);
        natureOfContact.getItems().addAll(naturesOfContact);
        natureOfContact.setConverter(new StringConverter<NatureOfContactProxy>()
        {
            @Override
            public String toString(NatureOfContactProxy natureOfContactProxy)
            {
                // Null renders as an empty string, which is how the blank first entry appears in
                // the list.
                return (natureOfContactProxy != null) ? natureOfContactProxy.nameProperty()
                                                                            .get() : "";
            }

            @Override
            public NatureOfContactProxy fromString(String s)
            {
                // Text is only ever rendered, never parsed back, so fromString throws.
                throw new UnsupportedOperationException();
            }
        });
    }

    public void setNatureOfContact(NatureOfContactProxy natureOfContactToSelect)
    {
        // Null clears the selection rather than selecting the blank entry, so
        // getSelectedNatureOfAdvice returns null in both cases.
        if (natureOfContactToSelect == null)
            natureOfContact.getSelectionModel().clearSelection();
        else
            natureOfContact.getSelectionModel().select(natureOfContactToSelect);
    }

    public TextInputControl getPersonalAdviceComments()
    {
        return personalAdviceComments;
    }

    public TextInputControl getGeneralAdviceComments()
    {
        return generalAdviceComments;
    }

    public TableView<SelectionWrapper<GeneralAdviceCategoryProxy>> getGeneralAdviceTable()
    {
        return generalAdviceTable;
    }

    public TableView<SelectionWrapper<DisclosureCategoryProxy>> getDisclosuresTable()
    {
        return disclosuresTable;
    }

    public TableView<SelectionWrapper<PersonalAdviceCategoryProxy>> getPersonalAdviceTable()
    {
        return personalAdviceTable;
    }

    public CheckBox getNoAdviceGiven()
    {
        return noAdviceGiven;
    }

    public CheckBox getBestInterest()
    {
        return bestInterest;
    }

    public RadioButton getCircumstancesNo()
    {
        return circumstancesNo;
    }

    public RadioButton getCircumstancesYes()
    {
        return circumstancesYes;
    }

    /**
     * Clear down any settings to their defaults
     */
    public void clear()
    {
        // Unticking no advice given does not trigger the clearing listener, so
        // clearNoAdviceGivenDependent is called explicitly below. Duration and the best-interest
        // checkbox are not reset here.
        noAdviceGiven.setSelected(false);
        initiatedByAdviser.setSelected(true);
        initiatedByClient.setSelected(false);
        natureOfContact.getSelectionModel().clearSelection();
        clearNoAdviceGivenDependent();
    }

    /**
     * Reset the fields that depend on the no advice given state
     */
    private void clearNoAdviceGivenDependent()
    {
        personalAdviceComments.setText("");
        generalAdviceComments.setText("");
        circumstancesYes.setSelected(false);
        circumstancesNo.setSelected(true);
        // Resets all three tables, including disclosures, which the no-advice checkbox does not
        // disable.
        clearTableSelection(personalAdviceTable);
        clearTableSelection(generalAdviceTable);
        clearTableSelection(disclosuresTable);
    }

    private <T extends AdviceCategoryProxy> void bindCommentsToSelection(
            TableView<SelectionWrapper<T>> table,
            TextArea comments,
            TextArea description,
            Label label)
    {

        // bind comment and description text field to selection
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
        {
            // when selection changes from an existing entry to another or empty, remove the bindings from the old selected entry
            if (oldValue != null)
            {
                // Unbinds first so the text area stops writing into the previous row's comments
                // once another row, or none, is selected.
                comments.textProperty().unbindBidirectional(oldValue.commentsProperty());
                description.setText("");
            }

            // Handles null too, e.g. after clearTableSelection empties the selection, which hides
            // and blanks the comment area.
            updateComments(newValue, comments, description, label);
        });

        // update in case we already have a selection
        updateComments(table.getSelectionModel().getSelectedItem(), comments, description, label);
    }

    private <T extends AdviceCategoryProxy> void configureTable(
            TableView<SelectionWrapper<T>> table,
            TableColumn<SelectionWrapper<T>, String> nameColumn,
            TableColumn<SelectionWrapper<T>, Boolean> selectedColumn)
    {
        // Editing is enabled on the table and on the checkbox column, because a CheckBoxTableCell
        // only accepts clicks when its table and column are editable.
        table.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        table.setEditable(true);

        // Shows the wrapped category's nameProperty directly, so the cell updates if that property
        // changes.
        nameColumn.setCellValueFactory(cellDataFeatures -> cellDataFeatures.getValue().getItem().nameProperty());
        Styles.alignHeaderLeft(nameColumn);

        // bind checkbox inside the table
        selectedColumn.setCellValueFactory(cellDataFeatures -> cellDataFeatures.getValue().selectedProperty());

        selectedColumn.setCellFactory(tableColumn ->
        {
            // The callback returns the column's observable value for the row, which is the
            // wrapper's selectedProperty, so ticking the box writes straight into that row's
            // selection state.
            final CheckBoxTableCell cell = new CheckBoxTableCell(index -> tableColumn.getCellObservableValue((int) index));
            cell.setEditable(true);
            // select the row when its checkbox gains focus
            cell.graphicProperty().addListener((observable, oldValue, newValue) ->
            {
                if (newValue != null)
                {
                    // Focusing the checkbox selects its row. Tabbing or clicking into a disclosure
                    // checkbox therefore also shows that disclosure's description and comments.
                    newValue.focusedProperty().addListener((observable1, oldValue1, newValue1) ->
                    {
                        if ((newValue1 != null) && newValue1)
                            cell.getTableView().getSelectionModel().select(cell.getIndex());
                    });
                }
            });
            return cell;
        });

        selectedColumn.setEditable(true);
    }

    private <T extends AdviceCategoryProxy> void updateComments(
            SelectionWrapper<T> selectedRow,
            TextArea comments,
            TextArea description,
            Label label)
    {
        // comments are only editable if they exist on the category and have been selected
        if ((selectedRow != null) && selectedRow.getItem()
                                                .allowsCommentsProperty()
                                                .get())
        {
            // bindBidirectional first copies the row's stored comments into the text area, so
            // reselecting a row shows what was typed for it earlier.
            comments.textProperty().bindBidirectional(selectedRow.commentsProperty());
            // The area stays disabled while the row's checkbox is unticked. For example, a
            // disclosure that allows comments but is highlighted and not ticked shows a disabled
            // area until it is ticked.
            comments.disableProperty().bind(Bindings.not(selectedRow.selectedProperty()));
            comments.setVisible(true);
            label.setVisible(true);
        }
        else
        {
            // The text is not bound at this point, since the selection listener unbinds the old
            // row before calling this.
            comments.setText("");
            // The disable property must be unbound before setDisable, because JavaFX throws when a
            // bound property is set.
            comments.disableProperty().unbind();
            comments.setDisable(true);
            comments.setVisible(false);
            label.setVisible(false);
        }

        // The description follows every non-null row, whether or not that row allows comments.
        description.setText((selectedRow != null) ? selectedRow.getItem().descriptionProperty().get() : "");
    }

    private <T extends AdviceCategoryProxy> void clearTableSelection(TableView<SelectionWrapper<T>> table)
    {
        // Selection is cleared before the rows are reset. The disclosure listener therefore
        // unbinds the comment area first, and setting each row's comments to null does not carry
        // into it.
        table.getSelectionModel().clearSelection();
        for (SelectionWrapper<T> item : table.getItems())
        {
            item.selectedProperty().set(false);
            item.commentsProperty().setValue(null);
        }
    }

    public NatureOfContactProxy getSelectedNatureOfAdvice()
    {
        // Returns null when nothing is selected or when the blank first entry is chosen.
        return natureOfContact.getSelectionModel().getSelectedItem();
    }

    public RadioButton getContactInitiatedByAdviser()
    {
        return initiatedByAdviser;
    }

    public RadioButton getContactInitiatedByClient()
    {
        return initiatedByClient;
    }

    public void hideNoAdviceGiven()
    {
        // Only hides the checkbox; its selection still drives the bindings and the clearing logic.
        noAdviceGiven.setVisible(false);
    }

    public TextField getDuration()
    {
        return duration;
    }
}
