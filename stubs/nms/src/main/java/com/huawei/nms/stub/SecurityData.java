/* Data of the stand-in security process and session service, written for this project; not the real data. */
package com.huawei.nms.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of the stand-in security process ({@link SecurityStub}) and session service
 * ({@link SessionService}), read from their JSON file: the users with their roles, and the tokens
 * that are logged in, each of one user and from one terminal IP. Immutable; a re-read gives a new
 * instance.
 * <pre>
 * { "users":  [ {"userId": 1, "userName": "admin", "type": "local",
 *                "roles": [ {"id": 1, "name": "Administrators"} ]} ],
 *   "tokens": [ {"token": "1;admin;127.0.0.1;1700000000;web;s1;0", "user": "admin", "terminal": "127.0.0.1"} ] }
 * </pre>
 */
final class SecurityData {

    /** The role whose users are administrators. */
    static final String ADMIN_ROLE = "Administrators";

    /** A role of a user. */
    record Role(int id, String name) {
    }

    /** A user with the roles it holds. */
    record User(int userId, String userName, String type, List<Role> roles) {
        boolean isAdmin() {
            return roles.stream().anyMatch(r -> ADMIN_ROLE.equals(r.name()));
        }
    }

    /** A logged-in token: its user and the terminal IP it was given to. */
    record Session(String token, User user, String terminal) {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Sessions by token. */
    final Map<String, Session> sessions;

    private SecurityData(Map<String, Session> sessions) {
        this.sessions = sessions;
    }

    /** Reads the data file; a token of a user the file does not hold is an error. */
    static SecurityData load(Path file) throws IOException {
        JsonNode root = MAPPER.readTree(file.toFile());
        if (root == null || !root.isObject()) {
            throw new IOException("not a JSON object: " + file);
        }
        Map<String, User> users = new HashMap<>();
        for (JsonNode u : root.path("users")) {
            List<Role> roles = new ArrayList<>();
            for (JsonNode r : u.path("roles")) {
                roles.add(new Role(r.path("id").asInt(), r.path("name").asText()));
            }
            User user = new User(u.path("userId").asInt(), u.path("userName").asText(), u.path("type").asText(""),
                    roles);
            users.put(user.userName(), user);
        }
        Map<String, Session> sessions = new LinkedHashMap<>();
        for (JsonNode t : root.path("tokens")) {
            User user = users.get(t.path("user").asText());
            if (user == null) {
                throw new IOException("token of an unknown user " + t.path("user") + " in " + file);
            }
            String token = t.path("token").asText();
            sessions.put(token, new Session(token, user, t.path("terminal").asText("")));
        }
        return new SecurityData(sessions);
    }
}
