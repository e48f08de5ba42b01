/*
 * Plain holder pairing a statistic's label with its text value.
 */
package com.wellaren.data;

/**
 * One statistics row: its label and its formatted value.
 */
public final class StatisticItem
{
    public String label;
    public String value;
}
