package ru.lanvivan.reader.analytics;

/**
 * Thrown when the analytics tracker is used without an underlying tracker.
 */
public class TrackerNotInitializedException extends RuntimeException {
}
