/*
 * Validates a server's JSON capability policy and holds it as a read-only snapshot for feature
 * checks. parse() is the only way to build one: it checks the protocol name, version range and
 * policy id, collects capability flags from either an object or an array form, then reads the
 * optional appControl block and actions list. Capability ids and action types are trimmed and
 * lower-cased by the same normalizeId that isEnabled and contains apply, so lookups ignore case
 * and surrounding spaces. Nested parameters objects are kept as JSON text, with "{}" when absent
 * or not an object.
 */
package com.welmeto.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServerCapabilityPolicy {

    /**
     * parse() requires this exact name, and the two version constants bound the accepted range
     * inclusively, so versions 1 and 2 pass while 0 or 3 are rejected.
     */
    static final String PROTOCOL = "BOCO_APP_CAPABILITIES";
    static final int PROTOCOL_VERSION = 2;
    static final int MIN_PROTOCOL_VERSION = 1;
    static final String CAP_ENGINEERING_DEBUG = "engineering.debug";
    static final String CAP_APP_UPDATE_CHECK = "app.update.check";
    static final String CAP_APP_UPDATE_DOWNLOAD = "app.update.download";

    final String policyId;
    final int protocolVersion;
    final String issuedAt;
    final String expiresAt;
    final AppControl appControl;

    /**
     * Keyed by normalized id; both collections are unmodifiable copies made in the constructor.
     */
    private final Map<String, Capability> capabilities;
    private final List<PolicyAction> actions;

    static final class AppControl {
        final boolean enabled;
        final String mode;
        final String minimumVersion;
        final String reasonCode;
        final String parametersJson;

        AppControl(boolean enabled, String mode, String minimumVersion,
                   String reasonCode, String parametersJson) {
            this.enabled = enabled;
            this.mode = nonNull(mode);
            this.minimumVersion = nonNull(minimumVersion);
            this.reasonCode = nonNull(reasonCode);
            this.parametersJson = nonNull(parametersJson, "{}");
        }
    }

    static final class Capability {
        final boolean enabled;
        final String parametersJson;

        Capability(boolean enabled, String parametersJson) {
            this.enabled = enabled;
            this.parametersJson = nonNull(parametersJson, "{}");
        }
    }

    /**
     * actionId keeps its case and is only trimmed, while type is normalized like capability ids.
     */
    static final class PolicyAction {
        final String actionId;
        final String type;
        final boolean enabled;
        final boolean requiresUserConfirmation;
        final String effectiveAt;
        final String expiresAt;
        final String parametersJson;

        PolicyAction(String actionId, String type, boolean enabled, boolean requiresUserConfirmation,
                     String effectiveAt, String expiresAt, String parametersJson) {
            this.actionId = actionId;
            this.type = type;
            this.enabled = enabled;
            this.requiresUserConfirmation = requiresUserConfirmation;
            this.effectiveAt = nonNull(effectiveAt);
            this.expiresAt = nonNull(expiresAt);
            this.parametersJson = nonNull(parametersJson, "{}");
        }
    }

    private ServerCapabilityPolicy(String policyId, int protocolVersion, String issuedAt, String expiresAt,
                                   AppControl appControl,
                                   Map<String, Capability> capabilities, List<PolicyAction> actions) {
        this.policyId = policyId;
        this.protocolVersion = protocolVersion;
        this.issuedAt = nonNull(issuedAt);
        this.expiresAt = nonNull(expiresAt);
        this.appControl = appControl;
        // Copying before wrapping keeps later changes to the caller's map or list out of this
        // policy.
        this.capabilities = Collections.unmodifiableMap(new HashMap<>(capabilities));
        this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
    }

    /**
     * Unknown ids and disabled ones both give false; contains tells them apart. A null id
     * normalizes to the empty string, which parse never stores, so it is false too.
     */
    boolean isEnabled(String capabilityId) {
        Capability capability = capabilities.get(normalizeId(capabilityId));
        return capability != null && capability.enabled;
    }

    boolean contains(String capabilityId) {
        return capabilities.containsKey(normalizeId(capabilityId));
    }

    int size() {
        return capabilities.size();
    }

    boolean hasAppControl() {
        return appControl != null;
    }

    int actionCount() {
        return actions.size();
    }

    /**
     * The list is unmodifiable, so callers can iterate it but any add or remove throws
     * UnsupportedOperationException.
     */
    List<PolicyAction> actions() {
        return actions;
    }

    static ServerCapabilityPolicy parse(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("Missing capability policy");
        }
        // Defaults turn missing fields into blank values that are rejected below; a missing
        // protocolVersion becomes -1, which falls under the minimum.
        String protocol = json.optString("protocol", "").trim();
        int protocolVersion = json.optInt("protocolVersion", -1);
        String policyId = json.optString("policyId", "").trim();
        if (!PROTOCOL.equals(protocol)) {
            throw new JSONException("Unsupported capability protocol");
        }
        if (protocolVersion < MIN_PROTOCOL_VERSION || protocolVersion > PROTOCOL_VERSION) {
            throw new JSONException("Unsupported capability protocol version");
        }
        if (policyId.isEmpty()) {
            throw new JSONException("Missing policyId");
        }

        Map<String, Capability> capabilities = new HashMap<>();
        // Any value that is neither an object nor an array, including a string or JSON null, is
        // rejected as missing.
        Object rawCapabilities = json.opt("capabilities");
        if (rawCapabilities instanceof JSONObject) {
            parseObjectCapabilities((JSONObject) rawCapabilities, capabilities);
        } else if (rawCapabilities instanceof JSONArray) {
            parseArrayCapabilities((JSONArray) rawCapabilities, capabilities);
        } else {
            throw new JSONException("Missing capabilities");
        }
        // Skipped entries can leave the map empty, e.g. an array whose items all lack "enabled",
        // and that is rejected as well.
        if (capabilities.isEmpty()) {
            throw new JSONException("Empty capabilities");
        }
        // These run only after the capability checks pass, so a malformed appControl or action is
        // reported only for a policy whose capabilities are valid.
        AppControl appControl = parseAppControl(json);
        List<PolicyAction> actions = parseActions(json);
        return new ServerCapabilityPolicy(policyId, protocolVersion,
                json.optString("issuedAt", "").trim(),
                json.optString("expiresAt", "").trim(),
                appControl, capabilities, actions);
    }

    private static AppControl parseAppControl(JSONObject json) throws JSONException {
        // An absent key and an explicit JSON null both mean no app control; any other non-object
        // value, or an object without "enabled", is an error.
        if (!json.has("appControl") || json.isNull("appControl")) {
            return null;
        }
        JSONObject control = json.optJSONObject("appControl");
        if (control == null || !control.has("enabled")) {
            throw new JSONException("Malformed appControl");
        }
        JSONObject parameters = control.optJSONObject("parameters");
        return new AppControl(
                control.optBoolean("enabled", false),
                control.optString("mode", "").trim(),
                control.optString("minimumVersion", "").trim(),
                control.optString("reasonCode", "").trim(),
                parameters != null ? parameters.toString() : "{}");
    }

    private static List<PolicyAction> parseActions(JSONObject json) throws JSONException {
        // Absent or null actions give an empty list, but unlike capabilities a single bad entry
        // fails the whole policy.
        if (!json.has("actions") || json.isNull("actions")) {
            return Collections.emptyList();
        }
        JSONArray array = json.optJSONArray("actions");
        if (array == null) {
            throw new JSONException("Malformed actions");
        }
        List<PolicyAction> parsed = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject action = array.optJSONObject(index);
            if (action == null || !action.has("enabled")) {
                throw new JSONException("Malformed action");
            }
            String actionId = action.optString("actionId", "").trim();
            String type = normalizeId(action.optString("type", ""));
            if (actionId.isEmpty() || type.isEmpty()) {
                throw new JSONException("Action identity missing");
            }
            JSONObject parameters = action.optJSONObject("parameters");
            // requiresUserConfirmation defaults to true when omitted, whereas "enabled" must be
            // present to reach this point.
            parsed.add(new PolicyAction(
                    actionId,
                    type,
                    action.optBoolean("enabled", false),
                    action.optBoolean("requiresUserConfirmation", true),
                    action.optString("effectiveAt", "").trim(),
                    action.optString("expiresAt", "").trim(),
                    parameters != null ? parameters.toString() : "{}"));
        }
        return parsed;
    }

    private static void parseObjectCapabilities(JSONObject source, Map<String, Capability> target)
            throws JSONException {
        // A bare boolean is the short form and an object needs an "enabled" key; other value types
        // and blank keys are skipped. Keys that normalize alike, such as "Engineering.Debug" and
        // "engineering.debug ", share one slot, and the one visited last wins.
        Iterator<String> iterator = source.keys();
        while (iterator.hasNext()) {
            String rawId = iterator.next();
            String id = normalizeId(rawId);
            if (id.isEmpty()) {
                continue;
            }
            Object value = source.opt(rawId);
            if (value instanceof Boolean) {
                target.put(id, new Capability((Boolean) value, "{}"));
                continue;
            }
            if (!(value instanceof JSONObject) || !((JSONObject) value).has("enabled")) {
                continue;
            }
            JSONObject entry = (JSONObject) value;
            JSONObject parameters = entry.optJSONObject("parameters");
            target.put(id, new Capability(
                    entry.optBoolean("enabled", false),
                    parameters != null ? parameters.toString() : "{}"));
        }
    }

    private static void parseArrayCapabilities(JSONArray source, Map<String, Capability> target)
            throws JSONException {
        // Each item is an object with an "id"; non-objects, items lacking "enabled" and blank ids
        // are skipped, and a later item with the same normalized id replaces an earlier one.
        for (int index = 0; index < source.length(); index++) {
            JSONObject entry = source.optJSONObject(index);
            if (entry == null || !entry.has("enabled")) {
                continue;
            }
            String id = normalizeId(entry.optString("id", ""));
            if (id.isEmpty()) {
                continue;
            }
            JSONObject parameters = entry.optJSONObject("parameters");
            target.put(id, new Capability(
                    entry.optBoolean("enabled", false),
                    parameters != null ? parameters.toString() : "{}"));
        }
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the device language, so ids compare the same
     * on every device.
     */
    private static String normalizeId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static String nonNull(String value, String fallback) {
        return value == null ? fallback : value;
    }
}
