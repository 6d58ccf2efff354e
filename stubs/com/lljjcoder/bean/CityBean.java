// Small replacement written for this app: a city entry (with its districts) of the region
// picker stand-in.
package com.lljjcoder.bean;

import java.util.ArrayList;

public class CityBean {
    private final String name;
    private final ArrayList<DistrictBean> districtList = new ArrayList<>();

    public CityBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<DistrictBean> getDistrictList() {
        return districtList;
    }
}
