// Small replacement written for this app: the callback of the province/city/district picker
// stand-in (com.lljjcoder.style.citypickerview.CityPickerView).
package com.lljjcoder.Interface;

import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;

public abstract class OnCityItemClickListener {

    /** Called with the chosen province, city and district when the picker is confirmed. */
    public void onSelected(ProvinceBean province, CityBean city, DistrictBean district) {
    }
}
