// Stand-in for the old Google Analytics SDK's Transaction (no registry serves that SDK).
// The app only passes it through (it never builds one), so it carries nothing.
package com.google.android.apps.analytics;

public class Transaction {
}
