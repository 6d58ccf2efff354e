// Small replacement written for this app: a province entry (with its cities) of the region
// picker stand-in.
package com.lljjcoder.bean;

import java.util.ArrayList;

public class ProvinceBean {
    private final String name;
    private final ArrayList<CityBean> cityList = new ArrayList<>();

    public ProvinceBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<CityBean> getCityList() {
        return cityList;
    }
}
