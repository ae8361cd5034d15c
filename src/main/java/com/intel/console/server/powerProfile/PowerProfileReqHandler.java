/*
 * Serves power profile requests by translating between the console's GenericPowerProfile and the
 * three device-specific profile kinds held by DCM. Reads fetch all server, network and storage
 * profiles through DcmStub and convert each to the generic form. Writes switch on the type code
 * from PowerProfileType, convert back and call the matching add, update or remove stub. A
 * single-profile lookup is served by fetching the whole list and scanning it.
 */
package com.intel.console.server.powerProfile;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.powerProfile.GenericPowerProfile;
import com.intel.console.server.bean.powerProfile.IdType;
import com.intel.console.server.bean.powerProfile.RemoveProfileRequest;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.ServerPowerProfile;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;

public class PowerProfileReqHandler {
    /**
     * Matches on both id and type, re-reading the full list from DCM on every call. Returns null
     * when nothing matches.
     */
    public static GenericPowerProfile getPowerProfile(GenericPowerProfile req) throws ConsoleStubException  {
        
        GenericPowerProfile[] all = getPowerProfiles();
        for(int i=0; i< all.length; i++){
            if(all[i].getId() == req.getId() && all[i].getType() == req.getType()){
                return all[i];
            }
        }
        
        return null;
    }

    public static GenericPowerProfile[] getPowerProfiles() throws ConsoleStubException {
        ServerPowerProfile  sp[] = DcmStub.enumerateServerPowerProfiles();
        NetworkDevicePowerProfile np[] = DcmStub.enumerateNetworkDevicePowerProfiles();
        StorageDevicePowerProfile sdp[] = DcmStub.enumerateStorageDevicePowerProfiles();
        // Results are laid out servers, then network devices, then storage. With 2 server, 1
        // network and 3 storage profiles, they fill indices 0-1, 2 and 3-5.
        GenericPowerProfile gp[] = new GenericPowerProfile[sp.length + np.length + sdp.length ];
        int i = 0;

        for(i=0; i<sp.length; i++){
            gp[i] = GenericPowerProfile.toGenericPowerProfile(sp[i]);
        }

        for(i=0; i<np.length; i++){
            gp[i + sp.length] = GenericPowerProfile.toGenericPowerProfile(np[i]);
        }

        for(i=0; i<sdp.length; i++){
            gp[i + sp.length + np.length] = GenericPowerProfile.toGenericPowerProfile(sdp[i]);
        }

        return gp;
    }

    public static IdResponse addPowerProfile(GenericPowerProfile profile) throws ConsoleStubException {
        // Stays -1 when the type code is none of the three known kinds, and then nothing is sent
        // to DCM.
        int id = -1;
        switch ( profile.getType() ){
            case PowerProfileType.NETWORK :
                NetworkDevicePowerProfile np = GenericPowerProfile.toNetworkDevicePowerProfile(profile);
                id = DcmStub.addNetworkDevicePowerProfile(np);
                break;
            case PowerProfileType.SERVER :
                ServerPowerProfile sp = GenericPowerProfile.toServerPowerProfile(profile);
                id = DcmStub.addServerPowerProfile(sp);
                break;
            case PowerProfileType.STORAGE :
                StorageDevicePowerProfile sdp = GenericPowerProfile.toStorageDevicePowerProfile(profile);
                id = DcmStub.addStorageDevicePowerProfile(sdp);
                break;
        }

        IdResponse rt = new IdResponse();
        rt.setId(id);
        return rt;

    }
    public static IdResponse updatePowerProfile(GenericPowerProfile profile) throws ConsoleStubException {
        // The returned id is the one the caller supplied; the update stubs give nothing back here.
        int id = profile.getId();
        switch ( profile.getType()){
            case PowerProfileType.NETWORK :
                NetworkDevicePowerProfile np = GenericPowerProfile.toNetworkDevicePowerProfile(profile);
                DcmStub.updateNetworkDevicePowerProfile(np);
                break;
            case PowerProfileType.SERVER :
                ServerPowerProfile sp = GenericPowerProfile.toServerPowerProfile(profile);
                DcmStub.updateServerPowerProfile(sp);
                break;
            case PowerProfileType.STORAGE :
                StorageDevicePowerProfile sdp = GenericPowerProfile.toStorageDevicePowerProfile(profile);
                DcmStub.updateStorageDevicePowerProfile(sdp);
                break;
        }

        IdResponse rt = new IdResponse();
        rt.setId(id);

        return rt;
    }

    public static void removePowerProfile(RemoveProfileRequest req) {
        IdType idType[] = req.getIdType();

        // Each entry is removed on its own. A stub failure for one entry is swallowed and the loop
        // moves on, and unknown type codes are skipped.
        for(IdType it : idType){
            try {
                switch (it.getType()){
                    case PowerProfileType.NETWORK :
                        DcmStub.removeNetworkDevicePowerProfile(it.getId());
                        break;
                    case PowerProfileType.SERVER :
                        DcmStub.removeServerPowerProfile(it.getId());
                        break;
                    case PowerProfileType.STORAGE:
                        DcmStub.removeStorageDevicePowerProfile(it.getId());
                        break;
                }
            } catch (ConsoleStubException ex) {
            }
        }
    }
}
