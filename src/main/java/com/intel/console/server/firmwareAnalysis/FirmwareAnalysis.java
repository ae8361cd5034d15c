/*
 * Builds a snapshot of firmware versions from the data-center model's device list and uses it to
 * find rarely used versions of selected firmware. The snapshot is grouped by server model, then
 * firmware name, then version. updateServerModelMap builds two new maps, runs the entropy-based
 * detector on them, and then publishes both into the shared static fields under a write lock.
 * GetAnomalyVersion and GetAnomalyVersionDetail rebuild first, copy both references under a read
 * lock, and then page through the maps without holding the lock. exportFirmwareAnomaly does not
 * rebuild, so a rebuild must have run before it is called. The remaining helpers build and read
 * the per-device {name, model, version} firmware rows that feed the snapshot.
 */
package com.intel.console.server.firmwareAnalysis;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.coolingAnalysis.FirmwareVersionData;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionDetailRequest;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionDetailResponse;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionRequest;
import com.intel.console.server.bean.coolingAnalysis.GetAnomalyVersionResponse;
import com.intel.console.server.bean.coolingAnalysis.ServerVersionData;
import com.intel.console.server.bean.coolingAnalysis.SystemComponentFirmware;
import com.intel.console.server.bean.coolingAnalysis.VersionInfo;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

public class FirmwareAnalysis {

    /**
     * Holds one FirmwareVersionData for each server model, firmware name and version seen on a
     * qualifying device. updateServerModelMap replaces this map as a whole; it is not filled in
     * place, and it stays null until the first rebuild.
     */
    public static HashMap<String, //ServerModel
            HashMap<String, //Firmware Name
                    HashMap<String, //Version Value
                            FirmwareVersionData>>> serverModelMap;

    /**
     * Every server model gets an entry here. Under it, only firmware names accepted by
     * needAnomalyDetect get a list, which holds the de-duplicated servers whose version was
     * flagged as anomalous.
     */
    public static HashMap<String, //ServerModel,
            HashMap<String, //FirmwareName,
                    ArrayList<ServerVersionData>>> serverModelServerList;
    /**
     * Guards only the swap and the copy of the two static references, so readers always get a
     * matching pair. The maps themselves are read afterwards without the lock.
     */
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Entries are matched as prefixes by needAnomalyDetect, so a name such as "Power Supply 2"
     * counts as "Power Supply".
     */
    private final static String[] anomalyDectectList = new String[]{
            "Management Module",
            "BIOS",
            "Power Supply",
            "Backplane",
    };

    /**
     * Returns true at the first prefix that firmwareName starts with, and false when none match.
     */
    private static boolean needAnomalyDetect(String firmwareName) {
        for (String anomalyDetect : anomalyDectectList) {
            if (firmwareName.startsWith(anomalyDetect)) {
                return true;
            }
        }
        return false;
    }

    //Get Server list of a certain version, and version distribution for a certain firmware and server model
    public static GetAnomalyVersionDetailResponse GetAnomalyVersionDetail(
            GetAnomalyVersionDetailRequest req,
            CriteriaDescriptor crDes,
            int selectedEntityId) throws ConsoleStubException, ConsoleDbException {
        // Rebuilds the whole snapshot from the device list on every request, before any lookup is
        // done.
        updateServerModelMap();
        GetAnomalyVersionDetailResponse resp = new GetAnomalyVersionDetailResponse();
        HashMap<String, //ServerModel
                HashMap<String, //Firmware Name
                        HashMap<String, //Version Value
                                FirmwareVersionData>>> tmpServerModelMap;
        HashMap<String, HashMap<String, ArrayList<ServerVersionData>>> tmpServerModelServerList;
        try {
            // Both references are taken under one read lock, so they come from the same
            // publication.
            lock.readLock().lock();
            tmpServerModelMap = serverModelMap;
            tmpServerModelServerList = serverModelServerList;
        } catch (Exception e) {
            AppLogger.error("fail to get anomaly version detail with exception " + e.getMessage());
            return resp;
        } finally {
            lock.readLock().unlock();
        }
        String firmwareNameString = req.getFirmwareName();
        String serverModel = null;

        // With an entity id, the server model and the current version come from that device's own
        // firmware rows. Without one, the request's server model is used and no current version is
        // set.
        String entityIdStr = req.getEntityId();
        if (entityIdStr != null && !entityIdStr.isEmpty()) {
            int entityId = Integer.valueOf(entityIdStr);
            Set<Integer> tmp = new HashSet();
            tmp.add(entityId);
            Device[] deviceList = DcModel.getDeviceList(tmp);
            // Returns an empty response unless exactly one device matches the id.
            if (deviceList.length != 1) {
                return resp;
            }
            Device d = deviceList[0];
            boolean matched = false;
            // The model column of the "Management Module" row is treated as the server model, as
            // getSystemComponentFirmware fills it. If several rows match, the last one wins.
            for (String[] f : d.getComponentFirmwares()) {
                if (f[0].equals("Management Module")) {
                    serverModel = f[1];
                }
                if (f[0].equals(firmwareNameString)) {
                    resp.setCurrentVersion(f[2]);
                    matched = true;
                }
            }
            // A device that has no row for the requested firmware gets an empty response, before
            // any server model is set.
            if (!matched) {
                return resp;
            }
        } else {
            serverModel = req.getServerModel();
        }
        if (serverModel == null) {
            return resp;
        }
        resp.setCurrentServerModel(serverModel);

        // Lookups use the key built from Device.getModel in updateServerModelMap, so a model
        // derived from the firmware row only finds data when the two values agree.
        if (!tmpServerModelMap.containsKey(serverModel) || !tmpServerModelServerList.containsKey(serverModel)) {
            return resp;
        }
        HashMap<String, //Firmware Name
                HashMap<String, //Version Value
                        FirmwareVersionData>> firmwareNameMap = tmpServerModelMap.get(serverModel);
        HashMap<String, ArrayList<ServerVersionData>> firmwareNameServerList = tmpServerModelServerList.get(serverModel);
        // This list holds only servers flagged as anomalous. It is narrowed to those inside the
        // selected entity.
        if (firmwareNameServerList.containsKey(firmwareNameString)) {
            List<ServerVersionData> anomalyServerList = firmwareNameServerList.get(firmwareNameString);
            anomalyServerList = anomalyServerList.stream()
                    .filter(s -> (s.belongToSelected(selectedEntityId)))
                    .collect(Collectors.toList());
            // With no criteria, the method returns with only the current model and version set;
            // servers and versions are left unset.
            if (crDes == null) {
                return resp;
            }
            int listSize = anomalyServerList.size();
            int fromIndex = 0;
            int toIndex = 0;
            PaginationDescriptor pagination = crDes.getPaginationObj();
            if (pagination != null) {
                // Example: 25 servers at 10 rows per page gives maxPage 24/10 = 2. A requested
                // page 5 is clamped to 2, so indexes run from 20 to 30, and 30 is capped to 25.
                // For an empty list, (0-1)/n truncates to 0, or to -1 when n is 1; the clamp below
                // fixes the -1 case.
                int maxPage = (listSize - 1) / pagination.getRowCountPerPage();
                if (maxPage <= 0) {
                    maxPage = 0;
                }
                if (pagination.getCurrentPage() > maxPage) {
                    pagination.setCurrentPage(maxPage);
                }

                pagination.setTotalItemsCount(listSize);
                fromIndex = pagination.getCurrentPage() * pagination.getRowCountPerPage();
                toIndex = fromIndex + pagination.getRowCountPerPage();
                if (toIndex > listSize) {
                    toIndex = listSize;
                }
            } else {
                toIndex = listSize;
            }

            // The sublist is a view of the list just collected by the stream, not of the list
            // stored in the shared map.
            List<ServerVersionData> serverPageList
                    = anomalyServerList.subList(fromIndex, toIndex);

            resp.setServers(serverPageList);
        } else {
            resp.setServers(new ArrayList<>());
        }

        // Versions cover every version of this firmware in the model, anomalous or not, with their
        // counts. They are neither paged nor filtered by the selected entity, and their order
        // follows HashMap iteration.
        if (firmwareNameMap.containsKey(firmwareNameString)) {
            HashMap<String, //Version Value
                    FirmwareVersionData> versionMap = firmwareNameMap.get(firmwareNameString);
            VersionInfo[] versions = new VersionInfo[versionMap.size()];
            int i = 0;
            for (String version : versionMap.keySet()) {
                FirmwareVersionData fvd = versionMap.get(version);
                versions[i++] = new VersionInfo(fvd.getModel(),
                        version,
                        fvd.getFirmwareName(),
                        fvd.getServerModel(),
                        fvd.count());
            }
            resp.setVersions(versions);
        } else {
            resp.setVersions(new VersionInfo[0]);
        }
        return resp;
    }

    public static void updateServerModelMap() throws ConsoleStubException, ConsoleDbException {
        // Builds new maps alongside the published ones, so readers keep using the previous
        // snapshot until the swap at the end.
        Device[] deviceList = DcModel.getDeviceList(-1, null, -1, false);
        HashMap<String, //ServerModel
                HashMap<String, //Firmware Name
                        HashMap<String, //Version Value
                                FirmwareVersionData>>> newServerModelMap = new HashMap<>();
        HashMap<String, //ServerModel
                HashMap<String, //Firmware Name
                        ArrayList<ServerVersionData>>> newServerModelServerList = new HashMap<>();

        if (deviceList != null) {
            for (int i = 0; i < deviceList.length; i++) {
                Device d = deviceList[i];
                // Skips devices without a BMC version, and devices whose type is neither server
                // nor blade.
                if (d.getBmcVersion() == null) {
                    continue;
                }
                if (!(d.getDeviceType().equals(DeviceType.Server.getStrVal()) || d.getDeviceType().equals(DeviceType.Blade.getStrVal()))) {
                    continue;
                }
                String ipAddress = d.getIpAddress().toString();
                String entityName = d.getName();
                String serverModel = d.getModel();
                List<String[]> firmwareInfoList = d.getComponentFirmwares();

                HashMap<String, //Firmware Name
                        HashMap<String, //Version Value
                                FirmwareVersionData>> firmwareNameMap;
                // The server-list map gets its model entry here, together with the version map.
                // This is why the detection pass below can always find a list map for each model.
                if (!newServerModelMap.containsKey(serverModel)) {
                    firmwareNameMap = new HashMap<>();
                    newServerModelMap.put(serverModel, firmwareNameMap);
                    newServerModelServerList.put(serverModel, new HashMap<>());
                } else {
                    firmwareNameMap = newServerModelMap.get(serverModel);
                }
                for (int j = 0; j < firmwareInfoList.size(); j++) {
                    String[] firmwareInfoArray = firmwareInfoList.get(j);
                    String firmwareName = firmwareInfoArray[0];
                    String firmwareModel = firmwareInfoArray[1];
                    String firmwareVersion = firmwareInfoArray[2];

                    HashMap<String, //Version Value
                            FirmwareVersionData> versionMap;
                    if (!firmwareNameMap.containsKey(firmwareName)) {
                        versionMap = new HashMap<>();
                        firmwareNameMap.put(firmwareName, versionMap);
                    } else {
                        versionMap = firmwareNameMap.get(firmwareName);
                    }
                    FirmwareVersionData firmwareVersionData;
                    // Keeps one FirmwareVersionData per version; each device reporting that
                    // version is added to it.
                    if (!versionMap.containsKey(firmwareVersion)) {
                        firmwareVersionData = new FirmwareVersionData(firmwareModel,
                                firmwareVersion,
                                firmwareName,
                                serverModel);
                        versionMap.put(firmwareVersion, firmwareVersionData);
                    } else {
                        firmwareVersionData = versionMap.get(firmwareVersion);
                    }

                    // A device contributes one ServerVersionData per firmware row. If it lists the
                    // same firmware name with two versions, it lands under both, which is why the
                    // list is de-duplicated below.
                    ServerVersionData server = new ServerVersionData(
                            entityName,
                            d.getEntityPath(),
                            d.getDeviceId(), firmwareVersion, firmwareName);
                    server.setIpAddress(ipAddress);
                    firmwareVersionData.AddServer(server);
                }
            }
        }

        // Second pass: runs detection only for firmware names accepted by needAnomalyDetect, each
        // compared across the versions within one server model.
        if (newServerModelMap != null) {
            for (String serverModel : newServerModelMap.keySet()) {
                HashMap<String, //Firmware Name
                        HashMap<String, //Version Value
                                FirmwareVersionData>> firmwareNameMap = newServerModelMap.get(serverModel);
                HashMap<String, ArrayList<ServerVersionData>> firmwareNameServerList = newServerModelServerList.get(serverModel);
                for (String firmwareName : firmwareNameMap.keySet()) {
                    if (!needAnomalyDetect(firmwareName)) {
                        continue;
                    }
                    HashMap<String, //Version Value
                            FirmwareVersionData> versionMap = firmwareNameMap.get(firmwareName);
                    // The assignment below requires FirmwareVersionData to be a Detectable, which
                    // makes the cast back at the anomaly check valid.
                    Detectable[] detectList = new Detectable[versionMap.size()];
                    ArrayList<ServerVersionData> anomalyServerArrayList = new ArrayList<>();
                    int i = 0;
                    for (String version : versionMap.keySet()) {
                        detectList[i++] = versionMap.get(version);
                    }
                    // detect sets each entry's anomaly flag in place. When it returns early (one
                    // version, an error value, or entropy at or above the threshold), the flags
                    // are left as constructed.
                    ServerFirmwareDetector.detect(detectList);
                    for (int j = 0; j < detectList.length; j++) {
                        if (detectList[j].IsAnomaly()) {
                            FirmwareVersionData fvd = (FirmwareVersionData) detectList[j];
                            for (ServerVersionData server : fvd.servers) {
                                // Only servers in anomalous versions get their entity path and
                                // path string refreshed, with one getFullPath lookup per server.
                                EntityFullPath fullPath = DcModel.getFullPath(server.getEntityId());
                                server.setEntityPath(fullPath.entityPath);
                                server.setPath(fullPath.pathString);
                            }
                            anomalyServerArrayList.addAll(fvd.servers);
                        }
                    }
                    HashSet<Integer> seen = new HashSet<>();
                    // seen.add returns false for an entity id already kept. Only the first
                    // occurrence of each server survives, in version iteration order.
                    anomalyServerArrayList.removeIf(e -> !seen.add(e.getEntityId()));// Remove duplicate servers
                    firmwareNameServerList.put(firmwareName, anomalyServerArrayList);
                }
            }
        }
        try {
            // Both new maps are published together, so no reader can pair a new version map with
            // an old server list.
            lock.writeLock().lock();
            serverModelMap = newServerModelMap;
            serverModelServerList = newServerModelServerList;
        } catch (Exception e) {
            AppLogger.error("fail to get anomaly version with exception " + e.getMessage());
            throw e;
        } finally {
            lock.writeLock().unlock();
        }
    }

    //Get anomaly version list with pagination or filter
    public static GetAnomalyVersionResponse GetAnomalyVersion(GetAnomalyVersionRequest req, CriteriaDescriptor crDes, int selectedEntityId) throws ConsoleStubException, ConsoleDbException {
        // Like GetAnomalyVersionDetail, rebuilds the snapshot before reading it.
        updateServerModelMap();
        GetAnomalyVersionResponse resp = new GetAnomalyVersionResponse();
        ArrayList<VersionInfo> tmpAnomalyVersionArrayList = new ArrayList<>();

        HashMap<String, //ServerModel
                HashMap<String, //Firmware Name
                        HashMap<String, //Version Value
                                FirmwareVersionData>>> tmpServerModelMap;
        try {
            lock.readLock().lock();
            tmpServerModelMap = serverModelMap;
        } catch (Exception e) {
            AppLogger.error("fail to get anomaly version with exception " + e.getMessage());
            return resp;
        } finally {
            lock.readLock().unlock();
        }

        if (tmpServerModelMap == null) {
            return resp;
        }

        for (String serverModel : tmpServerModelMap.keySet()) {
            HashMap<String, //Firmware Name
                    HashMap<String, //Version Value
                            FirmwareVersionData>> firmwareNameMap = tmpServerModelMap.get(serverModel);

            for (String firmwareName : firmwareNameMap.keySet()) {
                if (!needAnomalyDetect(firmwareName)) {
                    continue;
                }
                HashMap<String, //Version Value
                        FirmwareVersionData> versionMap = firmwareNameMap.get(firmwareName);
                // Adds at most one row per server model and firmware name pair, aggregating all of
                // its anomalous versions.
                addOneVersionInfo(selectedEntityId, firmwareName, serverModel, versionMap, tmpAnomalyVersionArrayList);
            }
        }

        // process Response using Anomaly version list
        PaginationDescriptor pagination = crDes.getPaginationObj();
        int listSize = tmpAnomalyVersionArrayList.size();
        int fromIndex = 0;
        int toIndex;
        if (pagination != null) {
            // Uses the same page clamping as GetAnomalyVersionDetail. For example, 7 rows at 5 per
            // page with page 3 requested gives maxPage 6/5 = 1, so rows 5 to 7 are returned.
            int maxPage = (listSize - 1) / pagination.getRowCountPerPage();
            if (maxPage <= 0) {
                maxPage = 0;
            }
            if (pagination.getCurrentPage() > maxPage) {
                pagination.setCurrentPage(maxPage);
            }

            fromIndex = pagination.getCurrentPage() * pagination.getRowCountPerPage();
            toIndex = fromIndex + pagination.getRowCountPerPage();
            if (toIndex > listSize) {
                toIndex = listSize;
            }
            pagination.setTotalItemsCount(listSize);
        } else {
            toIndex = listSize;
        }
        VersionInfo[] anomalyVersionList = tmpAnomalyVersionArrayList.subList(fromIndex, toIndex).toArray(new VersionInfo[]{});
        resp.setVersionInfo(anomalyVersionList);

        return resp;
    }

    /**
     * Merges the anomalous versions of one firmware into a single VersionInfo. An entityId of -1
     * means no selection. With a selection, a version is included once if any of its servers is
     * inside the entity, and its full count is added, not just the matching servers. Example with
     * no selection: anomalous "2.1" with count 1 and "1.9" with count 2 give versions "1.9, 2.1"
     * and count 3. The model comes from the last anomalous version visited.
     */
    private static void addOneVersionInfo(int entityId, String firmwareName, String serverModel, HashMap<String, FirmwareVersionData> versionMap, ArrayList<VersionInfo> tmpAnomalyVersionArrayList) {
        String model = "";
        int countSum = 0;
        ArrayList<String> versionList = new ArrayList<>();
        for (String version : versionMap.keySet()) {
            FirmwareVersionData fvd = versionMap.get(version);
            if (fvd.IsAnomaly()) {
                // With a selected entity, the version's model, count and version are added once
                // when any of its servers matches.
                if (entityId != -1) {
                    for (ServerVersionData server : fvd.servers) {
                        if (server.belongToSelected(entityId)) {
                            model = fvd.getModel();
                            countSum += fvd.count();
                            versionList.add(fvd.getVersion());
                            break;
                        }
                    }
                } else {
                    model = fvd.getModel();
                    countSum += fvd.count();
                    versionList.add(fvd.getVersion());
                }
            }
        }
        // Nothing is added when no anomalous version qualified, or when the counts sum to zero or
        // less.
        if (countSum <= 0) {
            return;
        }
        // Sorting is by string, not by number, so "10.0" sorts before "9.1".
        versionList.sort(Comparator.naturalOrder());
        StringBuilder versionStr = new StringBuilder();
        for (String one : versionList) {
            if (versionStr.length() == 0) {
                versionStr.append(one);
            } else {
                versionStr.append(", " + one);
            }
        }
        tmpAnomalyVersionArrayList.add(
                new VersionInfo(
                        model,
                        versionStr.toString(),
                        firmwareName,
                        serverModel,
                        countSum));
    }

    /**
     * Builds the component rows for one device, pairing each component name and version with the
     * model from its "Management Module" row, or null if there is none. Returns an empty list when
     * no device is found or it has no firmware rows.
     */
    public static List<SystemComponentFirmware> getSystemComponentFirmwareById(int entityId) throws ConsoleStubException {
        Set<Integer> tmpSet = new HashSet<>();
        tmpSet.add(entityId);
        Device[] deviceList = DcModel.getDeviceList(tmpSet);
        List<SystemComponentFirmware> componentFirmwareList = new ArrayList<>();
        if (deviceList.length > 0 && deviceList[0] != null) {
            List<String[]> firmwareList = deviceList[0].getComponentFirmwares();
            String serverModel = null;
            if (firmwareList != null && firmwareList.size() > 0) {
                for (String[] ss : firmwareList) {
                    if (ss[0].equals("Management Module")) {
                        serverModel = ss[1];
                    }
                }
                for (String[] ss : firmwareList) {
                    componentFirmwareList.add(new SystemComponentFirmware(ss[0], serverModel, ss[2]));
                }
            }
        }
        return componentFirmwareList;
    }

    /**
     * Builds rows of {name, serverModel, version} in this order: the BMC firmware as "Management
     * Module", then SDR, ME and BIOS, each only when non-empty, and then fwVersions appended
     * unchanged. serverModel is "" when the properties have no device model.
     */
    public static List<String[]> getSystemComponentFirmware(List<String[]> fwVersions, String biosVersion, Property[] properties) {
        List<String[]> result = new ArrayList<>();
        String serverModel = getPropertyValue(EntityProperty.DEVICE_MODEL, properties);

        String bmcVersion = getPropertyValue(EntityProperty.FIRMWARE_VERSION, properties);
        String sdrVersion = getPropertyValue(EntityProperty.SDR_FIRMWARE_VERSION, properties);
        String meVersion = getPropertyValue(EntityProperty.ME_FIRMWARE_VERSION, properties);

        if (bmcVersion != null && !bmcVersion.equals("")) {
            result.add(new String[]{"Management Module", serverModel, bmcVersion});
        }
        if (sdrVersion != null && !sdrVersion.equals("")) {
            result.add(new String[]{"SDR", serverModel, sdrVersion});
        }
        if (meVersion != null && !meVersion.equals("")) {
            result.add(new String[]{"ME", serverModel, meVersion});
        }
        if (biosVersion != null && !biosVersion.equals("")) {
            result.add(new String[]{"BIOS", serverModel, biosVersion});
        }
        if (fwVersions != null) {
            result.addAll(fwVersions);
        }
        return result;
    }

    /**
     * Walks the SYSTEM category, then the System resource, then the BiosVersion property, and
     * returns the first match. Returns null when the inventory is null or no match exists.
     */
    public static String getBiosVersionFromInventory(Inventory iv) {
        if (iv == null) {
            return null;
        }
        for (InventoryResourceCategory category : iv.getResourceCategories()) {
            if (category.getType().equals("SYSTEM")) {
                InventoryResource[] resources = category.getResources();
                for (InventoryResource inventoryResource : resources) {
                    if (inventoryResource.getType().equals("System")) {
                        InventoryProperty[] properties = inventoryResource.getProperties();
                        for (InventoryProperty inventoryProperty : properties) {
                            if (inventoryProperty.getName().equals("BiosVersion")) {
                                return inventoryProperty.getValue();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the value of the last property whose name matches, or "" when none match.
     */
    public static String getPropertyValue(EntityProperty name, Property[] properties) {
        String value = "";
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
            }
        }
        return value;
    }

    /**
     * Writes the header, then one CSV row per anomalous server of the requested model and
     * firmware. It reads the last published snapshot, so some rebuild must have run first.
     */
    public static void exportFirmwareAnomaly(GetAnomalyVersionDetailRequest reqData, PrintWriter writer) {
        String header = "server name,address,firmware name,firmware version,percentage of the firmware version";
        writer.println(header);

        HashMap<String, //ServerModel
                HashMap<String, //Firmware Name
                        HashMap<String, //Version Value
                                FirmwareVersionData>>> tmpServerModelMap;
        HashMap<String, HashMap<String, ArrayList<ServerVersionData>>> tmpServerModelServerList;
        try {
            lock.readLock().lock();
            tmpServerModelMap = serverModelMap;
            tmpServerModelServerList = serverModelServerList;

        } catch (Exception e) {
            AppLogger.error("fail to export firmware anomaly with exception " + e.getMessage());
            return;
        } finally {
            lock.readLock().unlock();
        }
        String firmwareName = reqData.getFirmwareName();
        String serverModel = reqData.getServerModel();

        // With an unknown model or firmware, only the header is written.
        if (!tmpServerModelMap.containsKey(serverModel) || !tmpServerModelServerList.containsKey(serverModel)) {
            return;
        }
        HashMap<String, //Firmware Name
                HashMap<String, //Version Value
                        FirmwareVersionData>> firmwareNameMap = tmpServerModelMap.get(serverModel);
        HashMap<String, ArrayList<ServerVersionData>> firmwareNameServerList = tmpServerModelServerList.get(serverModel);

        if (firmwareNameServerList.containsKey(firmwareName) && firmwareNameMap.containsKey(firmwareName)) {
            HashMap<String, //Version Value
                    FirmwareVersionData> versionMap = firmwareNameMap.get(firmwareName);
            int count = 0;
            for (FirmwareVersionData versionData : versionMap.values()) {
                count += versionData.count();
            }

            // Each percentage is a version's count over the total count of all versions of this
            // firmware in the model. Example: counts 18 and 2 give 90.00% and 10.00%.
            HashMap<String, Double> percentage = new HashMap<>();
            for (String version : versionMap.keySet()) {
                double ratio = versionMap.get(version).count() * 1.0 / count;
                ratio *= 100;
                percentage.put(version, ratio);
            }
            ArrayList<ServerVersionData> versionServerList = firmwareNameServerList.get(firmwareName);
            // The list holds only anomalous servers, so only those are written.
            for (ServerVersionData sp : versionServerList) {
                if (percentage.containsKey(sp.getVersion())) {
                    //server name,address,firmware name,firmware version,percentage of the firmware version
                    String csvLine = String.format("%s,%s,%s,%s,%.2f%%",
                            ConsoleUtility.getCsvTxt(sp.getName()),
                            ConsoleUtility.getCsvTxt(sp.getIpAddress()),
                            ConsoleUtility.getCsvTxt(sp.getFirmwareName()),
                            ConsoleUtility.getCsvTxt(sp.getVersion()),
                            percentage.get(sp.getVersion()));
                    writer.println(csvLine);
                }
            }
            writer.flush();
        }
    }
}
