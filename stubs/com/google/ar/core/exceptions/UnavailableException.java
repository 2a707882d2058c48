// Stand-in for ARCore (the AR device is not rebuilt): its checked UnavailableException.
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {
}
