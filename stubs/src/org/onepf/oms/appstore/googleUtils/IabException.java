// Stand-in for the OpenIAB library's IabException (no registry serves that library).
// A checked exception with a message; the billing stand-in throws it from consume().
package org.onepf.oms.appstore.googleUtils;

public class IabException extends Exception {
    private static final long serialVersionUID = 1L;

    public IabException(String message) {
        super(message);
    }
}
