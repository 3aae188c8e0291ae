/*
 * Stores enums, ints and table sort and column-width specs as strings in a context's user data,
 * and reads them back with fallbacks.
 */
package au.com.bravitro.trademax.client.widget;

import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;

import com.google.common.base.Strings;

import javafx.scene.control.TableView;

public final class WidgetContextUtil
{
	private static final String ORDERING_KEY = "OrderSort";
	private static final String WIDTH_KEY = "ColumnWidth";

	private WidgetContextUtil()
	{
	}

	/**
	 * Stores the constant's name(); a null value removes the key instead.
	 */
	public static <T extends Enum<T>> void userDataSetEnum(WidgetContext context, String key, T value)
	{
		if (value != null)
		{
			context.setUserData(key, value.name());
		}
		else
		{
			context.removeUserData(key);
		}
	}

	/**
	 * Missing or empty data, or a name with no matching constant, yields defaultValue, e.g. a
	 * stored name no longer in the enum.
	 */
	public static <T extends Enum<T>> T userDataGetEnum(WidgetContext context, String key, T defaultValue, Class<T> clazz)
	{
		try
		{
			String s = context.getUserData(key);
			return !Strings.isNullOrEmpty(s) ? Enum.valueOf(clazz, s) : defaultValue;
		}
		catch (IllegalArgumentException ex)
		{
		}
		return defaultValue;
	}

	public static void userDataSetInt(WidgetContext context, String key, Integer value)
	{
		if (value != null)
		{
			context.setUserData(key, value.toString());
		}
		else
		{
			context.removeUserData(key);
		}
	}

	/**
	 * Parses the stored text: "12" gives 12, while empty, missing or non-numeric text such as
	 * "abc" gives defaultValue.
	 */
	public static int userDataGetInt(WidgetContext context, String key, int defaultValue)
	{
		try
		{
			String s = context.getUserData(key);
			return !Strings.isNullOrEmpty(s) ? Integer.parseInt(s) : defaultValue;
		}
		catch (NumberFormatException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * Writes two entries under prefixKey plus "OrderSort" and "ColumnWidth", e.g. prefix "main"
	 * gives "mainOrderSort"; both are carried by copy().
	 */
	public static <T> void saveTableSettingData(WidgetContext context, String prefixKey, TableView<T> table)
	{
		String orderSpec = TableViewSortUtil.getOrderSpec(table, null);
		String widthSpec = TableViewSortUtil.getWidthSpec(table, null);

		context.setUserData(prefixKey + ORDERING_KEY, orderSpec);
		context.setUserData(prefixKey + WIDTH_KEY, widthSpec);
	}

	public static <T> void loadTableSettingData(WidgetContext context, String prefixKey, TableView<T> table)
	{
		String orderSpec = context.getUserData(prefixKey + ORDERING_KEY);
		String widthSpec = context.getUserData(prefixKey + WIDTH_KEY);

		// An absent entry leaves that aspect of the table as it is.
		if (orderSpec != null)
		{
			TableViewSortUtil.setOrderSpec(table, orderSpec, null);
		}
		if (widthSpec != null)
		{
			TableViewSortUtil.setWidthSpec(table, widthSpec);
		}
	}
}
