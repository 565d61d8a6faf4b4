/*
 * Builds analytics events, each a fixed name plus a JSON object of properties filled in by its
 * subclass constructor through the chainable put. getProperties merges those properties over a
 * caller's super properties into a new object, leaving both sources unchanged. The nested classes
 * fix each event's name and restrict property values to small enums, booleans or free strings.
 */
package ru.lanvivan.reader.mixpanel;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: a name and its properties. Null arguments are kept as JSON nulls.
 */
public abstract class MixpanelEvent {

    /**
     * Subscription period shared by the initiated and successful subscription events; its constant
     * name becomes the "Type" value.
     */
    public enum SUBSCRIPTION_TYPE { month, year }

    private final String name;
    /**
     * Filled only during construction through put, and read on every getProperties call.
     */
    private final JSONObject properties = new JSONObject();

    protected MixpanelEvent(String name) {
        this.name = name;
    }

    /**
     * Returns this so subclass constructors can chain several puts in one statement, as
     * Autentication does with Source and Context.
     */
    protected MixpanelEvent put(String key, Object value) {
        try {
            // Every non-null value is stored as its toString text, so the enum constant month
            // becomes the string "month" and a boolean true becomes "true", never a JSON boolean.
            properties.put(key, value == null ? JSONObject.NULL : value.toString());
        } catch (JSONException e) {
            // a key is never null here
        }
        return this;
    }

    public String getName() {
        return name;
    }

    /** The event's properties over the given super properties. */
    public JSONObject getProperties(JSONObject superProperties) {
        JSONObject all = new JSONObject();
        try {
            // Super properties are copied first and the event's own properties second, so a shared
            // key takes the event's value: super {"Context":"x"} plus an event Context of search
            // gives "search".
            for (JSONObject source : new JSONObject[] { superProperties, properties }) {
                for (Iterator<String> keys = source.keys(); keys.hasNext();) {
                    String key = keys.next();
                    all.put(key, source.get(key));
                }
            }
        } catch (JSONException e) {
            // keys come from the objects themselves
        }
        return all;
    }

    /**
     * Shared base for the two authentication outcomes; its protected constructor lets only
     * subclasses pick the event name.
     */
    public static class Autentication extends MixpanelEvent {
        public enum SOURCE { Email, Phone, Login }
        public enum CONTEXT { login, registration }

        protected Autentication(String name, SOURCE source, CONTEXT context) {
            super(name);
            // Source is put before Context, and both may be null, stored as JSON nulls.
            put("Source", source).put("Context", context);
        }
    }

    public static class AuthenticationSuccessfull extends Autentication {
        public AuthenticationSuccessfull(SOURCE source, CONTEXT context) {
            super("Authentication Successful", source, context);
        }
    }

    public static class AuthenticationFailed extends Autentication {
        public AuthenticationFailed(SOURCE source, CONTEXT context, String reason) {
            super("Authentication Failed", source, context);
            // Reason is added after the base constructor has already set Source and Context.
            put("Reason", reason);
        }
    }

    public static class UserLanded extends MixpanelEvent {
        public UserLanded(boolean logged) {
            super("User Landed");
            // The flag is stored as the text "true" or "false".
            put("Logged In", logged);
        }
    }

    public static class PleaseSubscribeScreenShown extends MixpanelEvent {
        public PleaseSubscribeScreenShown() {
            super("Please Subscribe Screen Shown");
        }
    }

    public static class PaidBookNoteShown extends MixpanelEvent {
        public PaidBookNoteShown() {
            super("Paid Book Note Shown");
        }
    }

    public static class AddingToLibrary extends MixpanelEvent {
        /**
         * Allowed places where a book was added; the constant name is sent as the Context value.
         */
        public enum CONTEXT { search, reader }

        public AddingToLibrary(CONTEXT context) {
            super("Adding To Library");
            put("Context", context);
        }
    }

    public static class AppRated extends MixpanelEvent {
        public enum Type { like, dislike }

        public AppRated(Type type) {
            super("App Rated");
            // The like or dislike constant becomes the Type text.
            put("Type", type);
        }
    }

    public static class RaterPopupShown extends MixpanelEvent {
        public RaterPopupShown() {
            super("Rater Popup Shown");
        }
    }

    public static class FeedbackSent extends MixpanelEvent {
        public FeedbackSent() {
            super("Feedback Sent");
        }
    }

    public static class PopupSkipped extends MixpanelEvent {
        public PopupSkipped() {
            super("Popup Skipped");
        }
    }

    public static class SearchActivated extends MixpanelEvent {
        public enum CONTEXT { library }

        public SearchActivated(CONTEXT context) {
            super("Search Activated");
            put("Context", context);
        }
    }

    public static class NothingFoundPageShown extends MixpanelEvent {
        public NothingFoundPageShown(String query) {
            super("Nothing Found Page Shown");
            // The raw query text is sent as given, null included.
            put("Query", query);
        }
    }

    public static class SubscriptionButtonPressed extends MixpanelEvent {
        public enum CONTEXT { settings }

        public SubscriptionButtonPressed(CONTEXT context) {
            super("Subscription Button Pressed");
            put("Context", context);
        }
    }

    public static class SubscriptionInitiated extends MixpanelEvent {
        /**
         * Each subscription event declares its own PAYMENT_METHOD enum, so values are not shared
         * across the three event classes.
         */
        public enum PAYMENT_METHOD { Android }
        public enum CONTEXT { settings, preview, book_start }

        public SubscriptionInitiated(SUBSCRIPTION_TYPE type, PAYMENT_METHOD method, CONTEXT context) {
            super("Subscription Initiated");
            // Three chained puts give Type, Payment Method and Context in one object.
            put("Type", type).put("Payment Method", method).put("Context", context);
        }
    }

    public static class SubscriptionFailed extends MixpanelEvent {
        public enum PAYMENT_METHOD { Android }

        public SubscriptionFailed(PAYMENT_METHOD method, String message) {
            super("Subscription Failed");
            // Message holds the free-text failure description supplied by the caller.
            put("Payment Method", method).put("Message", message);
        }
    }

    public static class SubscriptionSuccessful extends MixpanelEvent {
        public enum PAYMENT_METHOD { Android }

        public SubscriptionSuccessful(SUBSCRIPTION_TYPE type, PAYMENT_METHOD method) {
            super("Subscription Successful");
            put("Type", type).put("Payment Method", method);
        }
    }

    public static class TOSScreenShown extends MixpanelEvent {
        public TOSScreenShown() {
            super("TOS Screen Shown");
        }
    }

    public static class ResetPasswordInitiated extends MixpanelEvent {
        public ResetPasswordInitiated() {
            super("Reset Password Initiated");
        }
    }

    public static class ResetPasswordLaunched extends MixpanelEvent {
        public ResetPasswordLaunched() {
            super("Reset Password Launched");
        }
    }

    public static class ResetPasswordError extends MixpanelEvent {
        public ResetPasswordError(String reason) {
            super("Reset Password Error");
            put("Reason", reason);
        }
    }

    public static class ScreenShown extends MixpanelEvent {
        public ScreenShown(String screenName) {
            super("Screen Shown");
            // The screen name is passed straight through as the Screen property.
            put("Screen", screenName);
        }
    }

    public static class ReaderShown extends MixpanelEvent {
        public enum CONTEXT { Android }

        public ReaderShown(boolean loggedIn, CONTEXT context, boolean paid) {
            super("Reader Shown");
            // Both booleans are stored as text, and Context is the single Android constant or
            // null.
            put("Logged In", loggedIn).put("Context", context).put("Paid", paid);
        }
    }
}
