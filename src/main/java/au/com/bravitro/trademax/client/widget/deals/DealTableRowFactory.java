/*
 * Supplies table rows that add the "cancelled-deal" style class while their deal has a
 * cancellation date. Each row listens to its own item. When the item changes, it moves a weak
 * listener from the old deal's cancellation-date property to the new one and restyles at once.
 * Later date changes on the same deal restyle the row through the listener.
 */
package au.com.bravitro.trademax.client.widget.deals;

import au.com.bravitro.trademax.client.marketdata.data.Deal;
import au.com.bravitro.trademax.client.support.StyleClassUtils;

import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class DealTableRowFactory<T extends Deal> implements Callback<TableView<T>, TableRow<T>>
{
	private static final String CANCELLED_DEAL_STYLE = "cancelled-deal";
	
	static class DealTableRow<T extends Deal> extends TableRow<T> implements ChangeListener<Date>
	{
		/**
		 * Wrapped weakly so a deal's property does not keep a discarded row alive. Non-null only
		 * while attached to the current item.
		 */
		WeakChangeListener<Date> weakListener;
		
		private DealTableRow()
		{
			this.itemProperty().addListener(new ChangeListener<T>()
			{
				@Override
				@SuppressWarnings("LocalVariableHidesMemberVariable")
				public void changed(final ObservableValue<? extends T> observableValue,
                                    final T oldValue,
                                    final T newValue)
				{
					if(weakListener != null)
					{
						// weakListener is only set when an item was non-null, so oldValue here is
						// the deal it was attached to.
						oldValue.cancelAsOfDateProperty().removeListener(weakListener);
						DealTableRow.this.weakListener = null;
					}
					if(newValue != null)
					{
						DealTableRow.this.weakListener = new WeakChangeListener<Date>(DealTableRow.this);
						newValue.cancelAsOfDateProperty().addListener(DealTableRow.this.weakListener);
					}
					// Restyles immediately because the date listener only fires on later changes,
					// not for the value already present.
					if(newValue != null && newValue.cancelAsOfDateProperty().getValue() != null)
					{
						StyleClassUtils.addStyleClass(DealTableRow.this, CANCELLED_DEAL_STYLE);
					}
					else
					{
						StyleClassUtils.removeStyleClass(DealTableRow.this, CANCELLED_DEAL_STYLE);
					}
				}
			});
		}

		/**
		 * Called through weakListener when the current deal's cancellation date changes; null
		 * removes the style again.
		 */
		@Override
		public void changed(ObservableValue<? extends Date> observableValue, Date oldValue, Date newValue)
		{
			if(newValue != null)
			{
				StyleClassUtils.addStyleClass(this, CANCELLED_DEAL_STYLE);
			}
			else
			{
				StyleClassUtils.removeStyleClass(this, CANCELLED_DEAL_STYLE);
			}
		}
	}
	
	@Override
	public TableRow<T> call(TableView<T> tableView)
	{
		return new DealTableRow<T>();
	}
}
