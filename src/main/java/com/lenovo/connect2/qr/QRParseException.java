/*
 * Checked exception with no message or cause, thrown when QRInfo.parse rejects its input.
 */
package com.lenovo.connect2.qr;

public class QRParseException extends Exception {

}
