/*
 * Stand-in for the native Windows registry library: a REG_DWORD value.
 */
package com.ice.jni.registry;

public class RegDWordValue extends RegistryValue
{
    private int data;

    RegDWordValue(int data)
    {
        super(REG_DWORD);
        this.data = data;
    }

    public int getData()
    {
        return data;
    }
}
