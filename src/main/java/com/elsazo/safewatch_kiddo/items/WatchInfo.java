/*
 * Serializable bag of one watch's settings and latest readings, read and written through one
 * getter and setter per field. The constructor gives every field except wifiNetworks a non-null
 * default and nests fresh Steps, RollNumber, Dnd and Position objects. The getters hand out those
 * same objects, so changes made through them show up in this instance. Strings default to empty or
 * to runs of '0', and most ints default to 0. No method checks or converts values, and the
 * timezone field is reachable through two getter/setter pairs.
 */
package com.elsazo.safewatch_kiddo.items;

import java.io.Serializable;
import java.util.ArrayList;

public class WatchInfo implements Serializable {

    /**
     * Starts as three '0' characters, and setSmsNotifications accepts any string unchanged.
     */
    private String smsNotifications;
    /**
     * Starts as nine '0' characters and is stored as text, not as a number.
     */
    private String mailNotifications;
    /**
     * This int flag is separate from dndMode, so setting one leaves the other as it is.
     */
    private int dndModeActive;
    private String remind;
    /**
     * phonebook_1 to phonebook_4 are four independent strings with no link to one another, and
     * each starts empty.
     */
    private String phonebook_2;
    private String whitelist_1;
    private String whitelist_2;
    /**
     * sossms, lowBatterysms and watchRemovedsms are separate int flags that all default to 0 and
     * are set independently.
     */
    private int sossms;
    private int lowBatterysms;
    private int watchRemovedsms;
    /**
     * Free text, and nothing here parses it as a date.
     */
    private String lastDateInfo;
    /**
     * Starts at -1, while the other readings and counters start at 0.
     */
    private int gsmSignalStrength;
    private int gpsSatelites;
    private double currentSpeed;
    private int watchBarrety;
    private int flowers;
    /**
     * Read and written by both getTimeZone/setTimeZone and getTimezone/setTimezone, and all four
     * act on this one field.
     */
    private int timezone;
    /**
     * Initialised here and again in the constructor, both times to the empty string.
     */
    private String id = "";
    /**
     * The only field the constructor leaves unset, so it is null on a new instance.
     */
    private ArrayList<WifiInfo> wifiNetworks;
    private String safeZoneWifi;
    /**
     * Like steps, rols and dndMode, this is replaced by a fresh object in every new WatchInfo, so
     * two new instances do not share these objects.
     */
    private Position currentPosition;
    private Steps steps;
    private RollNumber rols;
    private String safeZone2;
    private String msisdn;
    /**
     * Held as a String, not a number, and never parsed here.
     */
    private String speed_limit;
    /**
     * lang and language are two distinct fields with their own accessors, so setting one leaves
     * the other unchanged.
     */
    private String lang;
    private int online;
    private String nickname;
    private int weight;
    private int height;
    private String gender;
    private String birthDate;
    private String safe_zone_1;
    private String walktime;
    private String silencetime;
    private String slave_number;
    private String language;
    private String phonebook_1;
    private String message;
    /**
     * One of four int fields with a non-zero default, together with gsmSignalStrength (-1), api
     * (1) and profile (2).
     */
    private int interval;
    private int pedometer;
    private String sleeptime;
    private String center_number;
    /**
     * sos_1 to sos_3 are three separate strings, each empty by default and stored unchecked.
     */
    private String sos_1;
    private String sos_2;
    private String sos_3;
    /**
     * wristModeActive, batterySaveModeActive and sleepModeActive are exposed as
     * getWristMode/setWristMode, getBatterySaveMode/setBatterySaveMode and
     * getSleepMode/setSleepMode, without the "Active" suffix.
     */
    private int wristModeActive;
    private int batterySaveModeActive;
    private int sleepModeActive;
    private Dnd dndMode;
    private int autoAnswerModeActive;
    private int api;
    private int profile;
    private int ringtone;
    private String phonebook_3;
    private String phonebook_4;
    private int necklaceMode;

    /**
     * Gives every field except wifiNetworks a defined value, so most readers never meet null on a
     * new instance.
     */
    public WatchInfo() {
        smsNotifications = "000";
        mailNotifications = "000000000";
        dndModeActive = 0;
        remind = "";
        phonebook_2 = "";
        whitelist_1 = "";
        whitelist_2 = "";
        sossms = 0;
        lowBatterysms = 0;
        watchRemovedsms = 0;
        lastDateInfo = "";
        gsmSignalStrength = -1;
        gpsSatelites = 0;
        currentSpeed = 0.0;
        watchBarrety = 0;
        flowers = 0;
        timezone = 0;
        id = "";
        // Each nested object comes from its own no-argument constructor, so the step and rollover
        // counts start at zero and dndMode starts with status 0.
        currentPosition = new Position();
        steps = new Steps();
        rols = new RollNumber();
        safeZone2 = "";
        msisdn = "";
        speed_limit = "";
        lang = "";
        online = 0;
        nickname = "";
        weight = 0;
        height = 0;
        gender = "";
        birthDate = "";
        safe_zone_1 = "";
        walktime = "";
        silencetime = "";
        slave_number = "";
        language = "";
        phonebook_1 = "";
        message = "";
        interval = 60;
        pedometer = 0;
        sleeptime = "";
        center_number = "";
        sos_1 = "";
        sos_2 = "";
        sos_3 = "";
        wristModeActive = 0;
        batterySaveModeActive = 0;
        sleepModeActive = 0;
        dndMode = new Dnd();
        autoAnswerModeActive = 0;
        api = 1;
        safeZoneWifi = "";
        profile = 2;
        ringtone = 0;
        phonebook_3 = "";
        phonebook_4 = "";
        necklaceMode = 0;
    }

    public String getSmsNotifications() {
        return smsNotifications;
    }

    public void setSmsNotifications(String smsNotifications) {
        this.smsNotifications = smsNotifications;
    }

    public String getMailNotifications() {
        return mailNotifications;
    }

    public void setMailNotifications(String mailNotifications) {
        this.mailNotifications = mailNotifications;
    }

    public int getDndModeActive() {
        return dndModeActive;
    }

    public void setDndModeActive(int dndModeActive) {
        this.dndModeActive = dndModeActive;
    }

    public String getRemind() {
        return remind;
    }

    public void setRemind(String remind) {
        this.remind = remind;
    }

    public String getPhonebook_2() {
        return phonebook_2;
    }

    public void setPhonebook_2(String phonebook_2) {
        this.phonebook_2 = phonebook_2;
    }

    public String getWhitelist_1() {
        return whitelist_1;
    }

    public void setWhitelist_1(String whitelist_1) {
        this.whitelist_1 = whitelist_1;
    }

    public String getWhitelist_2() {
        return whitelist_2;
    }

    public void setWhitelist_2(String whitelist_2) {
        this.whitelist_2 = whitelist_2;
    }

    public int getSossms() {
        return sossms;
    }

    public void setSossms(int sossms) {
        this.sossms = sossms;
    }

    public int getLowBatterysms() {
        return lowBatterysms;
    }

    public void setLowBatterysms(int lowBatterysms) {
        this.lowBatterysms = lowBatterysms;
    }

    public int getWatchRemovedsms() {
        return watchRemovedsms;
    }

    public void setWatchRemovedsms(int watchRemovedsms) {
        this.watchRemovedsms = watchRemovedsms;
    }

    public String getLastDateInfo() {
        return lastDateInfo;
    }

    public void setLastDateInfo(String lastDateInfo) {
        this.lastDateInfo = lastDateInfo;
    }

    public int getGsmSignalStrength() {
        return gsmSignalStrength;
    }

    public void setGsmSignalStrength(int gsmSignalStrength) {
        this.gsmSignalStrength = gsmSignalStrength;
    }

    public int getGpsSatelites() {
        return gpsSatelites;
    }

    public void setGpsSatelites(int gpsSatelites) {
        this.gpsSatelites = gpsSatelites;
    }

    /**
     * The only floating-point field, defaulting to 0.0.
     */
    public double getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(double currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public int getWatchBarrety() {
        return watchBarrety;
    }

    public void setWatchBarrety(int watchBarrety) {
        this.watchBarrety = watchBarrety;
    }

    public int getFlowers() {
        return flowers;
    }

    public void setTimeZone(int timeZone) {
        this.timezone = timeZone;
    }

    public int getTimeZone() {
        return timezone;
    }

    public void setFlowers(int flowers) {
        this.flowers = flowers;
    }

    /**
     * Returns the held object itself, so changes made through the returned reference show up in
     * this WatchInfo without a call to setCurrentPosition.
     */
    public Position getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Stores the reference as given, so passing null drops the default object and later
     * getCurrentPosition calls return null.
     */
    public void setCurrentPosition(Position currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Shares the reference in the same way as getCurrentPosition. For example,
     * getSteps().setTodaySteps(5) makes a later getSteps().getTodaySteps() return 5.
     */
    public Steps getSteps() {
        return steps;
    }

    public void setSteps(Steps steps) {
        this.steps = steps;
    }

    /**
     * Returns the shared RollNumber, so updating its counts through this reference updates this
     * instance.
     */
    public RollNumber getRols() {
        return rols;
    }

    public void setRols(RollNumber rols) {
        this.rols = rols;
    }

    /**
     * Duplicate accessors of timezone. For example, setTimeZone(2) followed by getTimezone()
     * returns 2.
     */
    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public String getSafeZone2() {
        return safeZone2;
    }

    public void setSafeZone2(String safeZone2) {
        this.safeZone2 = safeZone2;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getSpeed_limit() {
        return speed_limit;
    }

    public void setSpeed_limit(String speed_limit) {
        this.speed_limit = speed_limit;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getSafe_zone_1() {
        return safe_zone_1;
    }

    public void setSafe_zone_1(String safe_zone_1) {
        this.safe_zone_1 = safe_zone_1;
    }

    public String getWalktime() {
        return walktime;
    }

    public void setWalktime(String walktime) {
        this.walktime = walktime;
    }

    public String getSilencetime() {
        return silencetime;
    }

    public void setSilencetime(String silencetime) {
        this.silencetime = silencetime;
    }

    public String getSlave_number() {
        return slave_number;
    }

    public void setSlave_number(String slave_number) {
        this.slave_number = slave_number;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getPhonebook_1() {
        return phonebook_1;
    }

    /**
     * The parameter is named phonebook, but it always writes phonebook_1.
     */
    public void setPhonebook_1(String phonebook) {
        this.phonebook_1 = phonebook;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns 60 until setInterval is called.
     */
    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getPedometer() {
        return pedometer;
    }

    public void setPedometer(int pedometer) {
        this.pedometer = pedometer;
    }

    public String getSleeptime() {
        return sleeptime;
    }

    public void setSleeptime(String sleeptime) {
        this.sleeptime = sleeptime;
    }

    public String getCenter_number() {
        return center_number;
    }

    public void setCenter_number(String center_number) {
        this.center_number = center_number;
    }

    public String getSos_1() {
        return sos_1;
    }

    public void setSos_1(String sos_1) {
        this.sos_1 = sos_1;
    }

    public String getSos_2() {
        return sos_2;
    }

    public void setSos_2(String sos_2) {
        this.sos_2 = sos_2;
    }

    public String getSos_3() {
        return sos_3;
    }

    public void setSos_3(String sos_3) {
        this.sos_3 = sos_3;
    }

    public int getWristMode() {
        return wristModeActive;
    }

    public void setWristMode(int wristMode) {
        this.wristModeActive = wristMode;
    }

    public int getBatterySaveMode() {
        return batterySaveModeActive;
    }

    public void setBatterySaveMode(int batterySaveMode) {
        this.batterySaveModeActive = batterySaveMode;
    }

    public int getSleepMode() {
        return sleepModeActive;
    }

    public void setSleepMode(int sleepMode) {
        this.sleepModeActive = sleepMode;
    }

    /**
     * Returns the shared Dnd object, whose status is kept separately from the int dndModeActive
     * and is not synchronised with it.
     */
    public Dnd getDndMode() {
        return dndMode;
    }

    public void setDndMode(Dnd dndMode) {
        this.dndMode = dndMode;
    }

    public int getAutoAnswerModeActive() {
        return autoAnswerModeActive;
    }

    public void setAutoAnswerModeActive(int autoAnswerModeActive) {
        this.autoAnswerModeActive = autoAnswerModeActive;
    }

    public int getApi() {
        return api;
    }

    public void setApi(int api) {
        this.api = api;
    }

    /**
     * Returns 2 on a new instance.
     */
    public int getProfile() {
        return profile;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public int getRingtone() {
        return ringtone;
    }

    public void setRingtone(int ringtone) {
        this.ringtone = ringtone;
    }

    public String getPhonebook_3() {
        return phonebook_3;
    }

    public void setPhonebook_3(String phonebook_3) {
        this.phonebook_3 = phonebook_3;
    }

    public String getPhonebook_4() {
        return phonebook_4;
    }

    public void setPhonebook_4(String phonebook_4) {
        this.phonebook_4 = phonebook_4;
    }

    /**
     * Returns the list itself, or null before any setWifiNetworks call, so callers that iterate it
     * must check for null first.
     */
    public ArrayList<WifiInfo> getWifiNetworks() {
        return wifiNetworks;
    }

    /**
     * Keeps the caller's list, not a copy, so later edits by the caller appear here too.
     */
    public void setWifiNetworks(ArrayList<WifiInfo> wifiNetworks) {
        this.wifiNetworks = wifiNetworks;
    }

    public String getSafeZoneWifi() {
        return safeZoneWifi;
    }

    public void setSafeZoneWifi(String safeZoneWifi) {
        this.safeZoneWifi = safeZoneWifi;
    }

    /**
     * Starts empty and is non-null unless setId(null) is called.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getNecklaceMode() {
        return necklaceMode;
    }

    public void setNecklaceMode(int necklaceMode) {
        this.necklaceMode = necklaceMode;
    }
}
