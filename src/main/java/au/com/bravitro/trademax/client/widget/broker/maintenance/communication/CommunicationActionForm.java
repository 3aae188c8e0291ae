/*
 * Holds copies of a communication's data and type as JavaFX string properties so bean validation
 * can check them; both getters carry NotNull and NotBlank.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.communication;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountCommunicationProxy;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class CommunicationActionForm 
{
	private StringProperty commData;
	private StringProperty commType;
	
	public CommunicationActionForm() 
	{
		commData = new SimpleStringProperty(this, "commData");
		commType = new SimpleStringProperty(this, "commType");
	}
	/**
	 * Copies the values once instead of binding them, so the form matches the proxy only as of the
	 * last call; the presenter calls this before each validation.
	 */
	public void update(BrokerAccountCommunicationProxy communicationProxy)
	{
		commData.set(communicationProxy.communicationDataProperty().get());
		commType.set(communicationProxy.communicationTypeProperty().get());
	}
	StringProperty commTypeProperty()
	{
		return commType;
	}
	StringProperty commDataProperty()
	{
		return commData;
	}
	@NotNull
	@NotBlank
	public String getCommData()
	{
		return commData.get();
	}
	@NotNull
	@NotBlank
	public String getCommType()
	{
		return commType.get();
	}
}
