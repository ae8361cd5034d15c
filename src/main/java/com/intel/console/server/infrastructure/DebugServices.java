/*
 * Writes diagnostic dump files for exceptions under ./logs/AppDumpFiles and keeps their number
 * bounded. dumpException builds a one-line summary and calls createDumpFile. createDumpFile runs
 * init lazily and creates a uniquely named file through createTempFile. It then writes the user
 * message, stack trace, system properties and log output, and finally calls purgeDumpFiles.
 * dumpFileDir, the inited flag and the dumpFiles set (ordered oldest first) are static and shared,
 * and every method that changes them is synchronized on the class.
 */
package com.intel.console.server.infrastructure;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public class DebugServices {

    /**
     * Orders dump files by last-modified time, oldest first, so purgeDumpFiles deletes the oldest
     * files first. A file whose lastModified call throws keeps Long.MAX_VALUE and sorts after the
     * others.
     */
    private static class DumpFileComparator implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            Long t1 = Long.MAX_VALUE;
            Long t2 = Long.MAX_VALUE;
            try {
                t1 = o1.lastModified();
            } catch (Exception e) {
            }
            try {
                t2 = o2.lastModified();
            } catch (Exception e) {
            }
            return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
        }
    }

    /**
     * Stack traces are printed on the console only when this env var is set to a value other than "0".
     */
    static final String DEBUG_STATE_ENV_VAR = "DCM_DEBUG_STATE";

    private static final String DUMP_FILE_SUFFFIX = ".dump";

    static final String DUMP_FILES_DIRECTORY = "AppDumpFiles";
    static int DUMP_FILES_MAX_NUMBER = 10000;
    static File dumpFileDir = null;
    static final TreeSet<File> dumpFiles = new TreeSet<>(new DumpFileComparator());
    static boolean inited = false;
    static final String logFileLocation;
    static final String messageWhenException = "exception occured";
    
    static {
        logFileLocation = "." + File.separator + "logs";
    }

    /**
     * Afterwards createDumpFile and purgeDumpFiles see inited as false and rebuild the list
     * through init; files already on disk are left in place.
     */
    static synchronized void close() {
       
        AppLogger.info("start to close debug service");
        inited = false;
        dumpFileDir = null;
        dumpFiles.clear();
        AppLogger.info("debug service closed");
    }

    /**
     * put all dump files to one tree set
     *
     * @param dir
     */
    private static synchronized void constructDumpFileList(File dir, int maxDumpFiles) {
        try {
            dumpFiles.clear();
            File[] fileList = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (name != null && name.endsWith(DUMP_FILE_SUFFFIX));
                }
            });
            if (fileList != null) {
                // With the default limit of 10000, more than 30000 existing dump files are all
                // deleted outright rather than tracked and purged one by one. Otherwise each file
                // is added to the set.
                if (fileList.length > maxDumpFiles * 3) {
                    AppLogger.info("Too many dump files, removed them all. Total count: " + fileList.length);
                    for (File file : fileList) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    for (File file : fileList) {
                        dumpFiles.add(file);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    protected static synchronized String createDumpFile(Throwable throwable, Object userMessage) {
        try {
            final int maxDumpFiles = DUMP_FILES_MAX_NUMBER;
            // init runs only while the class is uninitialized; if it fails, no file is written and
            // null is returned.
            if (!inited && !init(maxDumpFiles)) {
                return null;
            }
            // createTempFile returns null when the name already exists. The PrintStream
            // constructor then throws, and the catch below returns null.
            String dumpFile = createTempFile(DUMP_FILE_SUFFFIX);
            PrintStream ps = new PrintStream(dumpFile, "UTF-8");
            ps.println("=========== User Message ===========");
            ps.println(userMessage);

            ps.println("=========== Exception stack trace ===========");
            ps.println(throwable.getMessage());
            throwable.printStackTrace(ps);
            ps.println();

            dumpState(ps);

            ps.close();

            purgeDumpFiles(maxDumpFiles);

            return dumpFile;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a name of the form host_threadIdHex_timeHex plus the suffix under dumpFileDir, so
     * init must have set dumpFileDir first; for example, thread id 26 appears as 1a. A suffix
     * without a dot gets one prepended, and a null suffix becomes .tmp.
     */
    protected static synchronized String createTempFile(String suffix) throws IOException {
        StringBuilder sb = new StringBuilder(dumpFileDir.getAbsolutePath());
        sb.append(File.separator);
        sb.append(InetAddress.getLocalHost().getHostName());
        sb.append("_");
        sb.append(Long.toHexString(Thread.currentThread().getId()));
        sb.append("_");
        long time = new Date().getTime();
        sb.append(Long.toHexString(time));
        String realSuffix = suffix != null ? suffix : ".tmp";
        if (!realSuffix.contains(".")) {
            sb.append(".");
        }
        sb.append(realSuffix);
        String dumpFile = sb.toString();

        File file = new File(dumpFile);
        // createNewFile refuses an existing name, for example the same host, thread and
        // millisecond, and the method then returns null. A newly created file is added to
        // dumpFiles, so it counts toward the purge limit.
        if (file.createNewFile()) {
            dumpFiles.add(file);
            return dumpFile;
        } else {
            return null;
        }
    }

    static String dumpException(Throwable throwable) {
        return dumpException(throwable, null);
    }

    static String dumpException(Throwable throwable, Object userMessage) {
        StringBuilder sb = new StringBuilder(messageWhenException);
        sb.append(" - ");
        sb.append(throwable.getMessage());
        if (userMessage != null) {
            sb.append(" - user message: ");
            sb.append(userMessage);
        }
        String dumpFileLocation = createDumpFile(throwable, userMessage);
        if (dumpFileLocation != null) {
            sb.append(" - dump file location: ");
            sb.append(dumpFileLocation);
        }

        String msg = sb.toString();
        // Line breaks become spaces and commas become semicolons. A message reading bad, value
        // followed by a newline and x therefore ends up as bad; value x on one line.
        msg = msg.replaceAll("[\n\r]", " ");
        msg = msg.replace(',', ';');
        return msg;
    }

    private static void dumpState(PrintStream ps) {
        ps.println("=========== Configuration ===========");
        // Masking happens on a clone, so the real system properties stay unchanged; the two
        // password keys are set even when they were absent. Properties.list shortens values longer
        // than 40 characters.
        Properties sysProps = (Properties) System.getProperties().clone();
        sysProps.setProperty("javax.net.ssl.trustStorePassword", "******");
        sysProps.setProperty("javax.net.ssl.keyStorePassword", "******");
        
        sysProps.list(ps);
        ps.println();

        ps.println("=========== Log trace ===========");
        AppLogger.dumpLogs(ps);
        ps.println();
    }

    protected static synchronized boolean init(int maxDumpFiles) {
        try {
            File dir = new File(logFileLocation + File.separator + DUMP_FILES_DIRECTORY);
            // A missing directory is created and forces the file list to be rebuilt. The list is
            // also rebuilt when the directory differs from the one last used.
            if (!dir.exists()) {
                dir.mkdirs();
                inited = false;
            }

            if (!inited || !dir.equals(dumpFileDir)) {
                inited = false;
                dumpFileDir = dir;
                constructDumpFileList(dir, maxDumpFiles);
            }
            inited = true;
        } catch (Exception e) {
        }
        return inited;
    }

    static synchronized void purgeDumpFiles(final int maxDumpFiles) {
        if (!inited && !init(maxDumpFiles)) {
            return;
        }
        final int highNumber = maxDumpFiles + 1000;

        // Example with the default limit: at 11000 tracked files the message reports 1000, and the
        // loop removes the 1000 oldest. Each file leaves the set before its delete is tried, so a
        // failed delete neither stops the loop nor keeps the file tracked.
        if (dumpFiles.size() >= highNumber) {
            AppLogger.info("Purging " + (dumpFiles.size() - maxDumpFiles) + " dump files, be patiant...");
        }
        Iterator<File> itor = dumpFiles.iterator();
        while (dumpFiles.size() > maxDumpFiles && itor.hasNext()) {
            File file = itor.next();
            itor.remove();
            try {
                file.delete();
            } catch (Exception e) {
            }
        }
    }

    public static void printException(Exception exception) {
        String value = System.getenv(DEBUG_STATE_ENV_VAR);
        // Any set value other than 0 enables printing, and the trace goes to standard error.
        if (value != null && !value.equals("0")) {
            exception.printStackTrace();
        }
    }

}
