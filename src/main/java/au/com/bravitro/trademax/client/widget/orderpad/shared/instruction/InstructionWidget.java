/*
 * Shows a non-sortable table of the user and description of the ten most recent accepted order
 * instructions from an audit event list. The constructor binds the FXML UI first and then
 * configures the two columns, each reading one string property of an event. setEvents walks the
 * supplied list from its end. It keeps events of type ORDER_INSTRUCTION whose description contains
 * "accepted", stops at ten, and replaces every row with them.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.instruction;

import au.com.bravitro.trademax.client.domain.trading.OrderAuditEventProxy;
import au.com.bravitro.trademax.client.domain.types.OrderAuditEventTypeProxy;
import au.com.bravitro.trademax.client.support.cell.WrappingTextCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class InstructionWidget extends MyTableView<OrderAuditEventProxy>
{
	@FXML
	private TableColumn<OrderAuditEventProxy, String> userColumn;

	@FXML
	private TableColumn<OrderAuditEventProxy, String> instructionColumn;

	public InstructionWidget()
	{
		// configureTable dereferences the @FXML columns, so this binding must run first or
		// userColumn is still null.
		FXBinder.bindRootUi(this);
		configureTable();
	}

	private void configureTable()
	{
		setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
		userColumn.setCellValueFactory(new ObservableValueFactory<OrderAuditEventProxy, String>()
		{
			@Override
			protected ObservableValue<String> getObservableValue(OrderAuditEventProxy value)
			{
				return value.eventUsernameProperty();
			}
		});
		instructionColumn.setCellValueFactory(new ObservableValueFactory<OrderAuditEventProxy, String>()
		{
			@Override
			protected ObservableValue<String> getObservableValue(OrderAuditEventProxy value)
			{
				return value.descriptionProperty();
			}
		});
		instructionColumn.setCellFactory(new WrappingTextCellFactory());

		// Sorting is turned off on every column so the rows keep the newest-first order that
		// setEvents builds.
		for(TableColumn<OrderAuditEventProxy, ?> column : getColumns())
		{
			column.setSortable(false);
		}
	}

	public void setEvents(List<OrderAuditEventProxy> events)
	{
		// keep at most the 10 most recent accepted instructions, newest first
		final int n = 10;
		final List<OrderAuditEventProxy> lastEvents = new ArrayList<OrderAuditEventProxy>(n);
		// The iterator starts past the last element and moves backwards, so later list entries
		// come first; 25 matching events yield entries 24 down to 15.
		for(ListIterator<OrderAuditEventProxy> iterator = events.listIterator(events.size()); iterator.hasPrevious();)
		{
			OrderAuditEventProxy event = iterator.previous();
			if(event.eventTypeProperty().getValue() == OrderAuditEventTypeProxy.ORDER_INSTRUCTION && isAcceptedEvent(event))
			{
				lastEvents.add(event);
			}
			// The check runs after every element, so the walk stops at ten matches; shorter or
			// empty input leaves fewer rows or none.
			if(lastEvents.size() >= n)
			{
				break;
			}
		}
		// setAll discards all previous rows rather than appending.
		getItems().setAll(lastEvents);
	}

	private boolean isAcceptedEvent(OrderAuditEventProxy event)
	{
		// The match is a case-sensitive substring test anywhere in the description text.
		return event.descriptionProperty().getValue().contains("accepted");
	}

}
