/*
 * Shell-based helpers for Unix-like hosts: deleting files by wildcard, finding and killing
 * processes by a text signature, copying native libraries into a library path directory, and
 * adding home-directory users to groups. Commands go through RunProcess, which does nothing on
 * Windows. With capture set, RunProcess clears and refills two static lists with the process's
 * stderr and stdout lines, and CheckRunning reads those lists after its calls. Because the lists
 * are shared, the list returned by CheckRunning is the same object the next capturing run clears.
 * InstallSOFiles and AddUserMods can either act directly or return the shell commands instead
 * (scriptOnly).
 */
package utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class SystemUtils
{
    /**
     * Shared by all callers; every capturing RunProcess empties and refills it with stdout lines.
     */
    private static List<String> _lastCommandOutput = new ArrayList<String>();
    private static List<String> _lastCommandError = new ArrayList<String>();

    /**
     * osName comes from the caller, not from the system. On non-Windows names the dll, exe and bat
     * files directly inside productPath are removed, and the resources directory is removed on
     * every OS with a failure ignored.
     */
    public static void Cleanup(String productPath, String osName) throws Exception
    {
        // remove resources directory
        File resourcesDirectory = new File(FilenameUtils.concat(productPath , "resources/"));

        if(!osName.toLowerCase().startsWith("windows"))
        {
            // Remove dlls
            DeleteFiles(productPath , "*.dll");

            // Remove exes
            DeleteFiles(productPath , "*.exe");

            // Remove bats
            DeleteFiles(productPath , "*.bat");
        }

        if(resourcesDirectory.exists())
        {
            try
            {
                FileUtils.deleteDirectory(resourcesDirectory);
            } catch (IOException ex) {
            }
        }
    }

    public static void DeleteFiles(String path, String wildcard)
    {
        File directory = new File(path);

        // A null directory filter makes commons-io list only the top level, so files in
        // subdirectories are not matched.
        Collection<File> filesToRemove = FileUtils.listFiles(directory, new WildcardFileFilter(wildcard), null);

        Iterator<File> itr = filesToRemove.iterator();
        while(itr.hasNext())
        {
            File f = itr.next();
            FileUtils.deleteQuietly(f);
        }
    }

    /**
     * The pipeline lists all processes, keeps lines containing the signature, drops lines
     * containing "mykill" or "grep", and prints the second column, which is the PID in ps aux
     * output. Any stderr output counts as failure. With kill set, each PID gets kill -9 and the
     * search runs again, so the returned list holds only the PIDs still found.
     */
    public static List<String> CheckRunning(String appSignature, boolean kill) throws Exception
    {
        // keep the signature inside the single-quoted shell argument
        String quotedSignature = String.valueOf(appSignature).replace("'", "'\\''");
        // Each single quote becomes '\'' (close, literal quote, reopen), so a'b is passed to grep
        // as a'b. A null signature becomes the text "null".
        String command = "ps aux | grep '" + quotedSignature + "' | grep -v mykill | grep -v grep | awk '{print $2}'";
        System.out.println("command=" + command);

        SystemUtils.RunProcess(new String[]{ "/bin/sh", "-c", command }, true);
        
        if(SystemUtils._lastCommandError.size() > 0)
        {
            throw new Exception("Unable to determine if app is running" + _lastCommandError.get(0));
        }

        if(kill)
        {
            Iterator<String> lineItr = SystemUtils._lastCommandOutput.iterator();
            while(lineItr.hasNext())
            {
                String pid = lineItr.next();
                // The string form of RunProcess does not capture, so the lists keep the first
                // search result until the rerun below.
                RunProcess("kill -9 " + pid);
            }

            // Check if anything still running.
            RunProcess(new String[]{ "/bin/sh", "-c", command }, true);
        }

        return SystemUtils._lastCommandOutput;
    }

    /**
     * Splits java.library.path on ";" for Windows and ":" otherwise, and uses only the first entry
     * that is an existing directory. Every file goes there, either copied or listed as an mv
     * command. If no entry qualifies, the list comes back empty. Null or empty input gives null.
     */
    public static List<String> InstallSOFiles(ArrayList<String> files, boolean scriptOnly) throws Exception
    {
        if(files == null || files.isEmpty()) { return null; }

        String libPath = System.getProperty("java.library.path");

        String osName = System.getProperty("os.name").toLowerCase();
        String parseChar = ":";
        if(osName.startsWith("windows"))
        {
            parseChar = ";";
        }

        ArrayList<String> returnCommands = new ArrayList<String>();
        boolean success = false;
        StringTokenizer parser = new StringTokenizer(libPath, parseChar);
        while(success == false && parser.hasMoreTokens())
        {
            String destPath = parser.nextToken();
            File path = new File(destPath);
            if(path.exists() && path.isDirectory())
            {
                Iterator<String> fileItr = files.iterator();
                while(fileItr.hasNext())
                {
                    String file = fileItr.next();

                    if(!scriptOnly)
                    {
                        String destFileName = FilenameUtils.concat(destPath, FilenameUtils.getName(file));
                        FileUtils.copyFile(new File(file), new File(destFileName));
                    } else {
                        returnCommands.add("mv " + file + " " + FilenameUtils.concat(destPath, FilenameUtils.getName(file)));
                    }
                }
                success = true;
            }
        }
        return returnCommands;
    }

    /**
     * Each file is removed with deleteQuietly, so missing files and failed deletes are skipped
     * without error.
     */
    public static void DeleteFiles(ArrayList<String> files)
    {
        Iterator<String> fileItr = files.iterator();
        while(fileItr.hasNext())
        {
            String filename = fileItr.next();

            FileUtils.deleteQuietly(new File(filename));
        }
    }

    /**
     * Adds every user from GetUserNames to every group, one usermod per pair, and ignores failures
     * per pair. Windows and empty input give null; the direct mode returns an empty list.
     */
    public static List<String> AddUserMods(ArrayList<String> groups, boolean scriptOnly) throws Exception
    {
        if(groups == null || groups.isEmpty()) { return null; }

        String osName = System.getProperty("os.name").toLowerCase();
        if(osName.startsWith("windows"))
        {
            return null;
        }

        ArrayList<String> returnCommands = new ArrayList<String>();

        // Get the list of users.
        String[] userList = GetUserNames();
        int numUsers = userList.length;
        for(int userCount=0; userCount<numUsers; userCount++)
        {
            String username = userList[userCount];
            
            Iterator<String> groupItr = groups.iterator();
            while (groupItr.hasNext())
            {
                String group = groupItr.next();
                try
                {
                    if (!scriptOnly)
                    {
                        RunProcess("usermod -aG " + group + " " + username);
                    } else {
                        returnCommands.add("usermod -aG " + group + " " + username);
                    }
                } catch(Exception ex) {
                }
            }
        }
        return returnCommands;
    }

    /**
     * The command is split on whitespace and run without a shell, so quotes and pipes reach the
     * program as literal text. Output is not captured.
     */
    public static void RunProcess(String cmdString) throws Exception
    {
         System.out.println("command2=" + cmdString);
         // split into program and arguments
         RunProcess(cmdString == null ? new String[] {cmdString} : cmdString.trim().split("\\s+"), false);
    }

    public static void RunProcess(String[] cmdString, boolean capture) throws Exception
    {
        String osName = System.getProperty("os.name").toLowerCase();
        if(osName.startsWith("windows"))
        {
            // Windows returns before clearing, so the lists keep their previous contents.
            return;
        }

        if(capture)
        {
            _lastCommandOutput.clear();
            _lastCommandError.clear();
        }

        Runtime rt = Runtime.getRuntime();
        Process proc = rt.exec(cmdString);

        // any error message?
        InputStream stderr = proc.getErrorStream();
        InputStreamReader isr = new InputStreamReader(stderr);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        System.out.println("<OUTPUT>");
        // stderr is read to its end before stdout, and every line is echoed, whether or not it is
        // captured.
        while ( (line = br.readLine()) != null)
        {
            if(capture) { _lastCommandError.add(line); }
            System.out.println(line);
        }

        if(capture)
        {
            InputStream stdout = proc.getInputStream();
            InputStreamReader isrout = new InputStreamReader(stdout);
            BufferedReader brout = new BufferedReader(isrout);

            line = null;
 
            while ( (line = brout.readLine()) != null)
            {
                _lastCommandOutput.add(line);
            }
        }

        // The exit value is only printed, so a failed command shows up as failure only through its
        // stderr lines.
        int exitVal = proc.waitFor();
        br.close();
        proc.getInputStream().close();
        proc.getOutputStream().close();
        System.out.println("Process exitValue: " + exitVal);
    }

    /**
     * Runs grep without a shell and keeps the first colon field, the user name, of each
     * /etc/passwd line that contains "/home" anywhere.
     */
    public static String[] GetUserNames() throws Exception
    {
        String[] usernames = null;

        Runtime rt = Runtime.getRuntime();
        Process proc = rt.exec("grep /home /etc/passwd");

        // any output message?
        InputStream stdout = proc.getInputStream();
        InputStreamReader isr = new InputStreamReader(stdout);
        BufferedReader br = new BufferedReader(isr);

        // any error message?
        InputStream stderr = proc.getErrorStream();
        InputStreamReader isr1 = new InputStreamReader(stderr);
        BufferedReader br1 = new BufferedReader(isr1);

        String line = null;
        String names = "";
        String[] temp = null;

        while ( (line = br.readLine()) != null)
        {
            temp = line.split(":");
            // A line "u1:x:1000:1000::/home/u1:/bin/bash" adds "u1:".
            names += temp[0] + ":";
        }
        while ( (line = br1.readLine()) != null)
        {
            System.out.println("Error: " + line);
        }

        // "u1:u2:" splits into two names because split drops trailing empty strings. With no
        // matching lines names is "", and the result is a single empty string.
        usernames = names.split(":");

        proc.waitFor();
        br.close();
        br1.close();
        proc.getOutputStream().close();

        return usernames;
     }
}
