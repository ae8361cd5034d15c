/*
 * Checks scheduled power-control tasks through PowerControlServlet and, for a tenant user,
 * TenantPowerControlServlet. Each test builds a rack or a logical group of servers with
 * PowerTest's helpers, adds a task a few hundred milliseconds or seconds ahead, then polls
 * getPowerControlTask until the task reports hasResult. It then checks the per-server results from
 * getPowerControlTaskInfo and each server's power state in the core. The tests depend on the wall
 * clock. One test also stops and relaunches the PowerControl singleton to check that tasks are
 * loaded back from the database.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.powercontrol.PowerControl;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Scheduled power-control tasks (java.util.Timer per task), run at near-future times. */
class PowerTaskTest extends PowerTest {
    /**
     * task_type codes.
     */
    private static final int POWER_ON = 0, SOFT_OFF = 1, HARD_OFF = 2;

    /**
     * schedule_type 1 is a one-off task due at scheduled_date, in epoch milliseconds. The tests
     * below show what option does: with SOFT_OFF, 1 stops the fallback to hard off.
     */
    static ObjectNode task(int group, int type, int option, long at) {
        return obj().put("task_name", name("task")).put("group_id", group).put("task_type", type).put("option", option)
                .put("schedule_type", 1).put("scheduled_date", at);
    }

    /** The group's task with that id, as getPowerControlTask lists it. */
    static JsonNode listed(TestConsole.Session s, String servlet, int group, int taskId) throws Exception {
        // getPowerControlTask takes a group id in "id" and lists that group's tasks. The method
        // returns null when the task is not listed, for example after it is removed or its group
        // is deleted.
        for (JsonNode t : ok(s.call(servlet, "getPowerControlTask", obj().put("id", group)))) {
            if (t.path("task_id").asInt() == taskId) {
                return t;
            }
        }
        return null;
    }

    /** Waits (at most 10 s) until the task has run to its end. */
    static JsonNode finished(TestConsole.Session s, String servlet, int group, int taskId) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        JsonNode t;
        // After the 10 s deadline the last listing is returned anyway, so a task that never
        // finishes fails the caller's progress assertion rather than raising a timeout.
        while (!(t = listed(s, servlet, group, taskId)).path("hasResult").asBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return t;
    }

    /**
     * Maps each server's entity id to its result. In these tests 1 means the action succeeded and
     * 0 means it failed. A repeated entity keeps its last row.
     */
    static Map<Integer, Integer> results(TestConsole.Session s, String servlet, int taskId) throws Exception {
        Map<Integer, Integer> ret = new HashMap<>();
        for (JsonNode i : ok(s.call(servlet, "getPowerControlTaskInfo", obj().put("id", taskId)))) {
            ret.put(i.path("entity_id").asInt(), i.path("result").asInt());
        }
        return ret;
    }

    static Date date(JsonNode d) throws Exception {
        // The listed date text has its zone name directly after the seconds, with no space between
        // them.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssz").parse(d.asText());
    }

    @Test
    void aOneOffTaskPowersOffTheServersOfItsGroupWhenItsTimeComes() throws Exception {
        int rack = rack(room(), 0);
        int s1 = server(rack, ALL_POWER), s2 = server(rack, ALL_POWER);
        // The 1500 ms lead lets the first listing see the task before it starts: start is false
        // and progress is 0.
        int id = ok(admin.call("PowerControlServlet", "addPowerControlTask", task(rack, HARD_OFF, 0, System.currentTimeMillis() + 1500))).path("id").asInt();
        JsonNode before = listed(admin, "PowerControlServlet", rack, id);
        assertFalse(before.path("start").asBoolean());
        assertEquals(0, before.path("progress").asInt());

        JsonNode after = finished(admin, "PowerControlServlet", rack, id);
        assertTrue(after.path("start").asBoolean());
        assertEquals(100, after.path("progress").asInt());
        assertEquals("Off", power(s1));
        assertEquals("Off", power(s2));
        JsonNode info = ok(admin.call("PowerControlServlet", "getPowerControlTaskInfo", obj().put("id", id)));
        assertEquals(2, info.size());
        for (JsonNode i : info) {
            assertEquals(1, i.path("result").asInt());
            assertEquals(DcmName.of(i.path("entity_id").asInt()), i.path("name").asText());
            // Every server() address begins with "10.15.".
            assertTrue(i.path("ip").asText().startsWith("10.15."), i.toString());
            assertTrue(i.path("path").asText().endsWith(DcmName.of(rack)), i.toString());
        }
    }

    @Test
    void softOffFallsBackToHardOffUnlessTheOptionForbidsIt() throws Exception {
        int room = room();
        int strict = rack(room, 0), lenient = rack(room, 0);
        // s1 and s3 lack SOFT_POWER_OFF, while s2 has every action. On the strict rack (option 1),
        // s1 fails with result 0 and stays On, while s2 goes Off. On the lenient rack (option 0),
        // s3 falls back to hard off.
        int s1 = server(strict, "Power monitoring;POWER_ON;HARD_POWER_OFF"), s2 = server(strict, ALL_POWER);
        int s3 = server(lenient, "Power monitoring;POWER_ON;HARD_POWER_OFF");
        long at = System.currentTimeMillis() + 500;
        int t1 = ok(admin.call("PowerControlServlet", "addPowerControlTask", task(strict, SOFT_OFF, 1, at))).path("id").asInt();
        int t2 = ok(admin.call("PowerControlServlet", "addPowerControlTask", task(lenient, SOFT_OFF, 0, at))).path("id").asInt();
        finished(admin, "PowerControlServlet", strict, t1);
        finished(admin, "PowerControlServlet", lenient, t2);
        assertEquals(Map.of(s1, 0, s2, 1), results(admin, "PowerControlServlet", t1));
        // The info rows are sorted by entity_id descending, so the expected text lists s2 before
        // s1.
        assertEquals("[" + s2 + ", " + s1 + "]", column(ok(admin.call("PowerControlServlet", "getPowerControlTaskInfo", obj().put("id", t1),
                criteria("entity_id", 2, null, null))), "entity_id"));
        // Filtering the lenient rack's tasks to option "0" leaves only t2.
        assertEquals("[" + t2 + "]", column(ok(admin.call("PowerControlServlet", "getPowerControlTask", obj().put("id", lenient),
                criteria("task_id", 1, "option", "0"))), "task_id"));
        assertEquals(Map.of(s3, 1), results(admin, "PowerControlServlet", t2));
        assertEquals("On", power(s1));
        assertEquals("Off", power(s2));
        assertEquals("Off", power(s3));
    }

    @Test
    void aStaggeredPowerOnTurnsOnOneServerPerPeriod() throws Exception {
        int rack = rack(room(), 0);
        int s1 = server(rack, ALL_POWER), s2 = server(rack, ALL_POWER);
        // Both servers start off, so the power-on task has something to do.
        ok(admin.call("DcModelServlet", "powerOff", obj().put("id", s1).put("option", 1)));
        ok(admin.call("DcModelServlet", "powerOff", obj().put("id", s2).put("option", 1)));
        long start = System.currentTimeMillis() + 300;
        int id = ok(admin.call("PowerControlServlet", "addPowerControlTask", task(rack, POWER_ON, 1, start))).path("id").asInt();
        JsonNode t = finished(admin, "PowerControlServlet", rack, id);
        // Two servers turned on one per period take at least 1000 ms from the start time, so a run
        // that turned both on together would be caught here.
        assertTrue(System.currentTimeMillis() - start >= 1000, "two servers, one per second");
        assertEquals(100, t.path("progress").asInt());
        assertEquals(Map.of(s1, 1, s2, 1), results(admin, "PowerControlServlet", id));
        assertEquals("On", power(s1));
        assertEquals("On", power(s2));
    }

    @Test
    void scheduleRulesUpdatesAndRemovals() throws Exception {
        int rack = rack(room(), 0);
        int s = server(rack, ALL_POWER);
        long now = System.currentTimeMillis();
        // a one-off task may not start in the past
        assertEquals(ConsoleErrorCode.ERR_PL_ILL_START_TIME, err(admin.call("PowerControlServlet", "addPowerControlTask", task(rack, HARD_OFF, 0, now - 60000))));

        // a recurrent task runs next on one of its weekdays at its start time: today's 00:00 has passed, so next week
        Calendar c = Calendar.getInstance();
        // Calendar numbers weekdays 1 (Sunday) to 7 (Saturday), and the task's days array uses the
        // same numbers.
        int today = c.get(Calendar.DAY_OF_WEEK);
        // schedule_type 2 is the recurrent kind, and start_time 0 is midnight.
        ObjectNode weekly = obj().put("task_name", name("weekly")).put("group_id", rack).put("task_type", HARD_OFF)
                .put("schedule_type", 2).put("start_time", 0);
        weekly.set("days", ids(today));
        int weeklyId = ok(admin.call("PowerControlServlet", "addPowerControlTask", weekly)).path("id").asInt();
        // Today's midnight plus seven days is the expected next run. Adding to DAY_OF_MONTH keeps
        // it at local midnight even across a daylight-saving change.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, 7);
        JsonNode w = listed(admin, "PowerControlServlet", rack, weeklyId);
        assertEquals(c.getTime(), date(w.path("scheduled_date")));
        assertEquals(today, w.path("days").get(0).asInt());
        // ... unless the task ends before that
        weekly.put("end_date", now + 86400000L);
        // An end date one day away comes before the next run a week away, so the add is refused
        // with ERR_PL_ILL_SCHEDULE_TIME.
        assertEquals(ConsoleErrorCode.ERR_PL_ILL_SCHEDULE_TIME, err(admin.call("PowerControlServlet", "addPowerControlTask", weekly)));

        // an edited task runs at its new time; a removed one never runs
        int later = ok(admin.call("PowerControlServlet", "addPowerControlTask", task(rack, HARD_OFF, 0, now + 3600000))).path("id").asInt();
        long due = System.currentTimeMillis() + 2000;
        // Had this power-on task run at "due", it would turn the server back On after the edited
        // hard-off task.
        int removed = ok(admin.call("PowerControlServlet", "addPowerControlTask", task(rack, POWER_ON, 0, due))).path("id").asInt();
        ok(admin.call("PowerControlServlet", "removePowerControlTask", obj().put("id", removed)));
        ObjectNode edit = (ObjectNode) listed(admin, "PowerControlServlet", rack, later);
        edit.put("task_name", "edited").put("scheduled_date", System.currentTimeMillis() + 500).put("create_date", now - 1000);
        edit.remove("days");
        ok(admin.call("PowerControlServlet", "updatePowerControlTask", edit));
        JsonNode done = finished(admin, "PowerControlServlet", rack, later);
        assertEquals("edited", done.path("task_name").asText());
        assertEquals(100, done.path("progress").asInt());
        assertEquals("Off", power(s));
        // Sleeps until 300 ms after "due", so a timer the removal failed to cancel would already
        // have fired. Math.max keeps the sleep from going negative, which Thread.sleep would
        // reject.
        Thread.sleep(Math.max(0, due + 300 - System.currentTimeMillis()));
        assertEquals("Off", power(s), "the removed power-on task ran");
        assertEquals(null, listed(admin, "PowerControlServlet", rack, removed));
        // Removes the weekly task so it is not left scheduled.
        ok(admin.call("PowerControlServlet", "removePowerControlTask", obj().put("id", weeklyId)));

        // unknown ids
        edit.put("task_id", 987654);
        // edit still holds every other field of the earlier update. Only the unknown task_id
        // causes the refusal.
        assertEquals(ConsoleErrorCode.ERR_PL_ILL_TASK_ID, err(admin.call("PowerControlServlet", "updatePowerControlTask", edit)));
        // For group id -1 the error carries responseCode -1.
        assertEquals(-1, err(admin.call("PowerControlServlet", "getPowerControlTask", obj().put("id", -1))));
        // An unknown task id gives an empty info list, not an error.
        assertEquals(0, ok(admin.call("PowerControlServlet", "getPowerControlTaskInfo", obj().put("id", 987654))).size());
    }

    @Test
    void deletingALogicalGroupDropsOnlyItsOwnTasks() throws Exception {
        int rack = rack(room(), 0);
        int s1 = server(rack, ALL_POWER), s2 = server(rack, ALL_POWER);
        // Each logical group gets one server, so each task's result can only come from its own
        // server.
        int g1 = group("LOGICAL_GROUP", -2, name("lg"), 0), g2 = group("LOGICAL_GROUP", -2, name("lg"), 0);
        ok(admin.call("DcModelServlet", "associateGroup", obj().put("parentId", g1).put("type", "LOGICAL_GROUP").set("entities", ids(s1))));
        ok(admin.call("DcModelServlet", "associateGroup", obj().put("parentId", g2).put("type", "LOGICAL_GROUP").set("entities", ids(s2))));
        long at = System.currentTimeMillis() + 1500;
        int t1 = ok(admin.call("PowerControlServlet", "addPowerControlTask", task(g1, HARD_OFF, 0, at))).path("id").asInt();
        int t2 = ok(admin.call("PowerControlServlet", "addPowerControlTask", task(g2, HARD_OFF, 0, at))).path("id").asInt();
        // g1 is deleted before the tasks' time. Its task disappears and s1 stays On, while g2's
        // task still runs.
        ok(admin.call("DcModelServlet", "deleteGroups", obj().set("id", ids(g1))));
        assertEquals(null, listed(admin, "PowerControlServlet", g1, t1));
        assertEquals(100, finished(admin, "PowerControlServlet", g2, t2).path("progress").asInt());
        assertEquals(Map.of(s2, 1), results(admin, "PowerControlServlet", t2));
        assertEquals("Off", power(s2));
        assertEquals("On", power(s1));
    }

    @Test
    void activeTasksAreScheduledAgainWhenThePowerControlManagerStarts() throws Exception {
        int rack = rack(room(), 0);
        int s = server(rack, ALL_POWER);
        long now = System.currentTimeMillis();
        // This one-off task is due after the restart below, so it can only run if it is scheduled
        // again on launch.
        int oneOff = ok(admin.call("PowerControlServlet", "addPowerControlTask", task(rack, HARD_OFF, 0, now + 2000))).path("id").asInt();
        ObjectNode daily = obj().put("task_name", name("daily")).put("group_id", rack).put("task_type", POWER_ON)
                .put("schedule_type", 2).put("start_time", 0);
        // All seven weekdays make the task daily.
        daily.set("days", ids(1, 2, 3, 4, 5, 6, 7));
        int dailyId = ok(admin.call("PowerControlServlet", "addPowerControlTask", daily)).path("id").asInt();
        // the daily task's last run was three days ago (as the timer writes it back after a run)
        PowerControlTask stale = null;
        // stale ends up as the last matching row. If no row matches it stays null and the next
        // line throws.
        for (PowerControlTask t : DatabaseAccess.getInstance().getPowerControlTaskwithDetails(rack)) {
            stale = t.getTask_id() == dailyId ? t : stale;
        }
        // Moves the stored next run three days into the past, so the relaunch below has to work
        // out a new date.
        stale.setScheduled_date(new Date(now - 3 * 86400000L));
        DatabaseAccess.getInstance().updatePowerControlTask(stale, false);

        // the program stops and starts again: tasks come back from the database
        PowerControl.getInstance().close();
        // Relaunching reloads the tasks from the database. The daily task's past date is replaced
        // by its next midnight, tomorrow at 00:00.
        PowerControl.getInstance().launch();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTime(), date(listed(admin, "PowerControlServlet", rack, dailyId).path("scheduled_date")));
        // The one-off task from before the restart still runs on time.
        assertEquals(100, finished(admin, "PowerControlServlet", rack, oneOff).path("progress").asInt());
        assertEquals("Off", power(s));
        ok(admin.call("PowerControlServlet", "removePowerControlTask", obj().put("id", dailyId)));
    }

    @Test
    void tenantUsersScheduleTasksOnlyForTheirOwnGroups() throws Exception {
        TestConsole.Session t = tenant();
        int room = room();
        // Only the rack "own" belongs to the tenant. The rack "foreign" has no tenant owner.
        int own = rack(room, tenantId), foreign = rack(room, 0);
        int s = server(own, ALL_POWER, 0, tenantId);
        String servlet = "TenantPowerControlServlet";
        int id = ok(t.call(servlet, "addPowerControlTask", task(own, HARD_OFF, 0, System.currentTimeMillis() + 500))).path("id").asInt();
        JsonNode done = finished(t, servlet, own, id);
        assertEquals(100, done.path("progress").asInt());
        assertEquals(Map.of(s, 1), results(t, servlet, id));
        assertEquals("Off", power(s));
        // The finished task is edited in place and moved an hour ahead, so it does not run again
        // during the test.
        ObjectNode edit = ((ObjectNode) done).put("task_name", "tenant-edited").put("scheduled_date", System.currentTimeMillis() + 3600000);
        ok(t.call(servlet, "updatePowerControlTask", edit));
        assertEquals("tenant-edited", listed(t, servlet, own, id).path("task_name").asText());
        ok(t.call(servlet, "removePowerControlTask", obj().put("id", id)));
        assertEquals(null, listed(t, servlet, own, id));

        // The tenant may neither add a task to a group it does not own nor list that group's
        // tasks.
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, err(t.call(servlet, "addPowerControlTask", task(foreign, HARD_OFF, 0, System.currentTimeMillis() + 3600000))));
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, err(t.call(servlet, "getPowerControlTask", obj().put("id", foreign))));
    }
}
