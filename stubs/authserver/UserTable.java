/*
 * The user table of the stand-in authentication server (StandInServer), which
 * cannot be had here. A text file, one user a line:
 *   name PIN token-codes flags shell
 * token-codes are comma-separated: the first makes the passcode with the PIN,
 * the second answers a next-code request. flags are comma-separated or "-":
 * "next" asks for the next token code, "newpin" for a new PIN, "extended"
 * answers result 26 so that the agent resends in the extended form.
 * Lines starting with # are comments.
 */
package authserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserTable {
    public static class User {
        String pin;
        final String[] codes;
        final Set<String> flags;
        final String shell;
        boolean locked;

        User(String[] fields) {
            pin = fields[1];
            codes = fields[2].split(",");
            flags = new HashSet<>(Arrays.asList(fields[3].split(",")));
            shell = fields.length > 4 ? fields[4] : "";
        }

        boolean has(String flag) {
            return flags.contains(flag);
        }
    }

    private final Map<String, User> users = new HashMap<>();

    public static UserTable read(String path) throws IOException {
        UserTable table = new UserTable();
        for (String line : Files.readAllLines(Paths.get(path))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 4 && !fields[0].startsWith("#")) {
                table.users.put(fields[0], new User(fields));
            }
        }
        return table;
    }

    User get(String name) {
        return users.get(name);
    }
}
