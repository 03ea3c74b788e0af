package app.nearest;

import android.util.Pair;

import java.util.Comparator;

/**
 * Orders (asset id, (distance, duration)) pairs by distance, ascending. Id and duration are
 * ignored, and ties keep their order under Collections.sort.
 */
public class PairDistanceComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        Pair<Integer, Pair<Double, Long>> val1 = (Pair<Integer, Pair<Double, Long>>) o1;
        Pair<Integer, Pair<Double, Long>> val2 = (Pair<Integer, Pair<Double, Long>>) o2;
        return val1.second.first.doubleValue() == val2.second.first.doubleValue() ? 0 : val1.second.first < val2.second.first ? -1 : 1;
    }
}
