/*
 * Holds the release number as three short parts and their dotted string, never instantiated.
 */
package com.telsaren.rt;

final class RT_Version
{
    public static final short MAJOR = 4;
    public static final short MINOR = 1;
    public static final short REVISION = 0;

    /**
     * Concatenation with "." turns the shorts into text, giving "4.1.0".
     */
    public static final String VERSION_STRING = MAJOR + "." +
            MINOR + "." + REVISION;

    private RT_Version()
    {
    }
};
