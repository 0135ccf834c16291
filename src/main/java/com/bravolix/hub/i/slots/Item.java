package com.bravolix.hub.i.slots;

import android.text.TextUtils;

import com.bravolix.hub.util.Keyed;
import com.bravolix.hub.util.MiscUtils;

// ---------------------------------------------------------------------------------------------------------------------------------------------------

public class Item implements Keyed<Integer>
{
	/**
	 * The type code is the item's key through getKey, so items sharing a code share a key.
	 */
	public int     typeCode           = 0;
	public String  name               = "";
	public String  label              = "";
	public String  description        = "";
	public String  unit               = "";
	/**
	 * Both digit limits are passed to formatDuration as they stand.
	 */
	public byte    maxDecimals        = 1;
	public byte    minDecimals        = 0;
	public byte    flagA              = 1;
	public byte    flagB              = 0;
	public String  hint               = "";
	public int     sortIndex          = -1;

	/**
	 * Each item gets its own ValueFormat instance.
	 */
	public ValueFormat valueFormat    = new ValueFormat();

	public boolean selected = false;

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Get item type code.

	public Integer getTypeCode()
	{
		// Boxed, so getKey yields an Integer that matches keyed lists using Integer keys.
		return typeCode;
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Format supplied value using the item's format settings.

	public String format(double value)
	{
		return MiscUtils.formatDuration(value, maxDecimals, minDecimals);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Get item name, uppercase with unit appended in brackets, either on the same line (separated by a space)
	// or on a separate line.

	public String getUpperName(boolean separateLines)
	{
		// Example: name "Speed" with unit "km/h" gives "SPEED [km/h]", or "SPEED\n[km/h]" on
		// separate lines. The unit keeps its case, and an empty or null unit adds nothing.
		String itemName = name.toUpperCase();
		if (!TextUtils.isEmpty(unit)) itemName += (separateLines ? "\n" : " ") + "[" + unit + "]";
		return itemName;
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Get uppercase item label and associated optional unit.

	public String getUpperLabel(boolean itemUnitOnSeparateLines)
	{
		// Same layout as getUpperName, but built from label instead of name.
		String itemLabel = label.toUpperCase();
		if (!TextUtils.isEmpty(unit)) itemLabel += (itemUnitOnSeparateLines ? "\n" : " ") + "[" + unit + "]";
		return itemLabel;
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Get uppercase item name with unit appended in brackets.

	public String getName()
	{
		// Always the single-line form.
		return getUpperName(false);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Get label and associated optional unit.

	public String getLabel()
	{
		// The label keeps its original case, e.g. "Speed [km/h]".
		String itemLabel = label;
		if (!TextUtils.isEmpty(unit)) itemLabel += " [" + unit + "]";
		return itemLabel;
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Get uppercase label with optional unit appended in brackets.

	public String getShortLabel()
	{
		return getUpperLabel(false);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Implements Keyed interface.

	@Override
	public Integer getKey()
	{
		// Keyed by type code, so lookups by code find this item.
		return getTypeCode();
	}
}
