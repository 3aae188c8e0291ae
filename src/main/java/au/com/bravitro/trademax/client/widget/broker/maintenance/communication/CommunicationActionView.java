/*
 * Builds the communication dialog's controls from FXML, sets how its two combo boxes show their
 * items, and forwards user actions to the presenter. The type combo shows each destination's
 * commDescription and the ref combo shows each ref's relationshipDesc, with an empty string for a
 * null item. A listener on the type selection asks the presenter to load the destination refs for
 * each newly chosen type, which ties the two combos together. Save and cancel go straight to the
 * presenter.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.communication;

import au.com.bravitro.trademax.client.domain.broker.CommunicationDestRefProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class CommunicationActionView extends AbstractFXView<CommunicationActionPresenter>
{
	@FXML
	TextField comments;
	@FXML
	TextField communicationData;
	@FXML
	ComboBox<StatementDestinationProxy> communicationType;
	@FXML
	ComboBox<CommunicationDestRefProxy> destinationRef;	
	@FXML
	CheckBox currentFlag;
	@FXML
	Button saveButton;
	
	public CommunicationActionView()
	{
		initWidget( FXBinder.createAndBindUi( this ) );
		
		communicationType.setConverter(new ComboBoxStringConverter<StatementDestinationProxy>()
		{
			@Override
			public String toString(StatementDestinationProxy destinationProxy)
			{
				return destinationProxy == null ? "" : destinationProxy.commDescriptionProperty().get();
			}
		});
		destinationRef.setConverter(new ComboBoxStringConverter<CommunicationDestRefProxy>()
		{
			@Override
			public String toString(CommunicationDestRefProxy destRefProxy)
			{
				return destRefProxy == null ? "" : destRefProxy.relationshipDescProperty().get();
			}
		});
		communicationType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<StatementDestinationProxy>()
		{
			public void changed(ObservableValue<? extends StatementDestinationProxy> observableValue,
					StatementDestinationProxy statementDestinationProxy, StatementDestinationProxy newSelection)
			{
				// A null selection is ignored, so the ref combo keeps its current items.
				if (newSelection != null)
				{
					getPresenter().updateDestinationRef(newSelection);
				}
			}
		});
	}
	
	@FXML
	public void onSave( ActionEvent event )
	{
		getPresenter().onSave();
	}
	
	@FXML
	public void onCancel( ActionEvent event )
	{
		getPresenter().onCancel();
	}
}
