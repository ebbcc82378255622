package com.gardedex.celinedionallsong;

/**
 * The kind of player a screen uses.
 */
public enum PlayerType
{
    STREAM
}
