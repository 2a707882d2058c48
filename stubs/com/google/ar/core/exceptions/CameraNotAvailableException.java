// Stand-in for ARCore (the AR device is not rebuilt): its checked CameraNotAvailableException.
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
