/*
 * One structured fleet event carrying trace and span ids, a duration and free-form attributes.
 * Kind sorts events into UI, commands, patches, alerts, links and logins.
 */
package xyz.torravia.multi.control;

import java.util.Map;

/** One line of the fleet event log. A slot of 0 means the host. */
public record FleetEvent(String eventId, long atMs, Kind kind, String name, String level, String outcome, int slot,
                         CommandOrigin origin, String traceId, String spanId, String parentSpanId, long durationMs,
                         String summary, Map<String, Object> attrs) {

    public enum Kind { UI, COMMAND, PATCH, ALERT, LINK, LOGIN }
}
