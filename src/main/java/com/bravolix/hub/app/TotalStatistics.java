package com.bravolix.hub.app;

/**
 * Account totals a TotalRequest brings back (its statistics), kept by ReportsScreen as total.
 * Nothing reads its values yet, so it carries no members.
 */
public class TotalStatistics
{
}
