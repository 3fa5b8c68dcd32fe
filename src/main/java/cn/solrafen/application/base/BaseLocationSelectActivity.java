/*
 * Base for activities that pick a province, city and district from a JSON asset. initProvinceDatas
 * parses the file into an array of provinces and three maps chained by name: province to cities,
 * city to districts, district to zipcode. It then preselects the first province, city and
 * district. Subclasses read the maps and the mCurrent* fields. Because keys are names, a later
 * city or district with the same name as an earlier one replaces its entry.
 */
package cn.solrafen.application.base;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 省市区选择的数据: 从 assets/province_data.json 读取
 * (格式: [{"name":省, "city":[{"name":市, "district":[{"name":区, "zipcode":邮编}]}]}])
 */
public abstract class BaseLocationSelectActivity extends BaseActivity {

	/** 省数据文件 (assets) */
	private static final String PROVINCE_DATA_FILE = "province_data.json";

	/** 所有省 */
	protected String[] mProvinceDatas;
	/** key - 省, value - 市 */
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/** key - 市, value - 区 */
	protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
	/** key - 区, value - 邮编 */
	protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();

	/** 当前省的名称 */
	protected String mCurrentProviceName;
	/** 当前市的名称 */
	protected String mCurrentCityName;
	/** 当前区的名称 */
	protected String mCurrentDistrictName = "";
	/** 当前区的邮政编码 */
	protected String mCurrentZipCode = "";

	/**
	 * 解析省市区数据; 当前省、市、区、邮编设为各自的第一项
	 */
	protected void initProvinceDatas() {
		// Cleared so repeated calls do not mix in entries from an earlier parse.
		mCitisDatasMap.clear();
		mDistrictDatasMap.clear();
		mZipcodeDatasMap.clear();
		try {
			JSONArray provinces = new JSONArray(readAsset(PROVINCE_DATA_FILE));
			mProvinceDatas = new String[provinces.length()];
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject province = provinces.getJSONObject(i);
				String provinceName = province.getString("name");
				mProvinceDatas[i] = provinceName;

				JSONArray cities = province.getJSONArray("city");
				String[] cityNames = new String[cities.length()];
				for (int j = 0; j < cities.length(); j++) {
					JSONObject city = cities.getJSONObject(j);
					String cityName = city.getString("name");
					cityNames[j] = cityName;

					JSONArray districts = city.getJSONArray("district");
					String[] districtNames = new String[districts.length()];
					for (int k = 0; k < districts.length(); k++) {
						JSONObject district = districts.getJSONObject(k);
						districtNames[k] = district.getString("name");
						// A district without "zipcode" maps to "".
						mZipcodeDatasMap.put(districtNames[k], district.optString("zipcode", ""));
					}
					mDistrictDatasMap.put(cityName, districtNames);
				}
				mCitisDatasMap.put(provinceName, cityNames);
			}
		} catch (IOException e) {
			// On a read or parse error the province array becomes empty, but the maps may keep
			// entries parsed before the failure. The current names then keep their previous
			// values.
			Log.e(TAG, "读取省市区数据失败", e);
			mProvinceDatas = new String[0];
		} catch (JSONException e) {
			Log.e(TAG, "解析省市区数据失败", e);
			mProvinceDatas = new String[0];
		}

		if (mProvinceDatas.length > 0) {
			mCurrentProviceName = mProvinceDatas[0];
			String[] cities = mCitisDatasMap.get(mCurrentProviceName);
			if (cities != null && cities.length > 0) {
				mCurrentCityName = cities[0];
				String[] districts = mDistrictDatasMap.get(mCurrentCityName);
				if (districts != null && districts.length > 0) {
					mCurrentDistrictName = districts[0];
					mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
				}
			}
		}
	}

	private String readAsset(String fileName) throws IOException {
		InputStream input = getAssets().open(fileName);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = input.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Decoding happens only after all bytes are collected, so a multi-byte UTF-8 character
			// split across two 4096-byte reads stays intact.
			return out.toString("UTF-8");
		} finally {
			input.close();
		}
	}
}
