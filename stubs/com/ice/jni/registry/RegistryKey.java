/*
 * Stand-in for the native Windows registry library: a key is a java.util.prefs user node, its
 * entry "" the default value. An entry written "dword:<hex>" is a REG_DWORD, any other a REG_SZ.
 */
package com.ice.jni.registry;

import java.util.prefs.Preferences;

public class RegistryKey
{
    private String name;

    RegistryKey(String name)
    {
        this.name = name;
    }

    String getName()
    {
        return name;
    }

    public String getDefaultValue() throws Exception
    {
        return Preferences.userRoot().node(name).get("", null);
    }

    public RegistryValue getValue(String valueName) throws Exception
    {
        String data = Preferences.userRoot().node(name).get(valueName, null);
        if (data == null)
        {
            throw new Exception("No value " + valueName + " in " + name);
        }
        if (data.startsWith("dword:"))
        {
            return new RegDWordValue((int) Long.parseLong(data.substring("dword:".length()), 16));
        }
        return new RegStringValue(data);
    }

    public void closeKey()
    {
    }
}
