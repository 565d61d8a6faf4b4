/*
 * Lists the modes that AuthManager.setAuthMode can be asked to select.
 */
package ru.lanvivan.reader.api3.auth;

public enum AuthMode {
    VK,
    FACEBOOK,
    TWITTER,
    SIMPLE
}
