/*
 * Stand-in for the native Windows registry library, which needs Windows. The registry is kept in
 * java.util.prefs user preferences: a key is the node "<top key's name>/<key path with \ as />".
 */
package com.ice.jni.registry;

import java.util.prefs.Preferences;

public class Registry
{
    public static final RegistryKey HKEY_CLASSES_ROOT = new RegistryKey("HKEY_CLASSES_ROOT");
    public static final RegistryKey HKEY_CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER");

    /**
     * The key's node, or null when it is missing.
     */
    public static RegistryKey openSubkey(RegistryKey topKey, String keyName, int access) throws Exception
    {
        String path = topKey.getName();
        for (String part : keyName.split("\\\\"))
        {
            if (!part.isEmpty())
            {
                path += "/" + part;
            }
        }
        if (!Preferences.userRoot().nodeExists(path))
        {
            return null;
        }
        return new RegistryKey(path);
    }
}
