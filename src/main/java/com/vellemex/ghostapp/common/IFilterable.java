/*
 * Lets a component narrow what it shows to items that match the given text.
 */
package com.vellemex.ghostapp.common;

public interface IFilterable
{
    void filter(final String textFilter);
}
