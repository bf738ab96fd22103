/*
 * Finds the HTTP proxy settings of the current user's browser and returns them in a
 * BrowserProxyInfo, or null when they cannot be read. On Windows it first reads the registry to
 * see whether the default http handler command mentions firefox. If it does, or on any other OS,
 * it reads Firefox's profiles.ini to find the first profile and then parses that profile's
 * prefs.js. Otherwise it reads the current user's Internet Settings key. The prefs.js parsing goes
 * line by line through helpers that match a quoted key inside user_pref(...) and take the text
 * between the first comma and the last closing parenthesis.
 */
package utils;

import com.ice.jni.registry.RegDWordValue;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProxyUtils
{
      /**
       * Picks the source by os.name: names starting with "windows", in any case, use the registry
       * path and all others use the Firefox profile. Either path can return null, so callers must
       * handle a null result.
       */
      public static BrowserProxyInfo getBrowserProxyInfo()
    {
        BrowserProxyInfo proxyInfo = null;
        if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
        {
            proxyInfo = getWindowsBrowserProxyInfo();
        }
        else
        {
            //need to check there are other browsers available for linux
            proxyInfo = getFireFoxProxyInfo();
        }
        return proxyInfo;
    }

    private static BrowserProxyInfo getWindowsBrowserProxyInfo()
    {
        // Stays "IE" when the key is missing, has no default value, or its command has no
        // "firefox" in any case.
        String defaultBrowser = "IE";
         //rely on this to determine which browser is the default
         try
         {
            RegistryKey r = Registry.openSubkey(Registry.HKEY_CLASSES_ROOT,
                        "\\http\\shell\\open\\command\\",0);
            if (r != null)
            {
                String defaultCommand = r.getDefaultValue();
                if ((defaultCommand != null) && (defaultCommand.toLowerCase().indexOf("firefox")!=-1))
                {
                    defaultBrowser = "FIREFOX";
                }
                r.closeKey();
             }
         }
         catch (Exception e)
         {
             // An error while checking the default browser returns null without trying either
             // settings source.
             return null;
         }

        if (defaultBrowser.equals("FIREFOX"))
        {
            return getFireFoxProxyInfo();
        }
            // Type starts at 0 and is raised to 1 only when ProxyEnable reads "1", so a missing
            // Internet Settings key still yields an object with type 0.
            BrowserProxyInfo localProxyInfo = new BrowserProxyInfo();
            localProxyInfo.setType(0);
            RegistryKey k = null;
            try
            {
                k = Registry.openSubkey(Registry.HKEY_CURRENT_USER,
                                  "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\",0);
                if (k != null)
                {
                    // getRegistryValue gives null for value types other than DWORD and string;
                    // calling equalsIgnoreCase on that null throws, which lands in the catch and
                    // returns null.
                    String proxyEnable = getRegistryValue(k, "ProxyEnable");
                    if(proxyEnable.equalsIgnoreCase("1"))
                    {
                        localProxyInfo.setType(1);
                        String proxyServer = getRegistryValue(k, "ProxyServer");
                        if (proxyServer != null)
                        {
                            // Splits at the last colon, so "host:3128" gives host "host" and port
                            // 3128. With no colon, i is -1 and substring(0, -1) throws, so the
                            // method returns null.
                            int i = proxyServer.lastIndexOf(":");
                            String port = proxyServer.substring(i + 1);
                            localProxyInfo.setHttpHost(proxyServer.substring(0, i));
                            localProxyInfo.setHttpPort(Integer.parseInt(port));
                        }
                    }
                    k.closeKey();
                }
                return localProxyInfo;
            }
            catch (Exception e)
            {
                // Any failure while reading the proxy settings returns null, never a partly filled
                // result, and the key is closed.
                if (k != null) k.closeKey();
                return null;
            }
    }

    /**
     * Turns a DWORD value into its decimal string, for example 1 becomes "1". A string value is
     * returned as is, and any other type gives null.
     */
    private static String getRegistryValue(RegistryKey key, String valueName) throws Exception
    {
        RegistryValue rv = key.getValue(valueName);
        if (rv.getType() == RegistryValue.REG_DWORD)
        {
            RegDWordValue dwordValue = (RegDWordValue)rv;
            return String.valueOf(dwordValue.getData());
        }
        else
        {
            if (rv.getType() == RegistryValue.REG_SZ)
            {
                RegStringValue stringValue = (RegStringValue)rv;
                return stringValue.getData();
            }
        }
        return null;
    }

    /**
     * The profile directory is AppData plus mozilla\firefox\ on Windows and ~/.mozilla/firefox/
     * elsewhere. Any exception, including the one thrown when prefs.js is missing, ends as a null
     * result.
     */
    private static BrowserProxyInfo getFireFoxProxyInfo()
    {
        try
        {
            File profileIni = null;
            String profileLocation = null;
            if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
            {
                RegistryKey k = Registry.openSubkey(Registry.HKEY_CURRENT_USER,
                                  "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\",0);
                if (k != null)
                {
                    profileLocation = getRegistryValue(k, "AppData");
                    if (profileLocation != null)
                    {
                        profileLocation += "\\mozilla\\firefox\\";
                    }
                    k.closeKey();
                }
            }
            else
            {
                profileLocation = System.getProperty("user.home") + "/.mozilla/firefox/";
            }
            //find the settings file
            profileIni = new File(profileLocation + "profiles.ini");
            // Without profiles.ini there is no Firefox profile to read, so the result is null.
            if (!profileIni.exists()) return null;

            FileInputStream fs = new FileInputStream(profileIni);
            InputStreamReader is = new InputStreamReader(fs, "ISO-8859-1");
            BufferedReader reader = new BufferedReader(is);
            String input = "";
            boolean found = false;
            boolean isrelative = false;
            String path = null;
            while ((input=reader.readLine()) !=null)
            {
                // Only keys of the [Profile0] section are used; reading stops at the next section.
                if (input.trim().toLowerCase().equals("[profile0]"))
                {
                    found = true;
                    continue;
                }
                if (found && input.trim().startsWith("[")) break;
                if (found)
                {
                    if ((input.toLowerCase().startsWith("isrelative=")) || (input.toLowerCase().startsWith("path=")))
                    {
                        if (input.toLowerCase().startsWith("isrelative="))
                        {
                            try
                            {
                                // The key is matched case-insensitively, and the prefix has the
                                // same length in any case, so "IsRelative=1" gives true. Any
                                // nonzero number gives true, and a non-number gives false.
                                int val = Integer.parseInt(input.substring("isrelative=".length()));
                                isrelative = (val != 0);
                            }
                            catch(Exception e)
                            {
                                isrelative = false;
                            }
                        }
                        if (input.toLowerCase().startsWith("path="))
                        {
                            // The value is cut from the original line, so the path keeps its case
                            // even though the key match ignores case.
                            path = input.substring("path=".length());
                        }
                        // Reading also stops once a path is known and it is relative.
                        if ((path != null) && (isrelative)) break;
                    }
                }
            }
            reader.close();

            File settingsFile = null;
            // A relative path is joined to the profile directory, for example
            // ".../.mozilla/firefox/" + "x.default" + "/prefs.js". If no Path line was found, path
            // is null and the name begins with "null"; that file does not exist, so the result is
            // null.
            if (isrelative)
            {
                settingsFile = new File(profileLocation + path + System.getProperty("file.separator") + "prefs.js");
            }
            else
            {
                settingsFile = new File(path + System.getProperty("file.separator") + "prefs.js");
            }

            if ((settingsFile != null) && (settingsFile.exists()))
            {
                BrowserProxyInfo localProxyInfo = new BrowserProxyInfo();
                // The version is fixed at 6.0. In parseMozillaFile this means Linux with no type
                // line gets type 0, and Windows takes the last branch, where a missing port
                // defaults to 8080.
                parseMozillaFile(settingsFile, localProxyInfo, 6.0f);
                return localProxyInfo;
            }
            else
            {
                // Thrown only to reach the catch below, which turns it into null.
                throw new Exception("cannot find settings");
            }
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Writes each of the three known prefs into proxyInfo as it is met, so a later line for the
     * same key overwrites an earlier one. The locals keep -1 or null for prefs never seen, and the
     * fallbacks below test those markers. Lines must start exactly with user_pref, with no leading
     * space.
     */
    protected static void parseMozillaFile(File file, BrowserProxyInfo proxyInfo, float version) throws Exception
    {
        BufferedReader reader = null;
        String host = null;
        int type = -1;
        int port = -1;
        try
        {
            String input = null;
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
            while( (input=reader.readLine()) !=null)
            {
                if (!input.startsWith("user_pref")) continue;
                //check to see if we are a key word
                if (isKeyword(input, "network.proxy.type"))
                {
                    // parseInt gives -1 for a missing or non-numeric value, and -1 is the same
                    // marker the fallbacks treat as "not given".
                    type = parseInt(input);
                    proxyInfo.setType(type);
                    continue;
                }
                else if (isKeyword(input, "network.proxy.http"))
                {
                  host = parseString(input);
                  proxyInfo.setHttpHost(host);
                  continue;
                }
                else if (isKeyword(input, "network.proxy.http_port"))
                {
                  port = parseInt(input);
                  proxyInfo.setHttpPort(port);
                }

            }
        }
        catch (IOException e)
        {
            // On a read error the reader is closed, and the error is dropped so that any values
            // read so far remain.
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException ee)
            {
            }
        }
        reader.close();

        //special cases: fall back to hard coded values when prefs.js leaves them out
        if ((type == -1) && (System.getProperty("os.name").equalsIgnoreCase("linux")) && (version >= 4.0f))
        {
            proxyInfo.setType(0);
        }
        else if ((type == -1) && (System.getProperty("os.name").indexOf("Windows") != -1) && (version >= 4.0f) && (version < 5.0f))
        {
            proxyInfo.setType(0);
        }
        else
        {
            // Runs only when the two branches above did not match, which includes every case where
            // a type was given.
            if ((host != null) && (port == -1) && (System.getProperty("os.name").indexOf("Windows") != -1) && (version >= 6.0f))
            {
                //host given without a port: use the default port
                proxyInfo.setHttpPort(8080);
            }
            if ((System.getProperty("os.name").indexOf("Windows") != -1) && (version >= 6.0f) && (type == -1))
            {
                //no proxy config type given: use a direct connection
                proxyInfo.setType(0);
            }
        }
    }

    /**
     * For user_pref("network.proxy.type", 1); the text after the first "(" starts with
     * "network.proxy.type" in quotes, so the result is true. A space between "(" and the quote
     * gives false.
     */
    private static boolean isKeyword(String line, String keyword)
    {
        //check for ("keyword"
        int idx = line.indexOf("(");
        if (idx != -1)
        {
            String substring = line.substring(idx+1, line.length());
            if (substring.startsWith("\"" + keyword + "\"")) return true;
        }
        return false;
    }

    /**
     * For user_pref("network.proxy.http_port", 3128); the text between the first comma and the
     * last ")" is " 3128", and trimming gives "3128". The result is null when there is no comma,
     * no ")", or nothing between them.
     */
    private static String parseValue(String input)
    {
        //looking for ...value<,>value<);>
        int idx = input.indexOf(",");
        if (idx != -1)
        {
            int lastidx = input.lastIndexOf(")");
            if ((lastidx == -1) || (idx + 1 >= lastidx)) return null;
            String value = input.substring(idx + 1, lastidx);
            return value.trim();
        }
        return null;
    }

    /**
     * Returns -1 both when no value is found and when the value is not an integer.
     */
    private static int parseInt(String input)
    {
        String value = parseValue(input);
        if (value != null)
        {
            try
            {
                return Integer.parseInt(value);
            }
            catch(Exception e)
            {
                return -1;
            }
        }
        return -1;
    }

    private static String parseString(String input)
    {
        String value = parseValue(input);
        // Strips one pair of double quotes, so "\"proxy\"" becomes "proxy". Unquoted values give
        // null, and the length check rejects a single quote character on its own.
        if ((value != null) && (value.length() > 1) && value.startsWith("\"") && value.endsWith("\"")) return value.substring(1, value.length()-1);
        return null;
    }
}
