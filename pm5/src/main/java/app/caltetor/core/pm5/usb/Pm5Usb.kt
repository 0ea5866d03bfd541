package app.caltetor.core.pm5.usb

import kotlinx.coroutines.withContext
import org.hid4java.HidDevice
import org.hid4java.HidManager
import org.hid4java.HidServicesSpecification
import org.hid4java.ScanMode

/**
 * USB discovery and connect for the PM5: enumerates the HID devices with [VENDOR_ID] on the
 * bus and opens one as a [UsbHidIo].
 *
 * Every native HID call runs on [HidThread]'s dispatcher via [withContext].
 */
object Pm5Usb {
    const val VENDOR_ID = 0x17A4

    /**
     * Created on first use. Auto start, background reading and scanning are off, so devices are
     * enumerated only when [attached] asks.
     */
    private val services by lazy {
        HidServicesSpecification().also {
            it.isAutoStart = false
            it.isAutoDataRead = false
            it.scanMode = ScanMode.NO_SCAN
        }.let(HidManager::getHidServices)
    }

    /**
     * An attached PM5 HID device: just the identity needed to list and open it.
     */
    data class Device(
        val path: String,
        val productId: Int,
        val product: String?,
        val serialNumber: String?,
        internal val hid: HidDevice,
    )

    /**
     * The HID devices currently attached whose vendor is [VENDOR_ID].
     */
    suspend fun attached(): List<Device> = withContext(HidThread.dispatcher) {
        services.attachedHidDevices
            .filter { it.vendorId == VENDOR_ID }
            .map { Device(it.path, it.productId, it.product, it.serialNumber, it) }
    }

    /**
     * Open [device] as a [UsbHidIo]. Throws [Pm5UsbException] if the device is not open and
     * cannot be opened.
     */
    suspend fun open(device: Device, timeoutMs: Int = 1000): UsbHidIo = withContext(HidThread.dispatcher) {
        // An already open device is reused as is. Only a failed open() throws, and "access denied"
        // is reported when the library gives no message.
        if (!device.hid.isOpen && !device.hid.open()) {
            throw Pm5UsbException("cannot open ${device.path}: ${device.hid.lastErrorMessage ?: "access denied"}")
        }
        UsbHidIo(Hid4javaPort(device.hid), timeoutMs = timeoutMs)
    }

    /** The udev rule bundled as a resource, meant to be installed as [UDEV_RULE_FILE]. */
    val UDEV_RULE: String by lazy {
        // Throws NullPointerException on first access if the resource is not packaged.
        Pm5Usb::class.java.getResource("/app/caltetor/core/pm5/usb/70-caltetor-pm5.rules")!!
            .readBytes().toString(Charsets.UTF_8)
    }

    /**
     * Must match the file name of the resource read by [UDEV_RULE].
     */
    const val UDEV_RULE_FILE = "70-caltetor-pm5.rules"
}
