/*
 * Launcher list that shows one title per album screen and opens the screen at the tapped position.
 */
package com.gardedex.celinedionallsong;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the album screens by title and opens the one tapped.
 */
public class Dashboard extends ListActivity
{
    /**
     * Parallel to TITLES: entry i of each array describes the same screen, so both must keep the
     * same order and length.
     */
    private static final Class<?>[] SCREENS = {
        Audio372343.class,
        Audio372346.class,
        Audio372348.class,
        Audio372349.class,
        Audio372350.class,
        Audio372352.class,
    };

    private static final int[] TITLES = {
        R.string.Audio372343_activity_title,
        R.string.Audio372346_activity_title,
        R.string.Audio372348_activity_title,
        R.string.Audio372349_activity_title,
        R.string.Audio372350_activity_title,
        R.string.Audio372352_activity_title,
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Titles are resolved from string resources on each creation, in the order of TITLES.
        final String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++)
        {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        // The list position indexes SCREENS directly, which holds because the adapter was built
        // from TITLES in the same order.
        startActivity(new Intent(this, SCREENS[position]));
    }
} // class Dashboard
