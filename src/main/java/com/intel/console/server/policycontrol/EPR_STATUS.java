package com.intel.console.server.policycontrol;

//powershift return code

enum EPR_STATUS{
    EPR_NO_ACTION,  // DCM cannot do anything, still in over threshold
    EPR_MIN_POWER,  // ask shifter reach min power, still in over threshold
    EPR_POWERED_ON, // when perform power on
    EPR_POWERED_OFF // when perform power off
};
