/*
 * Keeps, for each URL, a set of clicked positions marked as favourites, and saves the whole map
 * through Utils serialisation. Instances come only from loadFav, which falls back to an empty map.
 */
package com.elteza.muslim.fragment.webview;

import com.elteza.muslim.others.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

public class Fav {

    private HashMap<String, HashSet<Integer>> data;

    private Fav() {
        data = new HashMap<String, HashSet<Integer>>();
    }

    private Fav(HashMap<String, HashSet<Integer>> sData) {
        data = sData;
    }

    /**
     * Creates the set for a URL on first use; adding a position twice has no effect.
     */
    public void add(String url, int clicked) {
        HashSet<Integer> positions = data.get(url);
        if (positions == null) {
            positions = new HashSet<Integer>();
            data.put(url, positions);
        }
        positions.add(clicked);
    }

    /**
     * Returns null for a URL with no entry.
     */
    public HashSet<Integer> getFavList(String url) {
        return data.get(url);
    }

    /**
     * Leaves an empty set in the map when its last position is removed.
     */
    public void remove(String url, int clicked) {
        HashSet<Integer> positions = data.get(url);
        if (positions != null) {
            positions.remove(clicked);
        }
    }

    public boolean contains(String url, int clicked) {
        HashSet<Integer> positions = data.get(url);
        return positions == null ? false : positions.contains(clicked);
    }

    public boolean save(File path) {
        return Utils.serialise(data, path);
    }

    /**
     * When deserialise returns null an empty Fav is returned; otherwise the object is cast
     * unchecked to the map type.
     */
    public static Fav loadFav(File path) {

        Object object = Utils.deserialise(path);

        if (object == null) {
            return new Fav();
        }

        return new Fav((HashMap<String, HashSet<Integer>>) object);

    }
}
