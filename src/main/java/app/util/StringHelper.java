/*
 * Static one-line helpers that inflate a layout, create a StringBuilder, or append a status colour
 * or a key/value pair to a list the caller owns.
 */
package app.util;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.data.ServerClient;

public class StringHelper {
    /**
     * The inflater takes its context from parent, but the view is inflated against root, which can
     * be a different group.
     */
    public static View inflate(ViewGroup parent, int layout, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, root, attachToRoot);
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    /**
     * Does the same as newBuilder.
     */
    public static StringBuilder startBuilder(String s) {
        return newBuilder(s);
    }

    // Adds the colour of a status code, e.g. for a chart slice.
    public static void addStatusColor(Context context, int status, List<Integer> colors) {
        colors.add(ServerClient.statusColor(context, status));
    }

    /**
     * The list is raw, so its element type is not checked; a String Pair is appended.
     */
    public static void addPair(String key, String value, List list) {
        list.add(new Pair<>(key, value));
    }
}
