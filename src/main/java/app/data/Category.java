/*
 * Groups a list of name/value pairs under a display name and a drawable icon; the list reference
 * is stored as given.
 */
package app.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Category {
    public String name;
    public Drawable icon;
    public ArrayList<NamePair> items;

    public Category(String name, Drawable icon, ArrayList<NamePair> items) {
        this.name = name;
        this.icon = icon;
        this.items = items;
    }
}
