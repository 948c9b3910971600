/*
 * Model is the base for model classes. Its lookup hooks throw a RuntimeException unless a subclass
 * supplies its own. The static hooks can only be hidden, not overridden, so a call made through
 * Model itself always throws.
 */
package com.heyzap.android.model;

public class Model {
    
    public static String getEndpoint() {
        throw new RuntimeException("You must override getEndpoint in model classes.");
    }
    public static String getQueryParam() {
        throw new RuntimeException("You must override getQueryParam in model classes.");
    }
    public static String getJsonObjectName() {
        throw new RuntimeException("You must override getJsonObjectName in model classes.");
    }
    public static String getObjectKeyName() {
        throw new RuntimeException("You must override getObjectKeyName in model classes.");
    }
    public String getKey() {
        throw new RuntimeException("You must override getKey in model classes.");
    }
    
    /**
     * Both callbacks do nothing, so a subclass overrides only the ones it needs.
     */
    public static class OnRefreshListener {
        /*
         * Just inherit from this class and you can intercept your callbacks to
         * do what you want
         */
        public void onSuccess(Model model) {
        };
        public void onFailure(Model model) {};
    }


}
