package com.bravolix.hub.i.slots;

import com.bravolix.hub.util.MiscUtils;

// ---------------------------------------------------------------------------------------------------------------------------------------------------

// Value formatting info and associated value range.

public class ValueFormat
{
	// Fields.

	public float  minValue     = 0.0f;       // Minimal value.
	public float  maxValue     = 0.0f;       // Maximal value.
	public float  range        = 0.0f;       // Value range.
	public byte   formatType   = 1;          // Format type: 1 = decimal, other types are formatted by MiscUtils.
	public int    decimals     = 0;          // Number of fractional digits.
	public int    decimalsAlt  = 0;          // Number of fractional digits for alternate-period values.
	public String plainFormat  = "";         // Value format.
	public String altFormat    = "";         // Value format for alternate-period values.
	public int    valueIndex   = 0;          // Value slot index.
	public int    valueOrder   = 0;          // Value order.

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Formats value into a string according to format parameters.

	public String formatValue(float value, float ratio)
	{
		// A ratio above 1 selects the alternate-period digit count and format.
		boolean altPeriod = ratio > 1.0f;
		int decimals = altPeriod ? decimalsAlt : this.decimals;

		// Type 1 uses String.format. Any other type passes formatType and the chosen digit count
		// to MiscUtils.formatDuration.
		if (formatType == 1)
		{
			String format;
			Object[] args;

			// Uses the prebuilt format, so updateFormats must run after decimals or decimalsAlt
			// change.
			if (decimals > 0) {
				format = altPeriod ? altFormat : plainFormat;
				args = new Object[] {value};
			}
			else {
				// With no fractional digits the value is rounded half up: 2.5 gives "3" and -2.5
				// gives "-2".
				format = "%d";
				args = new Object[] {Math.round(value)};
			}

			return String.format(format, args);
		}
		else return MiscUtils.formatDuration((double)value, formatType, (byte)decimals);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Updates formats and range.

	public void updateFormats()
	{
		// Derived span, e.g. min 10 and max 25 give range 15.
		range = maxValue - minValue;

		if (formatType == 1) {
			// Builds e.g. "%.2f" for 2 digits. Zero digits leave the format empty, because
			// formatValue then uses "%d".
			plainFormat = (decimals > 0) ? String.format("%%.%df", decimals) : "";
			altFormat = (decimalsAlt > 0) ? String.format("%%.%df", decimalsAlt) : "";
		}
	}
}
