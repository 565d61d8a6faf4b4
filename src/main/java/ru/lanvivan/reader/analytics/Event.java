/*
 * Fixed set of analytics events, each pairing a category ("Application" or "Reader") with an
 * action name that AnalyticsTracker.trackEvent sends unchanged.
 */
package ru.lanvivan.reader.analytics;

public enum Event {
    APP_LOGOUT("Application", "Logout"),
    APP_FACEBOOK_LOGIN("Application", "FacebookLogin"),
    APP_TWITTER_LOGIN("Application", "TwitterLogin"),
    APP_FACEBOOK_LOGIN_SUCCESS("Application", "FacebookLoginSuccess"),
    APP_TWITTER_LOGIN_SUCCESS("Application", "TwitterLoginSuccess"),
    READER_QUOTE("Reader", "Quote"),
    READER_NOTE("Reader", "Note"),
    READER_FACEBOOK("Reader", "Facebook"),
    READER_TWITTER("Reader", "Twitter"),
    READER_COPY("Reader", "Copy"),
    READER_ADD_TO_LIBRARY("Reader", "AddToLibrary");
    /**
     * Set once by the constructor and only read afterwards through the getters.
     */
    private String category;
    private String action;

    Event(String category, String action) {
        this.category = category;
        this.action = action;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }
}
