/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.app.payment;

public class ValidationException extends Exception {

    public ValidationException() {
    }

}
