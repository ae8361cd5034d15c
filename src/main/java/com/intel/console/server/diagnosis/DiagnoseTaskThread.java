/*
 * Runs one diagnostic request on its own thread and writes its progress and outcome into the
 * DiagnoseResponse that DiagnoseManager.latestResults holds under this diagnosticId. That entry
 * must exist before run starts, because each branch reads it without creating it. run picks one of
 * three paths by request type: a local RMCP ping loop over UDP, zipping the server log folder, or
 * polling a DCM task for a dump or walk. Pollers of the shared entry see partial results as they
 * are written, and each path ends by marking the entry finished.
 */
package com.intel.console.server.diagnosis;

import com.intel.console.server.bean.diagnosis.DiagnoseRequest;
import com.intel.console.server.bean.diagnosis.DiagnoseResponse;
import com.intel.console.server.bean.diagnosis.DiagnoseType;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.util.DiagnosisTaskStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A request type matched by none of the branches in run returns without touching the shared
 * result, so that entry is never marked finished.
 */
public class DiagnoseTaskThread extends Thread
{
    /**
     * Pause in milliseconds between two status queries to DCM, so a task is polled every 2
     * seconds.
     */
    private final static int DIAGNOSE_QUERY_INTERVAL = 2000;
    /**
     * Milliseconds allowed without any rise in the successful count: 1200000 / 60000 = 20 minutes.
     */
    private final static int COMMUNICATION_TIME_OUT = 1200000;

    /**
     * Key into DiagnoseManager.latestResults; every method here reads and updates the entry under
     * this key.
     */
    private int diagnosticId;
    private DiagnoseRequest diagnoseRequest;
    /**
     * Set only when the DCM polling path fails; updateLatestResult copies it into the shared entry
     * whenever it is non-empty.
     */
    private String errorMessage;

    public DiagnoseTaskThread(int diagnosticId, DiagnoseRequest diagnoseRequest)
    {
        this.diagnosticId = diagnosticId;
        this.diagnoseRequest = diagnoseRequest;
    }

    @Override
    public void run()
    {
        if (diagnoseRequest.getDiagnoseType() == DiagnoseType.RedfishDump ||
            diagnoseRequest.getDiagnoseType() == DiagnoseType.SNMPWalk    ||
            diagnoseRequest.getDiagnoseType() == DiagnoseType.IPMIDump)   {
            diagnoseRedfishDumpOrSNMPWalkOrIPMIDump();
        }
        else if (diagnoseRequest.getDiagnoseType() == DiagnoseType.DCMLogs)
        {
            diagnoseDownloadServerlogs();
        }
        else if (diagnoseRequest.getDiagnoseType() == DiagnoseType.IPMIPing)
        {
            diagnoseIPMIPing();
        }
    }

    /**
     * Send IPMI Ping (RMCP Ping) requests to the requested address until the requested number of requests has been
     * sent or the total timeout has elapsed. Each reply is checked for the expected BMC ID and command code, and a
     * summary of the received responses and packet loss is appended to the result.
     */
    private void diagnoseIPMIPing()
    {
        StringBuilder response = new StringBuilder();

        // RMCP listens on UDP port 623 of the target.
        int RMCP_PORT = 623;
        // Number of bytes of sendBuffer put into each packet; it equals the 23-byte length of the
        // array, so the whole buffer is sent.
        int offset = 23;
        byte[] sendBuffer = new byte[] { 0x06, 0x00, (byte) 0xFF, 0x07, 0x00, 0x00, 0x00, 0x00,
                                         0x00, 0x00, 0x00, 0x00, 0x00, 0x09, 0x20, 0x18, (byte) 0xC8,
                                         (byte) 0x81, 0x00, 0x38, (byte) 0x8E, 0x02, (byte) 0xB7 };

        DiagnoseResponse latestResult = DiagnoseManager.latestResults.get(diagnosticId);

        try
        {
            // Construct a datagram socket and bind it to any available
            // port on the local host machine. This socket will be used to
            // send UDP Datagram packets.
            InetAddress inetAddress = InetAddress.getByName(diagnoseRequest.getAddress());
            DatagramSocket socket = new DatagramSocket();
            response.append("<br>IPMI Ping " + diagnoseRequest.getAddress() + "<br>");

            int responseCount = 0;
            long currentTime = System.currentTimeMillis();
            // getTotalTimeout is added to a millisecond clock, so it is read as milliseconds.
            long endTime = System.currentTimeMillis() + diagnoseRequest.getTotalTimeout();
            int actualRequest = 0;
            // Both limits are checked only before a send, so the last ping can start just before
            // endTime and still wait its full 100 ms for a reply.
            for (actualRequest = 0; actualRequest < diagnoseRequest.getNumberOfRequests() && currentTime < endTime; actualRequest++)
            {
                // Construct a datagram packet for sending packets
                DatagramPacket requestPacket = new DatagramPacket(sendBuffer, offset, inetAddress, RMCP_PORT);

                // Send the Datagram requestPacket to the host machine and the port number
                socket.send(requestPacket);

                // Set up an Datagram packet for receiving the server's
                // response.
                byte[] receiveBuffer = new byte[128];
                DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                // Each reply is awaited at most 100 ms, so a silent target costs about 100 ms per
                // request.
                socket.setSoTimeout(100); // receive timeout in milliseconds
                try
                {
                    // Block until a receivePacket is received from a server.
                    socket.receive(receivePacket);
                    StringBuilder receiveStr = new StringBuilder();
                    // Each byte becomes two uppercase hex digits (for example 0x81 becomes "81"),
                    // giving a text that the pattern below can match.
                    for (int j = 0; j < receivePacket.getLength(); j++)
                    {
                        receiveStr.append(String.format("%02X", receiveBuffer[j]));
                    }

                    // Hex representation of the received content
                    String s = receiveStr.toString();
                    // Check the BMC ID and Command code
                    String re = ".*81[A-F0-9]{4}20[A-F0-9]{2}3800.*"; // IPMI ping response, check required BMC ID and command code
                    boolean pos = s.matches(re);
                    if (pos)
                    {
                        response.append("Response received from " + diagnoseRequest.getAddress() + "<br>");
                        responseCount++;
                    }
                    else
                    {
                        response.append("Error response received from " + diagnoseRequest.getAddress() + "<br>");
                    }

                    // The whole accumulated text is written after each reply so pollers see
                    // progress line by line.
                    latestResult.setResult(response.toString());

                }
                catch (SocketTimeoutException e)
                {
                    response.append("Response timed out<br>");
                    latestResult.setResult(response.toString());
                }
                currentTime = System.currentTimeMillis();

            }
            socket.close();
            // Statistics appear only when every requested ping was sent; a loop cut short by
            // endTime gives the time-out line instead.
            if (actualRequest == diagnoseRequest.getNumberOfRequests())
            {
                // Show the statistics.
                response.append("<br>--- IPMI Ping " + diagnoseRequest.getAddress() + " statistics ---<br>");
                // Lost share of sent requests: with 4 requests and 3 valid replies, (4 - 3) * 1.0
                // / 4 = 0.25, which the percent format prints as "25%".
                double lossRatio = (diagnoseRequest.getNumberOfRequests() - responseCount) * 1.0 / diagnoseRequest.getNumberOfRequests();
                NumberFormat format = NumberFormat.getPercentInstance();
                format.setMaximumFractionDigits(2);
                response.append(diagnoseRequest.getNumberOfRequests() + " requests transmitted, " + responseCount
                    + " responses received in time, " + format.format(lossRatio) + " packet loss");
                latestResult.setResult(response.toString());
            }
            else
            {
                response.append("<br>--- Timed out !!! ---<br>");
                latestResult.setResult(response.toString());
            }
        }
        catch (Exception e)
        {
            AppLogger.error("IPMI Ping failed with exception.", e);
            latestResult.setErrorMessage(e.getMessage());
        }

        // Reached on success and after a caught exception alike, so pollers always see the ping as
        // finished.
        latestResult.setHasFinished(true);
    }

    /**
     * Packaging the logs folder to a zip file
     */
    private void diagnoseDownloadServerlogs()
    {
        String logs_dir = null;
        String confPath = System.getProperty("console.config.file");
        // With the property set, logs sit beside the config file's folder: a config at
        // /opt/app/conf/console.conf gives /opt/app/logs.
        if (confPath != null)
        {
            File configFile = new File(confPath);
            logs_dir = configFile.getParentFile().getParentFile().getAbsolutePath() + File.separator + "logs";
        }
        else
        {
            // Without the property the path is relative to the process's working directory.
            logs_dir = "." + File.separator + "logs";
        }

        DiagnoseResponse latestResult = DiagnoseManager.latestResults.get(diagnosticId);

        String[] compressResult = compress(logs_dir);

        // The zip path is stored even when compression reported an error, so a partial archive may
        // still be offered.
        latestResult.setResult(compressResult[0]);

        // compress returns an empty string on success, so only a real message is copied to the
        // entry.
        if (compressResult[1] != null && compressResult[1].length() > 0)
        {
            latestResult.setErrorMessage(compressResult[1]);
        }

        latestResult.setHasFinished(true);
    }

    /**
     * Invoke DCM to generate Dump, SNMPWalk and IPMIDump
     */
    private void diagnoseRedfishDumpOrSNMPWalkOrIPMIDump()
    {
        int taskId;
        DiagnosisTaskStatus status = new DiagnosisTaskStatus();
        String result = null;
        long lastSuccessful = 0;
        // Start of the no-progress window; it is reset each time the successful count rises, not
        // only at the start.
        long lastSuccessfulTimestamp = System.currentTimeMillis();
        try
        {
            taskId = DiagnoseManager.latestResults.get(diagnosticId).getTaskId();

            status = DcmStub.queryDiagnosisTaskStatus(taskId);
            // Polls DCM every DIAGNOSE_QUERY_INTERVAL until the task reports itself finished.
            while (!status.hasFinished())
            {
                // Progress means a higher successful count; failures alone do not reset the
                // 20-minute window.
                if (status.successful() > lastSuccessful)
                {
                    lastSuccessful = status.successful();
                    lastSuccessfulTimestamp = System.currentTimeMillis();
                }
                else
                {
                    long nowTime = System.currentTimeMillis();
                    long escapedTime = nowTime - lastSuccessfulTimestamp;
                    if (escapedTime > COMMUNICATION_TIME_OUT)
                    {
                        // Stop the task in DCM side if task made no progress for more than 20 minutes
                        DcmStub.cancelDiagnosisTask(taskId);
                        // The exception is caught below, so its message ends up in errorMessage
                        // and the shared entry.
                        throw new ConsoleStubException(ConsoleResource.getMessage("ec_fail_communicate_device"), ConsoleErrorCode.ERR_SDK, 0);
                    }
                }

                // result is still null here, so only the counts and the unfinished flag are copied
                // during polling.
                updateLatestResult(status, result);
                Thread.sleep(DIAGNOSE_QUERY_INTERVAL);

                status = DcmStub.queryDiagnosisTaskStatus(taskId);
            }
            // Fetched only after a normal finish; on any exception result stays null and the entry
            // keeps its earlier result.
            result = DcmStub.getDiagnosisTaskResult(taskId);
        }
        catch (Exception e)
        {
            AppLogger.error("Failed to query diagosis task status with exception.", e);
            errorMessage = e.getMessage();
        }
        finally
        {
            // Marking the status finished makes the last updateLatestResult set hasFinished true
            // on both the normal and the failing path.
            if (status != null)
            {
                status.finished();
            }

            updateLatestResult(status, result);
        }
    }

    /**
     * Update current diagnostic's latest result
     * 
     * @param status The diagnostic task's status
     * @param result The latest result
     */
    private void updateLatestResult(DiagnosisTaskStatus status, String result)
    {
        DiagnoseResponse latestResult = DiagnoseManager.latestResults.get(diagnosticId);

        if (latestResult == null)
        {
            return;
        }

        if (diagnoseRequest.getDiagnoseType() == DiagnoseType.RedfishDump ||
            diagnoseRequest.getDiagnoseType() == DiagnoseType.SNMPWalk    ||
            diagnoseRequest.getDiagnoseType() == DiagnoseType.IPMIDump)   {
            latestResult.setFailed(status.failed());
            latestResult.setSuccessful(status.successful());
        }


        if (errorMessage != null && errorMessage.length() > 0)
        {
            latestResult.setErrorMessage(errorMessage);
        }
        if (result != null)
        {
            latestResult.setResult(result);
        }

        latestResult.setHasFinished(status.hasFinished());
    }

    /**
     * Zip all *.log, *.log.*, *.err and *.out files in logs folder, and the *.dump files in its DumpFiles and
     * AppDumpFiles subfolders.
     * @param dirPath DCM server logs dir.
     * @return the zip file path and the error message (empty if none).
     */
    private static String[] compress(String dirPath)
    {
        final Path sourceDir = Paths.get(dirPath);
        // Index 0 holds the zip path, index 1 the error text; the array reference is final, so the
        // file visitor below can write into it.
        String[] ret = new String[2];
        LocalDateTime now = LocalDateTime.now();
        String time = now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        dirPath = sourceDir.getParent() + File.separator + "diagnosis" + File.separator;
        ret[0] = dirPath + "DCM_logs_" + time + ".zip";
        ret[1] = "";

        final HashSet<String> subDirInLogs = new HashSet<>(Arrays.asList(new String[] { "DumpFiles", "AppDumpFiles" }));

        try
        {
            final ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(ret[0]));

            //add entries for the folders of diagnostics dump
            File[] subDirs = new File(sourceDir.toString()).listFiles(File::isDirectory);
            //process subfolders in logs
            if (subDirs != null && subDirs.length > 0)
            {
                for (File file : subDirs)
                {
                    if (subDirInLogs.contains(file.getName()))
                    {
                        outputStream.putNextEntry(new ZipEntry(file.getName() + "/"));
                        outputStream.closeEntry();
                    }
                }
            }

            //traverse all files
            Files.walkFileTree(sourceDir, new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                {
                    try
                    {
                        Path targetFile = sourceDir.relativize(file);

                        //zip selected files in root folder, dest:logs; zip all dump files; dest:logs/DumpFiles & logs/AppDumpFiles
                        boolean addInZip = false;
                        // For a file directly inside the logs folder this relative path is empty;
                        // for logs/DumpFiles/a.dump it is "DumpFiles".
                        String directParent = sourceDir.relativize(file.getParent()).toString();
                        if (directParent != null)
                        {
                            String targetFileStr = targetFile.toString();
                            if (directParent.length() == 0)
                            {
                                // In the root only names such as server.log, server.log.1, app.err
                                // or app.out are kept; server.txt is skipped.
                                if (targetFileStr.endsWith(".log") || targetFileStr.contains(".log.") || targetFileStr.endsWith(".err") || targetFileStr.endsWith(".out"))
                                {
                                    addInZip = true;
                                }
                            }
                            else if (subDirInLogs.contains(directParent) && (targetFileStr.endsWith(".dump")))
                            {
                                addInZip = true;
                            }
                        }

                        if (addInZip)
                        {
                            outputStream.putNextEntry(new ZipEntry(targetFile.toString()));
                            // Each selected file is read whole into memory before it is written to
                            // the archive.
                            byte[] bytes = Files.readAllBytes(file);
                            outputStream.write(bytes, 0, bytes.length);
                            outputStream.closeEntry();
                        }
                    }
                    catch (IOException e)
                    {
                        AppLogger.error("Failed to compress DCM logs with exception.", e);
                        // A failure on one file is recorded but the walk continues with the next
                        // file.
                        ret[1] = e.getMessage();
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            outputStream.close();
        }
        catch (IOException e)
        {
            AppLogger.error("Failed to compress DCM logs with exception.", e);
            ret[1] = e.getMessage();
        }

        return ret;
    }
}
