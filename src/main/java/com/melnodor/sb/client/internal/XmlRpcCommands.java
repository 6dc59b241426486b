/*
 * Maps each handled XML-RPC method name to a command and its permission string. Each constant's
 * constructor builds an Action from its category and method name, and byName resolves an incoming
 * method name, trimming dotted suffixes until a command matches.
 */
package com.melnodor.sb.client.internal;

import java.util.List;

/**
 * The XML-RPC commands of the server that have handlers: the method name a client sends, and the
 * action a user needs permission for to run it.
 */
public enum XmlRpcCommands {
    ADD_CONTAINER("addContainer", Action.ADMIN),
    ADD_DEPLOY("addDeploy", Action.ADMIN),
    GET_DYNAMIC_VARIABLES("getDynamicVariables", Action.USER),
    GET_OPERATOR_PROPERTIES("getOperatorProperties", Action.USER),
    GET_OPERATOR_PROPERTY("getOperatorProperty", Action.USER),
    GET_SCHEMA_BY_HASH("getSchemaByHash", Action.USER),
    GET_STREAM_PROPERTIES_BY_HASH("getStreamPropertiesByHash", Action.USER),
    GET_TABLE_METADATA("getTableMetadata", Action.ADMIN),
    LIST_CONNECTIONS("listConnections", Action.ADMIN),
    REMOVE_CONTAINER("removeContainer", Action.ADMIN),
    RESTART_OPERATORS("restartOperators", Action.ADMIN),
    RESUME_OPERATORS("resumeOperators", Action.ADMIN),
    SET_OPERATOR_PROPERTY("setOperatorProperty", Action.ADMIN),
    SHUTDOWN_OPERATORS("shutdownOperators", Action.ADMIN),
    STATUS("status", Action.USER),
    SUSPEND_OPERATORS("suspendOperators", Action.ADMIN),
    TRUNCATE_TABLE("truncateTable", Action.ADMIN);

    /**
     * The permission a command needs: its category ("admin" or "user") and the command's method
     * name, separated by a space.
     */
    public static final class Action {
        /**
         * Category words placed before the method name in the permission string.
         */
        static final String ADMIN = "admin";
        static final String USER = "user";

        private final String category;
        private final String method;

        private Action(String category, String method) {
            this.category = category;
            this.method = method;
        }

        /**
         * @param params the parameters of the request; the permission does not depend on them
         * @return the action, e.g. "admin addContainer"
         */
        public String rewrite(List<String> params) {
            // params are ignored, so every call of a command needs the same permission; STATUS,
            // for example, gives user status.
            return category + " " + method;
        }
    }

    /**
     * Built once per constant and shared by every lookup of that command.
     */
    public final Action action;
    private final String description;

    /**
     * The description argument is the XML-RPC method name; it serves both as the lookup key in
     * byName and as the method part of the permission.
     */
    XmlRpcCommands(String description, String category) {
        this.description = description;
        this.action = new Action(category, description);
    }

    /**
     * @return the XML-RPC method name
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param methodName an XML-RPC method name, possibly followed by dotted qualifiers
     * @return the command of that method name, ignoring trailing qualifiers; null if none
     */
    public static XmlRpcCommands byName(String methodName) {
        String name = methodName;
        // Tries the full name, then drops the last dotted part and retries: status.a.b tries
        // status.a.b, then status.a, then status, and returns STATUS. A dotless name that matches
        // nothing, or a null name, ends with null; matching is exact and case-sensitive.
        while (name != null) {
            for (XmlRpcCommands c : values()) {
                if (c.description.equals(name)) {
                    return c;
                }
            }
            int dot = name.lastIndexOf('.');
            name = dot == -1 ? null : name.substring(0, dot);
        }
        return null;
    }
}
