/*
 * Builds a conditional order pad's relationship-type picker and action buttons from FXML, and
 * forwards each button action to its presenter. The constructor fills the combo box and gives each
 * type a label. setMode then switches the controls between editable modes (NEW, CLONE) and locked
 * ones (REPLACE, CANCEL). Only the editable modes tie the add button's disabled state to the
 * selected relationship. The presenter reads the combo box and tab pane through getters, and
 * submit, clear and cancel through getButtonState, while cleanup drops the button handlers and
 * resets the selection.
 */
package au.com.bravitro.trademax.client.widget.conditional.orderpad;

import au.com.bravitro.trademax.client.conditional.ClientConditionalOrderRelationship;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;

import com.google.inject.Inject;

import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.util.StringConverter;

public class ConditionalOrderRelationshipOrderPadView extends AbstractFXView<ConditionalOrderRelationshipOrderPadPresenter> implements HasButtonState {

    @FXML
    private ComboBox<ClientConditionalOrderRelationship.RelationshipType> relationshipType;

        @FXML
    private TabPane tabPane;

    @FXML
    private Button addButton;

    @FXML
    private Button cancelButton;


    @FXML
    private Button clearButton;


    @FXML
    private Button submitButton;

    @Inject
    public ConditionalOrderRelationshipOrderPadView() {
        // The @FXML fields are dereferenced right after this call, so the UI must be created and
        // bound first.
        initWidget ( FXBinder.createAndBindUi( this ));

        // Offers every relationship type except UNKNOWN and ONE_TRIGGERS_OTHER; each remove drops
        // the one occurrence values() added.
        relationshipType.getItems().addAll(ClientConditionalOrderRelationship.RelationshipType.values());
        relationshipType.getItems().remove(ClientConditionalOrderRelationship.RelationshipType.UNKNOWN);
        relationshipType.getItems().remove( ClientConditionalOrderRelationship.RelationshipType.ONE_TRIGGERS_OTHER);


        // STANDALONE is the starting selection, and cleanup restores it.
        relationshipType.setValue(ClientConditionalOrderRelationship.RelationshipType.STANDALONE);

        relationshipType.setConverter( new StringConverter<ClientConditionalOrderRelationship.RelationshipType>() {

            @Override
            public String toString(ClientConditionalOrderRelationship.RelationshipType relationshipType) {
                // Null, UNKNOWN and any type without a case render as an empty string.
                // ONE_TRIGGERS_OTHER keeps a label even though it is removed from the list, so it
                // still reads correctly if set as the value.
                if ( relationshipType != null ) {
                    switch ( relationshipType ) {
                        case STANDALONE:{
                            return "Single Condition";
                        }
                        case ONE_CANCELS_OTHER:{
                            return "One Cancels Others";
                        }
                        case ONE_TRIGGERS_OTHER:{
                            return "One Triggers Others";
                        }
                    }
                }
                return "";
            }

            @Override
            public ClientConditionalOrderRelationship.RelationshipType fromString(String s) {
                // Text is never parsed back into a type; any string yields null.
                return null;
            }
        });
    }


    /**
     * Each handler ignores its event and delegates to the presenter; onAddOrder maps to the
     * presenter's onAdd.
     */
    public void onCancel(ActionEvent event) {
        getPresenter().onCancel();
    }

    public void onClear(ActionEvent event) {
        getPresenter().onClear();
    }

    public void onSubmit(ActionEvent event) {
        getPresenter().onSubmit();
    }

    public void onAddOrder(ActionEvent event) {
        getPresenter().onAdd();
    }

    public ComboBox<ClientConditionalOrderRelationship.RelationshipType> getRelationshipType() {
        return relationshipType;
    }

    public TabPane getTabPane() {
        return tabPane;
    }

    @Override
    public ButtonState getButtonState() {
        // A new wrapper is built on every call and covers only submit, clear and cancel; the add
        // button is left out.
        return new ButtonState(submitButton, clearButton, cancelButton);
    }

    public void cleanup() {
        // Removes whatever action handlers the four buttons hold.
        cancelButton.setOnAction(null);
        clearButton.setOnAction(null);
        submitButton.setOnAction(null);
        addButton.setOnAction(null);
        // While the NEW/CLONE binding is in place, resetting to STANDALONE also disables the add
        // button.
        relationshipType.setValue( ClientConditionalOrderRelationship.RelationshipType.STANDALONE );
    }

    public void setMode( ConditionalOrderPadMode mode ) {
        switch ( mode ) {

            // NEW has no body and falls through, so it gets exactly the CLONE setup.
            case NEW: {
            }
            case CLONE:{
                relationshipType.setDisable( false );
                clearButton.setDisable( false );
                submitButton.setText( "Submit Order");
                // Adding orders is only possible for multi-order relationships
                addButton.disableProperty().bind(new BooleanBinding(){
                    {
                        // Registering the combo box's value property invalidates this binding
                        // whenever the selection changes, so computeValue runs again; dispose
                        // removes that dependency.
                        this.bind( relationshipType.valueProperty() );
                    }

                    @Override
                    public void dispose() {
                        super.dispose();
                        this.unbind( relationshipType.valueProperty() );
                    }

                    @Override
                    protected boolean computeValue() {
                        // The button is disabled unless the selection is ONE_CANCELS_OTHER or
                        // ONE_TRIGGERS_OTHER. For example, STANDALONE gives true (disabled),
                        // ONE_CANCELS_OTHER gives false, and a null selection gives true.
                        return relationshipType.getValue() != ClientConditionalOrderRelationship.RelationshipType.ONE_CANCELS_OTHER
                                && relationshipType.getValue() !=  ClientConditionalOrderRelationship.RelationshipType.ONE_TRIGGERS_OTHER ;
                    }
                });
                break;
            }
            case REPLACE: {
                // The relationship type and clear button are locked in this mode.
                relationshipType.setDisable( true );
                clearButton.setDisable( true );
                submitButton.setText( "Amend Order");
                // Setting a bound JavaFX property throws, so any binding left by NEW or CLONE must
                // be removed before the add button is disabled directly.
                addButton.disableProperty().unbind();
                addButton.setDisable( true );
                break;

            }
            case CANCEL: {
                relationshipType.setDisable( true );
                clearButton.setDisable( true );
                submitButton.setText( "Cancel Order");
                // Follows the same unbind-before-set order as REPLACE; as the last case it needs
                // no break.
                addButton.disableProperty().unbind();
                addButton.setDisable( true );
            }
        }
    }
}
