/*
 * Four distinct integer request codes, 1 to 4: contents, barcode scan, payment required, payment
 * suggested.
 */
package ru.lanvivan.reader;

public class RequestCode {
    public static final int TABLE_OF_CONTENTS = 1;
    public static final int SCAN_BARCODE = 2;
    public static final int PAYMENT_REQUIRED = 3;
    public static final int PAYMENT_SUGGESTED = 4;

}
