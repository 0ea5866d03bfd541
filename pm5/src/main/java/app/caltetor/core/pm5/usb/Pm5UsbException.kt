package app.caltetor.core.pm5.usb

import java.io.IOException

/**
 * A PM5 USB device could not be opened.
 */
class Pm5UsbException(message: String) : IOException(message)
