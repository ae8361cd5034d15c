package com.intel.console.server.dcModeling;

// This is the schedule type values to specify the schedule type
// value used in DB
enum ScheduleType {
    START_NOW(0),
    START_SPECIFIC_TIME(1),
    START_RECURRENT(2);

    int type;

    // Constructor to establish enum value
    ScheduleType(int value) {
        type = value;
    }

    int getScheduleType() {
        return type;
    }
}
