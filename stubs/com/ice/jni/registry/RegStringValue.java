/*
 * Stand-in for the native Windows registry library: a REG_SZ value.
 */
package com.ice.jni.registry;

public class RegStringValue extends RegistryValue
{
    private String data;

    RegStringValue(String data)
    {
        super(REG_SZ);
        this.data = data;
    }

    public String getData()
    {
        return data;
    }
}
