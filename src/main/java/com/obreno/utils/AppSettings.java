/*
 * Keeps account and agreement state in shared preferences through Prefs: saved login, password and
 * user id, plus the agreement version the user accepted. The fields loggedOut and
 * currentLicenseVersion live only in memory for the process. needsAuthorization combines them. It
 * is true when credentials are incomplete, after logout, or when currentLicenseVersion is newer
 * than the stored accepted version.
 */
package com.obreno.utils;

import com.obreno.web.StoreInternetManager;

public class AppSettings extends Prefs {

    public static int currentLicenseVersion = 0;

    public static void setCurrentLicenseVersion(int version){
        currentLicenseVersion = version;
    }

    public static void setNeedFindOut(String value){
        putString("isNeedFindOut", value);
    }

    public static void saveCredentials(String login, String password, String userId){
        // All three must be non-empty; otherwise nothing is stored and loggedOut keeps its value.
        if(DisplayUtils.isEmpty(login) || DisplayUtils.isEmpty(password) || DisplayUtils.isEmpty(userId))
            return;

        putString("login", login);
        putString("pass", password);
        putString("userId", userId);
        loggedOut = false;
   }

    public static void saveLicenseAgreementVersion(int version){
        // Keyed by user id, so each account keeps its own accepted version; without a saved id the
        // key gets an empty suffix.
        putString("licenseAgreementVersion" + AppSettings.getCredentials().getUserId(), String.valueOf(version));
    }

    public static boolean hasSavedCredentials(){
        String login = getString("login", ""),
                password = getString("pass", ""),
                userId = getString("userId", "");
        return !DisplayUtils.isEmpty(login) && !DisplayUtils.isEmpty(password) && !DisplayUtils.isEmpty(userId);
    }

    /*Признак выхода из аккаунта: становится true в logout()
    * и сбрасывается в false при сохранении учётных данных*/
    public static boolean loggedOut = false;

    /**
     * Only sets the in-memory flag and clears the store's dictionaries; saved credentials stay in
     * preferences, so hasSavedCredentials still returns true.
     */
    public static void logout(){
        loggedOut = true;
        StoreInternetManager.getInstance().setDictionaries(null);
    }

    public static Credentials getCredentials(){

        String login = getString("login", ""),
                password = getString("pass", ""),
                userId = getString("userId", "");
        return new Credentials(login, password, userId);
    }

    public static Credentials getCredentialsWithoutUserId(){
        String login = getString("login", ""),
                password = getString("pass", "");
        return new Credentials(login, password, "");
    }

    //Сохранены логин и пароль, но нет userId
    public static boolean needsUserIdLookup(){
        String login = getString("login", ""),
                password = getString("pass", ""),
                userId = getString("userId", "");

        // True only when the id is missing but both login and password are present.
        return DisplayUtils.isEmpty(userId) && !DisplayUtils.isEmpty(login) && !DisplayUtils.isEmpty(password);
    }

    public static String getNeedFindOut(){
        return getString("isNeedFindOut", "yes");
    }

    // Версия пользовательского соглашения, принятого пользователем
    public static String getLicenseAgreementVersion(){
        return getString("licenseAgreementVersion" + AppSettings.getCredentials().getUserId(), "0");
    }

    public static boolean isLicenseAgreementOutdated(){
        // The stored value defaults to "0", so any positive current version counts as outdated
        // until one is saved; a non-numeric stored value throws NumberFormatException.
        return currentLicenseVersion > Integer.valueOf(getLicenseAgreementVersion());
    }

    // Перед покупкой нужно войти в аккаунт или принять новое пользовательское соглашение
    public static boolean needsAuthorization(){
        return !hasSavedCredentials() || loggedOut || isLicenseAgreementOutdated();
    }

    public static class Credentials{

        private final String login;
        private final String password;
        private final String userId;

        public Credentials(String login, String password, String userId){
            this.login = login;
            this.password = password;
            this.userId = userId;
        }

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }

        public String getUserId() {
            // Lower-cased, so ids that differ only in case map to the same agreement key; null
            // becomes an empty string.
            return userId == null ? "" : userId.toLowerCase();
        }
    }

}
