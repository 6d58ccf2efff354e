// Small replacement written for this app: a province/city/district picker dialog (an
// AlertDialog with three linked NumberPickers tagged "province", "city", "district") over the
// small region file region_data.json beside this class. It opens on the configured
// province/city/district and calls OnCityItemClickListener.onSelected with the three beans on
// confirm.
package com.lljjcoder.style.citypickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;
import com.lljjcoder.citywheel.CityConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CityPickerView {

    private static final String DATA_FILE = "region_data.json";

    private Context mContext;
    private CityConfig mConfig = new CityConfig.Builder().build();
    private OnCityItemClickListener mListener;
    private List<ProvinceBean> mProvinces = new ArrayList<>();

    private AlertDialog mDialog;
    private NumberPicker mProvincePicker;
    private NumberPicker mCityPicker;
    private NumberPicker mDistrictPicker;
    private int mProvinceIndex;
    private int mCityIndex;
    private int mDistrictIndex;

    public void init(Context context) {
        mContext = context;
        mDialog = null;
    }

    public void setConfig(CityConfig config) {
        mConfig = config == null ? new CityConfig.Builder().build() : config;
        mProvinces = loadProvinces(mConfig.isShowGAT());
        mDialog = null;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        mListener = listener;
    }

    public void showCityPicker() {
        if (mContext == null) {
            throw new IllegalStateException("CityPickerView.init(context) was not called");
        }
        if (mProvinces.isEmpty()) {
            mProvinces = loadProvinces(mConfig.isShowGAT());
        }
        if (mDialog == null) {
            mDialog = buildDialog();
        }
        selectDefaults();
        refreshPickers();
        if (!mDialog.isShowing()) {
            mDialog.show();
            // Wired on the button itself so confirming needs no looper turn.
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> confirm());
        }
    }

    private boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    private void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Moves the pickers to the named province/city/district (a name not found keeps the first
     * entry), as a person turning the wheels would.
     */
    public void select(String province, String city, String district) {
        pick(province, city, district);
        refreshPickers();
    }

    /** Confirms the current choice, as the confirm button does. */
    public void confirm() {
        readPickers();
        ProvinceBean p = mProvinces.get(mProvinceIndex);
        CityBean c = p.getCityList().get(mCityIndex);
        DistrictBean d = c.getDistrictList().get(mDistrictIndex);
        dismiss();
        if (mListener != null) {
            mListener.onSelected(p, c, d);
        }
    }

    /** Takes the indexes the pickers show (also ones set without a change event). */
    private void readPickers() {
        if (mProvincePicker == null || !isShowing()) {
            return;
        }
        mProvinceIndex = clampIndex(mProvincePicker.getValue(), mProvinces.size());
        List<CityBean> cities = mProvinces.get(mProvinceIndex).getCityList();
        mCityIndex = clampIndex(mCityPicker.getValue(), cities.size());
        mDistrictIndex = clampIndex(mDistrictPicker.getValue(),
                cities.get(mCityIndex).getDistrictList().size());
    }

    private static int clampIndex(int index, int size) {
        return Math.max(0, Math.min(size - 1, index));
    }

    private void selectDefaults() {
        pick(mConfig.getDefaultProvinceName(), mConfig.getDefaultCityName(),
                mConfig.getDefaultDistrict());
    }

    private void pick(String province, String city, String district) {
        mProvinceIndex = Math.max(0, indexOfProvince(province));
        List<CityBean> cities = mProvinces.get(mProvinceIndex).getCityList();
        mCityIndex = 0;
        for (int i = 0; i < cities.size(); i++) {
            if (cities.get(i).getName().equals(city)) {
                mCityIndex = i;
            }
        }
        List<DistrictBean> districts = cities.get(mCityIndex).getDistrictList();
        mDistrictIndex = 0;
        for (int i = 0; i < districts.size(); i++) {
            if (districts.get(i).getName().equals(district)) {
                mDistrictIndex = i;
            }
        }
    }

    private int indexOfProvince(String name) {
        for (int i = 0; i < mProvinces.size(); i++) {
            if (mProvinces.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private AlertDialog buildDialog() {
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        mProvincePicker = newPicker("province", mConfig.isProvinceCyclic());
        mCityPicker = newPicker("city", mConfig.isCityCyclic());
        mDistrictPicker = newPicker("district", mConfig.isDistrictCyclic());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        row.addView(mProvincePicker, lp);
        row.addView(mCityPicker, new LinearLayout.LayoutParams(lp));
        row.addView(mDistrictPicker, new LinearLayout.LayoutParams(lp));

        mProvincePicker.setOnValueChangedListener((p, o, n) -> {
            mProvinceIndex = n;
            mCityIndex = 0;
            mDistrictIndex = 0;
            refreshPickers();
        });
        mCityPicker.setOnValueChangedListener((p, o, n) -> {
            mCityIndex = n;
            mDistrictIndex = 0;
            refreshPickers();
        });
        mDistrictPicker.setOnValueChangedListener((p, o, n) -> mDistrictIndex = n);

        return new AlertDialog.Builder(mContext)
                .setTitle("选择地区")
                .setView(row)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", (d, w) -> d.dismiss())
                .create();
    }

    private NumberPicker newPicker(String tag, boolean cyclic) {
        NumberPicker picker = new NumberPicker(mContext);
        picker.setTag(tag);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(cyclic);
        return picker;
    }

    private void refreshPickers() {
        if (mProvincePicker == null) {
            return;
        }
        ProvinceBean p = mProvinces.get(mProvinceIndex);
        CityBean c = p.getCityList().get(mCityIndex);
        String[] provinceNames = new String[mProvinces.size()];
        for (int i = 0; i < provinceNames.length; i++) {
            provinceNames[i] = mProvinces.get(i).getName();
        }
        String[] cityNames = new String[p.getCityList().size()];
        for (int i = 0; i < cityNames.length; i++) {
            cityNames[i] = p.getCityList().get(i).getName();
        }
        String[] districtNames = new String[c.getDistrictList().size()];
        for (int i = 0; i < districtNames.length; i++) {
            districtNames[i] = c.getDistrictList().get(i).getName();
        }
        fill(mProvincePicker, provinceNames, mProvinceIndex, mConfig.isProvinceCyclic());
        fill(mCityPicker, cityNames, mCityIndex, mConfig.isCityCyclic());
        fill(mDistrictPicker, districtNames, mDistrictIndex, mConfig.isDistrictCyclic());
    }

    private static void fill(NumberPicker picker, String[] names, int index, boolean cyclic) {
        // Displayed values are cleared first so a shorter list never overruns the old range.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        picker.setValue(index);
        picker.setWrapSelectorWheel(cyclic);
    }

    private static List<ProvinceBean> loadProvinces(boolean showGAT) {
        List<ProvinceBean> result = new ArrayList<>();
        try (InputStream in = CityPickerView.class.getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                throw new IllegalStateException(DATA_FILE + " is not on the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONArray provinces = new JSONObject(new String(out.toByteArray(),
                    StandardCharsets.UTF_8)).getJSONArray("provinces");
            for (int i = 0; i < provinces.length(); i++) {
                JSONObject po = provinces.getJSONObject(i);
                if (po.optBoolean("gat", false) && !showGAT) {
                    continue;
                }
                ProvinceBean province = new ProvinceBean(po.getString("name"));
                JSONArray cities = po.getJSONArray("cities");
                for (int j = 0; j < cities.length(); j++) {
                    JSONObject co = cities.getJSONObject(j);
                    CityBean city = new CityBean(co.getString("name"));
                    JSONArray districts = co.getJSONArray("districts");
                    for (int k = 0; k < districts.length(); k++) {
                        JSONObject d = districts.getJSONObject(k);
                        city.getDistrictList().add(new DistrictBean(d.getString("name")));
                    }
                    province.getCityList().add(city);
                }
                result.add(province);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
        return result;
    }
}
