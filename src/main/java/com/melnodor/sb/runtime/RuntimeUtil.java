package com.melnodor.sb.runtime;

import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of utility methods used by the runtime
 */
public class RuntimeUtil
{
    private final static Logger _LOGGER = LoggerFactory.getLogger(RuntimeUtil.class);

    private final static int STREAM_COPY_BUFFER_SIZE = 32768; // 32 KB

    private RuntimeUtil()
    {
        // Static utility
    }

    public static String getPackageName(Class<?> clazz)
    {
        final String className = clazz.getName();
        final int lastDot = className.lastIndexOf('.');
        // A class in the default package yields an empty string.
        return lastDot == -1 ? "" : className.substring(0, lastDot);
    }

    /**
     * Creates a temporary file, deleted on exit, in the directory returned by CGUtil.createTempDirectory().
     * @param prefix - the prefix used by the java io createTempFile() method.
     * @param suffix - the suffix used by the java io createTempFile() method.
     * @return the newly created temporary File
     */
    public static File createTempFile(String prefix, String suffix) throws IOException
    {
        final File dir = CGUtil.createTempDirectory();
        _LOGGER.trace("creating a temp file with prefix {} and suffix {} in {}", prefix, suffix, dir);
        final File configFile = File.createTempFile(prefix, suffix, dir);
        // Deletion is requested twice, once through deleteOnExit and once through the Shutdown
        // hook. The second delete simply returns false if the file is already gone.
        configFile.deleteOnExit();
        Shutdown.addShutdownHook(new Thread ()
        {
            @Override
            public void run ()
            {
                configFile.delete();
            }
        });	
        return configFile;
    }    
    
    public static Map<String, String> attributesToStringMap(Attributes entry)
    {
        //Keys in a manifest file are case-insensitive
        if (entry == null)
        {
            return Collections.emptyMap();
        }
        HashMap<String, String> attrMap = new HashMap<String, String>();
        for (Map.Entry<Object, Object> ent : entry.entrySet())
        {
            // The resulting HashMap is case-sensitive, so lookups must use the key's case as
            // written in the manifest. A null entry yields an immutable empty map.
            attrMap.put(ent.getKey().toString(), ent.getValue().toString());
        }
        return attrMap;
    }
    
    /**
     * Copies the bytes off of an InputStream to an OutputStream.
     * @param in the InputStream containing the contents to be copied
     * @param out the OutputStream to copy the Inputstream contents to 
     * @throws IOException
     */
    public static void ioStreamCopy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[STREAM_COPY_BUFFER_SIZE];
        // read returns -1 only at end of stream, and a read of zero bytes writes nothing. Neither
        // stream is closed or flushed here.
        int size = in.read(buffer);
        while (size >= 0)
        {
            out.write(buffer, 0, size);
            size = in.read(buffer);
        }
    }

    /**
     * Prints the warnings if the ProgressMonitorWithWarnings is not null
     * @param monitor The monitor holding the warnings
     */
    public static void printWarnings(ProgressMonitorWithWarnings monitor) {
        if (monitor == null) {
            return;
        }
        // A null monitor is a no-op. Each warning is logged with its location.
        monitor.getWarnings().forEach(w -> _LOGGER.warn(w.formatWithLocation()));
    }
}
