/*
 * Runs the add and edit dialog for one account communication entry. A null proxy passed to the
 * constructor means a new entry in mode NEW; otherwise the given proxy is edited in mode UPDATE.
 * start fills the type combo from the back office, selects the proxy's type and binds the flag,
 * comments and data fields to the proxy. Picking a type makes the view call updateDestinationRef,
 * which loads the destination refs. onSave copies the selections into the proxy, validates through
 * CommunicationActionForm and sends it; a success, or an acknowledged warning, closes the dialog
 * and notifies the callback.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.communication;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountCommunicationProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerCallStatusProxy;
import au.com.bravitro.trademax.client.domain.broker.CommunicationDestRefProxy;
import au.com.bravitro.trademax.client.domain.broker.StatementDestinationProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.events.ShowNotificationEvent;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractDialogFXPresenter;
import au.com.bravitro.trademax.client.support.scene.SceneFactory;
import au.com.bravitro.trademax.client.support.validation.CompositeErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.CssErrorVisualizer;
import au.com.bravitro.trademax.client.support.validation.ErrorInfoPopupVisualizer;
import au.com.bravitro.trademax.client.support.validation.FormValidator;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.BrokerDBCallMode;
import au.com.bravitro.trademax.client.widget.broker.maintenance.IBrokerUpdate;
import au.com.bravitro.trademax.client.widget.broker.util.YesNoFlagBooleanProperty;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.stage.Stage;

import javax.annotation.Nullable;
import javax.validation.ValidatorFactory;

import org.apache.shiro.SecurityUtils;

public class CommunicationActionPresenter extends AbstractDialogFXPresenter<CommunicationActionView> implements
		IBrokerUpdate
{
	private final BrokerContext brokerContext;
	private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
	/**
	 * This is the object sent on save. In edit mode it is the caller's own proxy, so the bound
	 * fields change the caller's object as the user types.
	 */
	private BrokerAccountCommunicationProxy communicationProxy;
	private final CommunicationPresenter.CommunicationActionCallback callback;
	private final EventBus eventBus;
	private final ValidatorFactory validatorFactory;
	private final static String SCREEN_TITLE = "Account Communication Maintenance - %s";
	private CommunicationActionForm communicationActionForm;
	private FormValidator<CommunicationActionForm > formValidator;
	/**
	 * Set in the constructor from whether a proxy was given and used only for the dialog title.
	 * Other checks read the proxy's mode through isUpdateMode.
	 */
	private final boolean editMode;
	
	@Inject
	public CommunicationActionPresenter( CommunicationActionView view, SceneFactory sceneFactory,
			BrokerContext brokerContext, Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,

			@Assisted @Nullable BrokerAccountCommunicationProxy communicationProxy,
			@Assisted CommunicationPresenter.CommunicationActionCallback callback, EventBus eventBus, ValidatorFactory validatorFactory )
	{
		super( view, sceneFactory );
		this.brokerContext = brokerContext;
		this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
		this.callback = callback;
		this.eventBus = eventBus;
		this.validatorFactory = validatorFactory;
		
		if (communicationProxy == null)
		{
			editMode = false;
			this.communicationProxy = EntityProxy.createProxy(BrokerAccountCommunicationProxy.class);
			this.communicationProxy.modeProperty().set(BrokerDBCallMode.NEW.getModeValue());
			
		}
		else
		{
			editMode = true;
			this.communicationProxy = communicationProxy;
			this.communicationProxy.modeProperty().set(BrokerDBCallMode.UPDATE.getModeValue());
		}
		// Runs inside the constructor, so it needs the view's controls to exist already; the view
		// creates them in its own constructor.
		initValidator();
	}
	@Override
	public void start( Node parent )
	{
		super.start( parent );
		applyPermissions();
		BrokerBackOfficeContext backOfficeContext =  brokerBackOfficeContextProvider.get();

		// The reply replaces the type combo's items. The item whose commtype matches the proxy's
		// type, ignoring case, is then selected; for example, proxy type "email" selects an item
		// with commtype "EMAIL". If the type is empty or nothing matches, no item is selected.
		backOfficeContext.findSpecificDestination().fire(new AbstractReceiver<List<StatementDestinationProxy>>()
		{
			public void onSuccess(List<StatementDestinationProxy> response)
			{
				getView().communicationType.getItems().setAll(response);
				if (communicationProxy.communicationTypeProperty() != null)
				{
					String commType = communicationProxy.communicationTypeProperty().get();
					if (!Strings.isNullOrEmpty(commType))
					{
						for (StatementDestinationProxy destinationProxy : response)
						{
							if (commType.equalsIgnoreCase(destinationProxy.commtypeProperty().get()))
							{
								// Selecting fires the view's selection listener, which loads the
								// destination refs for this type; the break keeps the first match.
								getView().communicationType.getSelectionModel().select(destinationProxy);
								break;
							}
						}
					}
				}
				else
				{
					getView().communicationType.getSelectionModel().selectFirst();
				}
			}
		});
		
		getView().currentFlag.selectedProperty().bindBidirectional(
				new YesNoFlagBooleanProperty( communicationProxy.currentFlagProperty()));
		getView().comments.textProperty().bindBidirectional(communicationProxy.commentsProperty());
		getView().communicationData.textProperty().bindBidirectional(communicationProxy.communicationDataProperty());
		
		// In update mode the type and destination ref are locked. setCurrentValues likewise copies
		// them only when not updating, so an edit keeps the stored values.
		if (isUpdateMode())
		{
			getView().communicationType.setDisable(true);
			getView().destinationRef.setDisable(true);
		}
	}
	@Override
	public void onStop()
	{
		super.onStop();
		getView().saveButton.visibleProperty().unbind();
		getView().currentFlag.selectedProperty().unbind();
		getView().comments.textProperty().unbind();
		getView().communicationData.textProperty().unbind();
	}
	@Override
	protected void configureDialogStage( Stage stage )
	{
		// For example, "Account Communication Maintenance - Edit" when a proxy was given, and "...
		// - Add" otherwise.
		stage.setTitle(String.format( SCREEN_TITLE, editMode ? "Edit" : "Add" ));
	}
	private boolean isUpdateMode()
	{
		if (BrokerDBCallMode.UPDATE.getModeValue() == communicationProxy.modeProperty().get())
		{
			return true;
		}
		return false;
	}
	/**
	 * Always stamps the account number from brokerContext. For a new entry it also stores the
	 * selected type's commtype and the selected ref's commDestRef, and stores null where nothing
	 * is selected.
	 */
	private void setCurrentValues()
	{
		CommunicationActionView communicationView = getView();
		
		communicationProxy.accountNumberProperty().set(brokerContext.getAccountNumber());
		if (!isUpdateMode())
		{
			StatementDestinationProxy destinationProxy = communicationView.communicationType.getSelectionModel().getSelectedItem();
			communicationProxy.communicationTypeProperty().set(
					destinationProxy != null ? destinationProxy.commtypeProperty().get() : null);
			CommunicationDestRefProxy destRefProxy = communicationView.destinationRef.getSelectionModel().getSelectedItem();
			communicationProxy.destinationRefProperty().set(
					destRefProxy != null ? destRefProxy.commDestRefProperty().get() : null );
		}
	}
	
	public void onCancel()
	{
		dismiss();
	}
	/**
	 * The data field is linked to the form's commData through the validator. That property is also
	 * mapped back to the same field, so errors show there as CSS styling and a popup on its right.
	 * commType reaches the form only through update.
	 */
	private void initValidator()
	{
		communicationActionForm = new CommunicationActionForm();

		formValidator = new FormValidator<>( validatorFactory, communicationActionForm );
		formValidator.bindBidirectional(getView ().communicationData.textProperty(), communicationActionForm.commDataProperty());

		CompositeErrorVisualizer errorVisualizer = new CompositeErrorVisualizer( new CssErrorVisualizer(),
				new ErrorInfoPopupVisualizer( Side.RIGHT ) );

		errorVisualizer.addMapping( communicationActionForm.commDataProperty(), getView().communicationData );

		errorVisualizer.attachTo( formValidator );
	}
	
	/**
	 * Refreshes the form from the proxy first, so the type stored by setCurrentValues is validated
	 * along with the data.
	 */
	private boolean isFormValid()
	{
		communicationActionForm.update(communicationProxy);
		return formValidator.validate();
	}
	public void onSave()
	{
		setCurrentValues();
		// When validation fails nothing is sent and the dialog stays open, but setCurrentValues
		// has already written into the proxy.
		if (!isFormValid())
			return;
		BrokerBackOfficeContext backOfficeContext =  brokerBackOfficeContextProvider.get();
		backOfficeContext.addOrUpdateCommunication(communicationProxy).
		fire(new AbstractReceiver<BrokerAccountCommunicationProxy>()
		{
			@Override
			public void onSuccess(BrokerAccountCommunicationProxy response)
			{
				BrokerCallStatusProxy statusProxy = response.callStatusProperty().get();
				if (statusProxy.successProperty().get())
				{
					// A non-null, non-zero warning code means the save went through with a
					// warning, and the dialog stays open until the warning is acknowledged. Null
					// or zero counts as no warning; 0.00 also counts as zero, because compareTo
					// ignores scale.
					if ((response.warningProperty().get() != null) && 
							BigDecimal.ZERO.compareTo(response.warningProperty().get()) != 0)
					{
						showWarningMessage(response.warningProperty().get());
					}
					else
					{
						// The dialog closes before the callback runs, so the callback sees it
						// already dismissed.
						dismiss();
						eventBus.post( new ShowNotificationEvent("Communication updated."));
						callback.communicationUpdated();	
					}
				}
				else
				{
					new MessageBox().showMessage( getView().asNode(), "Error",
							String.format( "%s %s ",  statusProxy.statusCodeProperty().get(), statusProxy.messageProperty().get() ));
					
				}
			}
		});
	}
	/**
	 * Fetches the text for the code and shows it with a single default Ok button. Only pressing Ok
	 * closes the dialog and calls the callback, and this path posts no notification.
	 */
	private void showWarningMessage(BigDecimal warningCode)
	{
		BrokerBackOfficeContext backOfficeContext =  brokerBackOfficeContextProvider.get();
		
		backOfficeContext.getErrorCodeMessage(warningCode).fire(new AbstractReceiver<BrokerCallStatusProxy>()
		{
			@Override
			public void onSuccess(BrokerCallStatusProxy response)
			{
				new MessageBox().showMessage( getView().asNode(), "Warning", 
					String.format( "%s %s ", response.statusCodeProperty().get(),  response.messageProperty().get() ),
					new MessageBox.ButtonDescriptor[] { MessageBox.ButtonDescriptor.newBuilder( "Ok" )
							.defaultButton().eventHandler( new EventHandler<ActionEvent>()
							{
								@Override
								public void handle( ActionEvent actionEvent )
								{
									dismiss();
									callback.communicationUpdated();
								}
							} ).build() } );
			}
		});
	}

	/**
	 * Called by the view for each non-null type selection. It loads the refs for the type's
	 * commtype, passing false, and replaces the combo items. It then selects the ref whose
	 * commDestRef matches the proxy's destinationRef, ignoring case; a null destinationRef leaves
	 * nothing selected.
	 */
	public void updateDestinationRef(StatementDestinationProxy destinationTypeProxy)
	{
		BrokerBackOfficeContext backOfficeContext =  brokerBackOfficeContextProvider.get();

		backOfficeContext.findCommunicationDestRef(destinationTypeProxy.commtypeProperty().get(),false).
			fire(new AbstractReceiver<List<CommunicationDestRefProxy>>()
		{
			@Override
			public void onSuccess( List<CommunicationDestRefProxy> response )
			{
				getView().destinationRef.getItems().setAll(response);

				if (communicationProxy !=null)
				{
					String destRef = communicationProxy.destinationRefProperty().get();
					for (CommunicationDestRefProxy destRefProxy : response)
					{
						if (destRef != null && destRef.equalsIgnoreCase(destRefProxy.commDestRefProperty().get()))
						{
							getView().destinationRef.getSelectionModel().select(destRefProxy);
							break;
						}
					}
				}
			}
		});
	}
	@Override
	public void applyPermissions() 
	{
		// Called from start; only the save button depends on ACCOUNT_EDIT_COMMUNICATION_DETAILS
		// for the current Shiro subject.
		getView().saveButton.setDisable(!SecurityUtils.getSubject().isPermitted( ClientPermission.ACCOUNT_EDIT_COMMUNICATION_DETAILS )); 
	}

}
