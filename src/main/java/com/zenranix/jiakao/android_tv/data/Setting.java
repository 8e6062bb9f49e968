/*
 * Keeps the app's settings in one lazily created instance. The instance loads every value from a
 * private SharedPreferences file when it is built, and writes values back only when save or
 * saveLastIndex is called. Several values exist as a _1 copy and a _3 copy, and the unsuffixed
 * getters and setters pick one by the current questionStyle, so the style must be set before those
 * accessors are used. Lists and maps are stored as joined strings, or as a string set on newer
 * platforms, and init parses them back. setConfiguration reads a JSON configuration to refresh the
 * two whitelists.
 */
package com.zenranix.jiakao.android_tv.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.util.Log;

import com.zenranix.jiakao.android_tv.utils.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取应用的各种设置信息
 */
public class Setting {
	
	/**
	 * Car style codes run from 0 to 2. getCarStyle reports any stored value outside that range as
	 * CAR_STYLE_SMALL.
	 */
	public final static int CAR_STYLE_SMALL = 0;
	public final static int CAR_STYLE_GOODS = 1;
	public final static int CAR_STYLE_PASSENGER = 2;
	
	/**
	 * Question style code that selects every _1 field. Any other accepted style selects the _3
	 * fields.
	 */
	public final static int QUESTION_STYLE_ONE = 100;
	
	/**
	 * Upper bound of the accepted question style range. setQuestionStyle and getQuestionStyle map
	 * anything outside 100..200 to 100.
	 */
	public final static int QUESTION_STYLE_TOW = 200;
	
	/**
	 * Used by init as the default for mappingVersion when no value has been stored yet.
	 */
	public static final int REMIND_VERSION = 2;
	
	public static final int ONLY_ONCE_VERSION = 2;
	
	/**
	 * Name of the preferences file that every load, save and first-login flag write uses. Renaming
	 * it leaves earlier saved values unread.
	 */
	private final static String PREF_NAME = "setting.db";
	
	/**
	 * Preference key of a one-time boolean flag, not a stored value. init treats a missing key as
	 * true, clears the school and nickname fields, and then stores false.
	 */
	private final static String CHECK_FRIST_LOGIN = "20120125";
	
	private int carStyle;  // 所选车型
	
	private int questionStyle; // 所做试题模式
	
	/**
	 * Persisted by save as a comma-joined string under randomIdList_1, and restored by
	 * stringToList.
	 */
	private List<Integer> randomQuestionIdList_1; // 科目一随机试题id列表
	
	private List<Integer> randomQuestionIdList_3; // 科目三随机试题id列表
	
	private int lastSequenceIndex_1;//上次做题的index
	
	private int lastSequenceIndex_3;//科目三上次做题的index
	
	private int lastRandomIndex_1;//上次随机练习做题的index
	
	private int lastRandomIndex_3;//科目三上次随机练习做题的index
	
	private String province;
	
	private String city;
	
	private String cityCode;//当前城市编码
	
	private String locatedCity; //定位的城市
	
	private String locatedCityCode;//定位城市编码
	
	private int mappingVersion; // 版本变更时的映射版本
	
	private int remindNewVersion; // 唯一提示标示
	
	private int onlyOnceVersion;
	
	private String feedBackTitle;//留言的主题
	
	private String feedBackContent;//留言内容
	
	private String questionUpdateHint;
	
	private String nickname;
	
	private int headImageId;
	
	private String gender;
	
	private int schoolId;
	
	private String schoolPlace;
	
	private boolean sync;
	
	private int userId;
	
	private int screenLight;
	
	private int showDatabaseUpdateMsg;
	
	/**
	 * Maps int keys to int values. Persisted as "key:value" entries, either as a string set or as
	 * one comma-joined string depending on the API level.
	 */
	private HashMap<Integer, Integer> lastQiangHua_1 = new HashMap<Integer, Integer>();
	
	private HashMap<Integer, Integer> lastQiangHua_3 = new HashMap<Integer, Integer>();
	
	private boolean haveEverLoadRankList;
	
	private int lastSelectPage;
	
	private String configuration;
	
	private boolean showMessageTips;
	
	/**
	 * Can be null after init when no whitelist string was stored. Readers of these lists must
	 * allow for that.
	 */
	private ArrayList<String> urlWhiteList;
	
	private ArrayList<String> formInjectWhiteList;
	
	private boolean strengthenAvailable; // 强化模式是否启用
	
	/**
	 * Sets defaults and then calls init, which overwrites every one of these from preferences. For
	 * province and city, init applies its own fallback instead of these assignments.
	 */
	private Setting(){
		carStyle = CAR_STYLE_SMALL;
		questionStyle = QUESTION_STYLE_ONE;
		lastSequenceIndex_1 = 0;
		lastSequenceIndex_3 = 0;
		lastRandomIndex_1 = 0;
		lastRandomIndex_3 = 0;
		province = "北京";
		city = "北京";
		init();
	}
	/**
	 * Created only by getInstance, and stays the same object afterwards.
	 */
	private static Setting setting = null;
	
	/**
	 * The first call builds the instance, which runs init. That reads the preferences through
	 * MyApplication.getInstance(), so the application object must already exist.
	 */
	public static Setting getInstance(){
		if(setting == null){
			setting = new Setting();
		}
		return setting;
	}
	/**
	 * 将列表转换成逗号分隔的字符串
	 * @param list
	 * @return
	 */
	private static String listToString(List<Integer> list){
		// Joins the list with commas, so [3, 7, 12] becomes "3,7,12". An empty list gives "".
		if(!MiscUtils.isEmpty(list)){
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < list.size(); ++ i){
				if(i > 0)
					sb.append(",");
				sb.append(list.get(i));
			}
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * 将字符串转换成列表 用逗号隔开
	 * @param string
	 * @return
	 */
	private static List<Integer> stringToList(String string){
		// Reverses listToString, so "3,7,12" becomes [3, 7, 12]. An empty input yields an empty
		// list rather than null. A piece that is not an integer makes Integer.valueOf throw
		// NumberFormatException.
		List<Integer> list = new ArrayList<Integer>();
		if(!MiscUtils.isEmpty(string)){
			String[] temps = string.split(",");
			for(String temp : temps){
				list.add(Integer.valueOf(temp));
			}
			return list;
		}
		return list;
	}
	
	/**
	 * 保存用户上次做题的下标
	 * @return
	 */
	public boolean saveLastIndex(){
		// Writes only the four progress indices, which is lighter than a full save. commit writes
		// synchronously and returns whether the write succeeded.
		SharedPreferences sharedPreferences = MyApplication.getInstance().
												getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		Editor editor = sharedPreferences.edit();
		editor.putInt("lastSequenceIndex_1", lastSequenceIndex_1);
		editor.putInt("lastSequenceIndex_3", lastSequenceIndex_3);
		editor.putInt("lastRandomIndex_1", lastRandomIndex_1);
		editor.putInt("lastRandomIndex_3", lastRandomIndex_3);
		return editor.commit();
	}
	
	/**
	 * Writes every persisted field in one editor, so they are committed together. Returns commit's
	 * success flag. screenLight is not among the written fields.
	 */
	public boolean save(){
		SharedPreferences sharedPreferences = MyApplication.getInstance().
												getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		Editor editor = sharedPreferences.edit();
		editor.putInt("carStyle", carStyle);
		editor.putInt("questionStyle", questionStyle);
		editor.putString("randomIdList_1", listToString(randomQuestionIdList_1));
		editor.putString("randomIdList_3", listToString(randomQuestionIdList_3));
		editor.putInt("lastSequenceIndex_1", lastSequenceIndex_1);
		editor.putInt("lastSequenceIndex_3", lastSequenceIndex_3);
		editor.putInt("lastRandomIndex_1", lastRandomIndex_1);
		editor.putInt("lastRandomIndex_3", lastRandomIndex_3);
		// Always stored empty, so on a later load init cannot use area as the province/city
		// fallback. An empty pair then falls back to 北京.
		editor.putString("area", "");
		editor.putString("feedBackTitle", feedBackTitle);
		editor.putString("feedBackContent", feedBackContent);
		editor.putString("questionUpdateHint", questionUpdateHint);
		editor.putString("nickname", nickname);
		editor.putInt("headImageId", headImageId);
		editor.putString("gender", gender);
		editor.putInt("schoolId", schoolId);
		editor.putString("schoolPlace", schoolPlace);
		editor.putBoolean("sync", sync);
		editor.putInt("userId", userId);
		editor.putString("province", province);
		editor.putString("city", city);
		editor.putString("cityCode", cityCode);
		editor.putString("locatedCity", locatedCity);
		editor.putString("locatedCityCode", locatedCityCode);
		editor.putInt("mappingVersion", mappingVersion);
		editor.putInt("remindNewVersion", remindNewVersion);
		editor.putInt("onlyOnceVersion", onlyOnceVersion);
		// The key is showUpdateDatabaseMsg, not the field's name. init reads the same key, so both
		// places must change together.
		editor.putInt("showUpdateDatabaseMsg", showDatabaseUpdateMsg);
		// On API 11 and higher the maps are stored as string sets, otherwise as one joined string
		// under the same key. init checks the same condition, so on any one device the format read
		// matches the format written.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			editor.putStringSet("qiangHua_1", getLastQianghuaSetFromMap(lastQiangHua_1));
			editor.putStringSet("qiangHua_3", getLastQianghuaSetFromMap(lastQiangHua_3));
		} else {
			editor.putString("qiangHua_1", getLastQianghuaStringFromMap(lastQiangHua_1));
			editor.putString("qiangHua_3", getLastQianghuaStringFromMap(lastQiangHua_3));
		}
		editor.putBoolean("haveEverLoadRankList", haveEverLoadRankList);
		editor.putInt("lastSelectPage", lastSelectPage);
		editor.putString("configuration", configuration);
		editor.putBoolean("showMessageTips", showMessageTips);
		editor.putString("urlWhiteList", whiteListToString(urlWhiteList));
		editor.putString("formInjectWhiteList", whiteListToString(formInjectWhiteList));
		editor.putBoolean("strengthenAvailable", strengthenAvailable);
		return editor.commit();
	}
	
	/**
	 * Runs once from the constructor. It pulls each field from the preferences file, using a
	 * default where a key is missing.
	 */
	private void init(){
		SharedPreferences sharedPreferences = 
				MyApplication.getInstance().
					getSharedPreferences(PREF_NAME, 
							Context.MODE_PRIVATE);
		carStyle = sharedPreferences.getInt("carStyle", CAR_STYLE_SMALL);
		questionStyle = sharedPreferences.getInt("questionStyle", QUESTION_STYLE_ONE);
		randomQuestionIdList_1 = stringToList(sharedPreferences.getString("randomIdList_1", ""));
		randomQuestionIdList_3 = stringToList(sharedPreferences.getString("randomIdList_3", ""));
		lastSequenceIndex_1 = sharedPreferences.getInt("lastSequenceIndex_1", 0);
		lastSequenceIndex_3 = sharedPreferences.getInt("lastSequenceIndex_3", 0);
		lastRandomIndex_1 = sharedPreferences.getInt("lastRandomIndex_1", 0);
		lastRandomIndex_3 = sharedPreferences.getInt("lastRandomIndex_3", 0);
		// Read only as a fallback for a missing province or city. It is not kept in a field.
		String area = sharedPreferences.getString("area", "");
		
		province = sharedPreferences.getString("province", "");
		city = sharedPreferences.getString("city", "");
		cityCode = sharedPreferences.getString("cityCode", "");
		
		// If either province or city is empty, both are replaced together, first by area and
		// otherwise by 北京. The pair therefore never ends up half filled.
		if(MiscUtils.isEmpty(province) || MiscUtils.isEmpty(city)){
			if(MiscUtils.isNotEmpty(area)){
				province = area;
				city = area;
			}else{
				province = "北京";
				city = "北京";
			}
		}
		
		feedBackContent = sharedPreferences.getString("feedBackContent", "");
		feedBackTitle = sharedPreferences.getString("feedBackTitle", "");
		questionUpdateHint = sharedPreferences.getString("questionUpdateHint", "");
		nickname = sharedPreferences.getString("nickname", "");
		// Defaults: head image 1, gender 男, schoolId -1, sync true. The -1 value is the same one
		// the first-login reset uses.
		headImageId = sharedPreferences.getInt("headImageId", 1);
		gender = sharedPreferences.getString("gender", "男");
		schoolId =  sharedPreferences.getInt("schoolId", -1);
		schoolPlace = sharedPreferences.getString("schoolPlace", "");
		locatedCity = sharedPreferences.getString("locatedCity", "");
		locatedCityCode = sharedPreferences.getString("locatedCityCode", "");
		sync = sharedPreferences.getBoolean("sync", true);
		userId = sharedPreferences.getInt("userId", 0);
		mappingVersion = sharedPreferences.getInt("mappingVersion", REMIND_VERSION);
		remindNewVersion = sharedPreferences.getInt("remindNewVersion", 0);
		onlyOnceVersion = sharedPreferences.getInt("onlyOnceVersion", 0);
		showDatabaseUpdateMsg = sharedPreferences.getInt("showUpdateDatabaseMsg", -1);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// A null default is passed. getLastQiangHuaMapFromSet turns null into an empty map, so
			// these fields are never null after init.
			lastQiangHua_1 = getLastQiangHuaMapFromSet(sharedPreferences.getStringSet("qiangHua_1", null));
			lastQiangHua_3 = getLastQiangHuaMapFromSet(sharedPreferences.getStringSet("qiangHua_3", null));
		} else {
			lastQiangHua_1 = getLastQiangHuaMapFromString(sharedPreferences.getString("qiangHua_1", null));
			lastQiangHua_3 = getLastQiangHuaMapFromString(sharedPreferences.getString("qiangHua_3", null));
		}
		
		haveEverLoadRankList = sharedPreferences.getBoolean("haveEverLoadRankList", false);
		
		// The flag defaults to true, so this branch runs only until the false value below has been
		// committed.
		if(sharedPreferences.getBoolean(CHECK_FRIST_LOGIN, true)){
			schoolId = -1;
			schoolPlace = "";
			nickname = "";
			// Committed at once, separately from save, so the reset happens once even if save is
			// never called afterwards.
			sharedPreferences.edit().putBoolean(CHECK_FRIST_LOGIN, false).commit();
		}
		lastSelectPage = sharedPreferences.getInt("lastSelectPage", -1);
		
		// Not read from preferences, so it resets to -1 on every start. getScreenLight then
		// returns -0.01f until setScreenLight is called.
		screenLight = -1;
		
		configuration = sharedPreferences.getString("configuration", "");
		showMessageTips = sharedPreferences.getBoolean("showMessageTips", false);
		
		// Each list comes back from a comma-joined string. An empty stored string gives null
		// rather than an empty list.
		urlWhiteList = getWhiteListFromString(sharedPreferences.getString("urlWhiteList", ""));
		formInjectWhiteList = getWhiteListFromString(sharedPreferences.getString("formInjectWhiteList", ""));
		strengthenAvailable= sharedPreferences.getBoolean("strengthenAvailable", false);
	}
	
	public int getOnlyOnceVersion() {
		return onlyOnceVersion;
	}
	public void setOnlyOnceVersion(int onlyOnceVersion) {
		this.onlyOnceVersion = onlyOnceVersion;
	}
	public boolean isSync() {
		return sync;
	}
	public void setSync(boolean sync) {
		this.sync = sync;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	/**
	 * @return the nickname
	 */
	public String getNickname() {
		return nickname;
	}
	/**
	 * @param nickname the nickname to set
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	/**
	 * @return the headImageId
	 */
	public int getHeadImageId() {
		return headImageId;
	}
	/**
	 * @param headImageId the headImageId to set
	 */
	public void setHeadImageId(int headImageId) {
		this.headImageId = headImageId;
	}
	/**
	 * @return the gender
	 */
	public String getGender() {
		return gender;
	}
	/**
	 * @param gender the gender to set
	 */
	public void setGender(String gender) {
		this.gender = gender;
	}
	/**
	 * @return the schoolId
	 */
	public int getSchoolId() {
		return schoolId;
	}
	/**
	 * @param schoolId the schoolId to set
	 */
	public void setSchoolId(int schoolId) {
		this.schoolId = schoolId;
	}
	/**
	 * @return the schoolPlace
	 */
	public String getSchoolPlace() {
		return schoolPlace;
	}
	/**
	 * @param schoolPlace the schoolPlace to set
	 */
	public void setSchoolPlace(String schoolPlace) {
		this.schoolPlace = schoolPlace;
	}
	/**
	 * @return the questionUpdateHint
	 */
	public String getQuestionUpdateHint() {
		return questionUpdateHint;
	}
	/**
	 * @param questionUpdateHint the questionUpdateHint to set
	 */
	public void setQuestionUpdateHint(String questionUpdateHint) {
		this.questionUpdateHint = questionUpdateHint;
	}
	/**
	 * 获取所选的省份
	 * @return
	 */
	public String getProvince() {
		return province;
	}
	/**
	 * 获取所选的城市
	 * @return
	 */
	public String getCity() {
		return city;
	}
	/**
	 * 设置所选的省
	 * @param province
	 */
	public void setProvince(String province) {
		this.province = province;
	}
	/**
	 * 设置所选的市
	 * @param city
	 */
	public void setCity(String city) {
		this.city = city;
	}
	/**
	 * 设置所选的省份和城市
	 * @param province
	 * @param city
	 */
	public void setArea(String province,String city){
		// Updates nothing unless both values are non-empty, so a partial area is ignored instead
		// of splitting the pair.
		if(!MiscUtils.isEmpty(province) && !MiscUtils.isEmpty(city)){
			this.province = province;
			this.city = city;
		}
	}
	/**
	 * 获取所选车型的类型
	 * @return
	 */
	public int getCarStyle(){
		// Clamps on read without changing the field. A stored 5 is reported as 0 but is saved back
		// as 5.
		if(carStyle >= CAR_STYLE_SMALL && carStyle <= CAR_STYLE_PASSENGER)
			return carStyle;
		return 0;
	}
	/**
	 * 设置所选车型的类型
	 * @param carStyle
	 */
	public void setCarStyle(int carStyle){
		this.carStyle = carStyle;
	}

	/**
	 *  当选择随机模式练习时，获取随机排列的试题id列表
	 * @return
	 */
	public List<Integer> getRandomQuestionIdList(){
		// Compares the raw field. A style of 200, or any other value besides 100, returns the _3
		// list.
		if(questionStyle == QUESTION_STYLE_ONE)
			return randomQuestionIdList_1;
		else
			return randomQuestionIdList_3;
	}
	
	/**
	 * 当选择随机模式时，保存已排列的随机试题id
	 * @param randomQuestionIdList
	 */
	public void setRandomQuestionIdList(List<Integer> randomQuestionIdList) {
		// Stores the caller's list reference itself, without copying it, into the copy chosen by
		// the current style.
		if(questionStyle == QUESTION_STYLE_ONE)
			randomQuestionIdList_1 = randomQuestionIdList;
		else
			randomQuestionIdList_3 = randomQuestionIdList;
	}
	
	/**
	 * 获取用户反馈内容的主题
	 * @return
	 */
	public String getFeedBackTitle() {
		return feedBackTitle;
	}
	
	/**
	 * 设置用户反馈内容的主题
	 * @param feedBackTitle
	 */
	public void setFeedBackTitle(String feedBackTitle) {
		this.feedBackTitle = feedBackTitle;
	}
	
	/**
	 * 获取用户留言的具体内容
	 * @return
	 */
	public String getFeedBackContent() {
		return feedBackContent;
	}
	
	/**
	 * 设置用户留言的具体内容
	 * @param feedBackContent
	 */
	public void setFeedBackContent(String feedBackContent) {
		this.feedBackContent = feedBackContent;
	}
	public int getMappingVersion() {
		return mappingVersion;
	}
	public void setMappingVersion(int mappingVersion) {
		this.mappingVersion = mappingVersion;
	}
	public int getRemindNewVersion() {
		return remindNewVersion;
	}
	public void setRemindNewVersion(int remindNewVersion) {
		this.remindNewVersion = remindNewVersion;
	}
	/**
	 * @return the screenLight
	 */
	public float getScreenLight() {
		// Converts a percentage to a fraction. For example, 80 gives 0.8f.
		return screenLight*1f/100f;
	}
	/**
	 * @param screenLight the screenLight to set
	 */
	public void setScreenLight(int screenLight) {
		this.screenLight = screenLight;
	}
	public int getShowDatabaseUpdateMsg() {
		return showDatabaseUpdateMsg;
	}
	public void setShowDatabaseUpdateMsg(int showDatabaseUpdateMsg) {
		this.showDatabaseUpdateMsg = showDatabaseUpdateMsg;
	}
	public String getCityCode() {
		return cityCode;
	}
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	
	public boolean isHaveEverLoadRankList() {
		return haveEverLoadRankList;
	}
	public void setHaveEverLoadRankList(boolean haveEverLoadRankList) {
		this.haveEverLoadRankList = haveEverLoadRankList;
	}
	
	public int getQuestionStyle(){
		// Clamps when read. A raw value of 50 or 300 reads as 100, though setQuestionStyle already
		// clamps on write.
		if(questionStyle > QUESTION_STYLE_TOW || questionStyle < QUESTION_STYLE_ONE)
			return QUESTION_STYLE_ONE;
		return questionStyle;
	}
	
	/**
	 * 设置做题模式：100代表科目一
	 * 				  200代表科目三
	 * @param questionStyle
	 */
	public void setQuestionStyle(int questionStyle) {
		// Values inside 100..200 other than the two named codes are kept as they are. The
		// accessors then route them to the _3 fields.
		if(questionStyle > QUESTION_STYLE_TOW || questionStyle < QUESTION_STYLE_ONE)
			this.questionStyle = QUESTION_STYLE_ONE;
		else
			this.questionStyle = questionStyle;
	}
	
	/**
	 * 获取上次做题或模拟考试进入的时候做到的题，从0开始
	 * @return
	 */
	public int getLastSequenceIndex() {
		// Indices count from 0. The style in force at call time picks the subject.
		if(questionStyle == QUESTION_STYLE_ONE)
			return lastSequenceIndex_1;
		else
			return lastSequenceIndex_3;
	}
	/**
	 * 设置上次做题或模拟考试进入的时候做到的题，从0开始
	 * @param lastSequenceIndex
	 */
	public void setLastSequenceIndex(int lastSequenceIndex) {
		if(questionStyle == QUESTION_STYLE_ONE)
			this.lastSequenceIndex_1 = lastSequenceIndex;
		else
			this.lastSequenceIndex_3 = lastSequenceIndex;
	}
	
	/**
	 * 获取上次模拟练习或者模拟考试的随机顺序序号
	 * @return the lastRandomIndex
	 */
	public int getLastRandomIndex() {
		// Chosen the same way as getLastSequenceIndex: style 100 reads the _1 copy, and anything
		// else reads the _3 copy.
		if(questionStyle == QUESTION_STYLE_ONE)
			return lastRandomIndex_1;
		else
			return lastRandomIndex_3;
	}
	/**
	 * 设置上次模拟练习或者模拟考试的随机顺序序号
	 * @param lastRandomIndex the lastRandomIndex to set
	 */
	public void setLastRandomIndex(int lastRandomIndex) {
		if(questionStyle == QUESTION_STYLE_ONE)
			this.lastRandomIndex_1 = lastRandomIndex;
		else
			this.lastRandomIndex_3 = lastRandomIndex;
	}
	public void setLocatedCity(String locatedCity) {
		this.locatedCity = locatedCity;
	}
	public String getLocatedCityCode() {
		return locatedCityCode;
	}
	public void setLocatedCityCode(String locatedCityCode) {
		this.locatedCityCode = locatedCityCode;
	}
	
	/**
	 * 将HashMap转化成HashSet便于存放
	 * 
	 * @param map
	 * @return 
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private HashSet<String> getLastQianghuaSetFromMap(HashMap<Integer, Integer> map) {
		// Each entry becomes "key:value", so {5→2} gives {"5:2"}. A null map yields an empty set.
		HashSet<String> set = new HashSet<String>();
		if (map != null) {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				int key = entry.getKey();
				int value = entry.getValue();
				set.add(String.valueOf(key)+":"+value);
			}
			return set;
		}
		else
			return set;
	}
	
	
	/**
	 * 将HashMap转化成逗号分隔的字符串便于存放
	 * 
	 * @param map
	 * @return 
	 */
	private String getLastQianghuaStringFromMap(HashMap<Integer, Integer> map) {
		// Gives entries such as "5:2,9:4" in HashMap iteration order. The trailing comma is
		// removed only when at least one entry was appended, and a null or empty map gives "".
		StringBuilder sb = new StringBuilder();
		if (map != null && map.size() > 0) {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				int key = entry.getKey();
				int value = entry.getValue();
				sb.append(String.valueOf(key)+":"+value);
				sb.append(",");
			}
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}
	
	/**
	 * 获取薄弱点
	 * 
	 * @param qiangHuaData
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private HashMap<Integer, Integer> getLastQiangHuaMapFromSet(Set<String> qiangHuaData) {
		// Splits each "key:value" item on the colon. An item that does not split into exactly two
		// parts is skipped. A null set yields an empty map.
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		if (qiangHuaData != null) {
			for (String item : qiangHuaData) {
				String[] values = item.split(":");
				if (values.length == 2) {
					map.put(MiscUtils.parseInt(values[0]), MiscUtils.parseInt(values[1]));
				}
			}
			return map;
		} else {
			return map;
		}
	}
	
	/**
	 * 获取薄弱点
	 * 
	 * @param qiangHuaData
	 * @return
	 */
	private HashMap<Integer, Integer> getLastQiangHuaMapFromString(String qiangHuaData) {
		// Splits first on commas, then each item on the colon, with the same two-part rule as the
		// set form. An empty or null input yields an empty map.
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		if (MiscUtils.isNotEmpty(qiangHuaData)) {
			 String[] items = qiangHuaData.split(",");
			 for (String item : items) {
				 String[] values = item.split(":");
				 if (values.length == 2) {
					 map.put(MiscUtils.parseInt(values[0]), MiscUtils.parseInt(values[1]));
				 }
			 }
			return map;
		} else {
			return map;
		}
	}
	
	public HashMap<Integer, Integer> getLastQiangHua() {
		// The current style picks the map. Callers that change the returned map change the stored
		// one directly.
		return isSubjectOne() ? lastQiangHua_1 : lastQiangHua_3;
	}
	
	public HashMap<Integer, Integer> getLastQiangHua_1() {
		return lastQiangHua_1;
	}
	public void setLastQiangHua(HashMap<Integer, Integer> lastQiangHua) {
		if (isSubjectOne()) {
			this.lastQiangHua_1 = lastQiangHua;
		} else {
			this.lastQiangHua_3 = lastQiangHua;
		}
	}
	
	public void setLastQiangHua_1(HashMap<Integer, Integer> lastQiangHua_1) {
		this.lastQiangHua_1 = lastQiangHua_1;
	}
	
	public HashMap<Integer, Integer> getLastQiangHua_3() {
		return lastQiangHua_3;
	}
	public void setLastQiangHua_3(HashMap<Integer, Integer> lastQiangHua_3) {
		this.lastQiangHua_3 = lastQiangHua_3;
	}
	/**
	 * Tests the raw field against 100. Both the qianghua accessors and the style-routed accessors
	 * rely on this same test.
	 */
	public boolean isSubjectOne() {
		return questionStyle == QUESTION_STYLE_ONE;
	}
	public int getLastSelectPage() {
		return lastSelectPage;
	}
	public void setLastSelectPage(int lastSelectPage) {
		this.lastSelectPage = lastSelectPage;
	}
	public String getConfiguration() {
		return configuration;
	}
	/**
	 * Keeps the raw JSON and rebuilds both whitelists from it. A list is replaced only when its
	 * parse result is non-empty, so a configuration that lacks the lists keeps the previous ones.
	 * None of this is persisted until save.
	 */
	public void setConfiguration(String conf) {
		this.configuration = conf;
		ArrayList<String> urlList = getWhiteList(conf, "webview_openwindow_whitelist");
		ArrayList<String> formList = getWhiteList(conf, "webview_forminject_whitelist");
		Log.i("info", "urlWhiteList: " + MiscUtils.isNotEmpty(urlList));
		Log.i("info", "formInjectWhiteList: " + MiscUtils.isNotEmpty(formList));
		if (MiscUtils.isNotEmpty(urlList)) {
			urlWhiteList = urlList;
		}
		if (MiscUtils.isNotEmpty(formList)) {
			formInjectWhiteList = formList;
		}
	}
	public boolean isShowMessageTips() {
		return showMessageTips;
	}
	public void setShowMessageTips(boolean showMessageTips) {
		this.showMessageTips = showMessageTips;
	}
	public ArrayList<String> getFormInjectWhiteList() {
		return formInjectWhiteList;
	}
	
	/**
	 * Returns null for an empty conf, otherwise the array stored at data.<whiteListName>. If that
	 * entry is empty, a built-in default array is parsed instead. Any exception is printed, and
	 * the list built so far is returned, which may be empty or partial.
	 */
	private ArrayList<String> getWhiteList(String conf, String whiteListName) {
		ArrayList<String> whiteList = null;
		if (MiscUtils.isNotEmpty(conf)) {
			whiteList = new ArrayList<String>();
			try {
				JSONObject jsonObj = new JSONObject(conf);
				JSONObject dataObj = jsonObj.optJSONObject("data");
				String whiteListStr = dataObj.optString(whiteListName);
				if (MiscUtils.isEmpty(whiteListStr)) {
					whiteListStr = "[\".*alpha-host\\.example.*\",\".*beta-host\\.example.*\",\".*gamma-host\\.example.*\"]";
				}
				JSONArray array = new JSONArray(whiteListStr);
				if (array != null) {
					for (int i=0; i<array.length(); i++) {
						whiteList.add(array.getString(i));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return whiteList;
	}
	/**
	 * Joins the entries with commas and drops the trailing one, so ["a", "b"] gives "a,b". This
	 * round-trips only entries without commas, because getWhiteListFromString splits on every
	 * comma.
	 */
	private String whiteListToString(ArrayList<String> whiteList) {
		StringBuilder whiteListStr = new StringBuilder();
		if (MiscUtils.isNotEmpty(whiteList)) {
			for (String str : whiteList) {
				whiteListStr.append(str);
				whiteListStr.append(",");
			}
			whiteListStr.deleteCharAt(whiteListStr.length()-1);
		}
		return whiteListStr.toString();
	}
	
	/**
	 * Splits on commas with no trimming or parsing. An empty or null string gives null instead of
	 * a list.
	 */
	private ArrayList<String> getWhiteListFromString(String whiteStr) {
		ArrayList<String> whiteList = null;
		if (MiscUtils.isNotEmpty(whiteStr)) {
			whiteList = new ArrayList<String>();
			String[] split = whiteStr.split(",");
			for (String str : split) {
				whiteList.add(str);
			}
		}
		return whiteList;
	}
	public boolean isStrengthenAvailable() {
		return strengthenAvailable;
	}
	public void setStrengthenAvailable(boolean strengthenAvailable) {
		this.strengthenAvailable = strengthenAvailable;
	}
	
}
