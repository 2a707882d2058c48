// Stand-in for ARCore (the AR device is not rebuilt): its checked NotYetAvailableException.
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
}
