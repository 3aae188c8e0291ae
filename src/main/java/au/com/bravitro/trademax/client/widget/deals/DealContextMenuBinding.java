/*
 * Builds a deal row's context menu as a JavaFX binding whose value is recomputed from the selected
 * deal, the current instrument and that deal's cancellation date. The constructor binds to the
 * selection and the instrument. Each recompute first moves the cancellation-date dependency onto
 * the currently selected deal and then builds the menu items. The menu offers a cancel action for
 * each side the deal reports as own, unless the deal is already cancelled. Subclasses perform the
 * actual cancellation.
 */
package au.com.bravitro.trademax.client.widget.deals;

import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.marketdata.data.Deal;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ContextMenuBuilder;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;

public abstract class DealContextMenuBinding extends ObjectBinding<ContextMenu>
{
	private final Node parent;
	private final ObservableValue<? extends Deal> selectedValue;
    private final ObservableValue<InstrumentId> currentInstrumentId;
	private Deal boundDeal;
	/**
	 * Holds the cancellation-date property of boundDeal, or null when no deal is bound; it is the
	 * only dependency that changes over time.
	 */
	private ObservableValue<Date> cancelAsOfDate;
	
	public DealContextMenuBinding(Node parent,
                                  final ObservableValue<? extends Deal> selectedValue,
                                  final ObservableValue<InstrumentId> currentInstrumentId)
	{
		this.parent = parent;
		this.selectedValue = selectedValue;
        this.currentInstrumentId = currentInstrumentId;
		bind(selectedValue, currentInstrumentId);
		// Binds the cancellation date of any deal already selected, so cancelling it invalidates
		// the menu before the first recompute.
		this.bindCancelAsOfDate();
	}
	
	/**
	 * Moves the cancellation-date dependency to whichever deal is selected now. It does nothing if
	 * that deal is already bound. If the selection is null, it unbinds the old deal's date and
	 * binds nothing.
	 */
	private void bindCancelAsOfDate()
	{
		Deal deal = this.selectedValue.getValue();
		//If the deal has changed and the property is not bound to the new deal then bind it
		if(deal != this.boundDeal)
		{
			// Cleared first so that, when the new selection is null, no stale deal stays recorded
			// as bound.
			this.boundDeal = null;
			if(this.cancelAsOfDate != null)
			{
				this.unbind(this.cancelAsOfDate);
				this.cancelAsOfDate = null;
			}
			if(deal != null)
			{
				this.boundDeal = deal;
				this.cancelAsOfDate = deal.cancelAsOfDateProperty();
				this.bind(this.cancelAsOfDate);
			}
		}
	}

    @Override
    protected ContextMenu computeValue()
    {
        // A selection change only invalidates this binding, so the dependency is moved here before
        // reading; otherwise later cancellations of the new deal would not refresh the menu.
        this.bindCancelAsOfDate();
        final Deal deal = this.selectedValue.getValue();
		final InstrumentId instrumentId = this.currentInstrumentId.getValue();
		if(deal != null && instrumentId != null)
		{
			// Any non-null cancellation date counts as cancelled. For example, a deal owning both
			// sides yields two items, and once its date is set the recompute returns null.
			final boolean cancelled = this.cancelAsOfDate != null && this.cancelAsOfDate.getValue() != null;
			final boolean showBuy = deal.buyTradeIsOwn() && !cancelled;
			final boolean showSell = deal.sellTradeIsOwn() && !cancelled;
			if(showBuy || showSell)
			{
				final List<MenuItem> items = new ArrayList<MenuItem>();
				if(showBuy)
				{
					items.add(MenuItemBuilder.create().text("Cancel Buy Trade").onAction(new EventHandler<ActionEvent>()
					{
						@Override
						public void handle(ActionEvent actionEvent)
						{
							// deal and instrumentId are captured as they were at compute time, not
							// when the item is clicked.
							cancelDeal(parent, instrumentId, deal, SideTypeProxy.BUY);
						}
					}).build());
				}
				if(showSell)
				{
					items.add(MenuItemBuilder.create().text("Cancel Sell Trade").onAction(new EventHandler<ActionEvent>()
					{
						@Override
						public void handle(ActionEvent actionEvent)
						{
							cancelDeal(parent, instrumentId, deal, SideTypeProxy.SELL);
						}
					}).build());
				}
				return ContextMenuBuilder.create().items(items).build();
			}
		}
        // Null means no context menu: no deal, no instrument, or no own and uncancelled side.
        return null;
    }

    protected abstract void cancelDeal(Node parent, InstrumentId instrumentId, Deal deal, SideTypeProxy side);
}
