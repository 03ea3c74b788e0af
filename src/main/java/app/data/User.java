/*
 * Holds one sub-user's account fields as plain public data that callers read and change directly.
 */
package app.data;

import java.util.ArrayList;

/**
 * A sub-user of the account. state 1 = active, 3 = deactivated; assets stays null until the
 * user's visible assets are loaded.
 */
public class User {
    public int id;
    public int state;
    public String username, firstName, lastName, email, phone;
    public GroupInfo role;
    public ArrayList<Integer> assets;

    /**
     * Fills every field except assets, which callers must load and set separately before reading
     * it.
     */
    public User(int id, int state, String username, String firstName, String lastName, String email, String phone, GroupInfo role) {
        this.id = id;
        this.state = state;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.role = role;
    }
}
