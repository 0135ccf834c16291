package com.bravolix.hub.app;

/**
 * One entry series of the week or month report lists of ReportsScreen (weekEntries,
 * monthEntries). Nothing fills or reads the lists yet, so it carries no members.
 */
public class DoubleSeries
{
}
