/*
 * Stand-in for the native Windows registry library: a value read from a java.util.prefs entry.
 */
package com.ice.jni.registry;

public abstract class RegistryValue
{
    public static final int REG_SZ = 1;
    public static final int REG_DWORD = 4;

    private int type;

    RegistryValue(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
