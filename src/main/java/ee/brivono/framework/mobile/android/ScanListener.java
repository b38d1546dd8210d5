package ee.brivono.framework.mobile.android;

/**
 * Interface for receiving events from the scanner.
 *
 * @see BarcodeScanner
 */
interface ScanListener {

    /**
     * Invoked when a scan result is returned.
     *
     * @param scanText the text associated with the barcode, "cameraAccessError"
     * if the camera failed, an empty string when the scanner is closed, or null
     * if the result had no text.
     */
    void onScanResult(String scanText);

    /**
     * Invoked when the scanner encounters an error.
     *
     * @param e the exception from the scanner, or null if the error did not
     * arise from an exception.
     */
    void onScanError(Throwable e);
}
