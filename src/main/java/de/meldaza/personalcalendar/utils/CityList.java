/*
 * Keeps Location objects in insertion order in an ArrayList. getList returns that same backing
 * list, so changes made through it also change this CityList.
 */
package de.meldaza.personalcalendar.utils;

import java.util.ArrayList;
import java.util.List;

public class CityList {
    private List<Location> mCityList;

    public CityList() {
        mCityList = new ArrayList<Location>();
    }

    public void addLocation(Location loc) {
        mCityList.add(loc);
    }

    public Location getLocation(int pos) {
        return mCityList.get(pos);
    }

    public int size() {
        return mCityList.size();
    }

    public List<Location> getList() {
        return mCityList;
    }
}
