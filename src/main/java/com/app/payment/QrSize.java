package com.app.payment;

/**
 * The two density-dependent QR sizes: the image size and the size asked from the QR code service.
 */
public class QrSize {

    private final int imageSize;
    private final int requestSize;

    public QrSize(int imageSize, int requestSize) {
        this.imageSize = imageSize;
        this.requestSize = requestSize;
    }

    public int getImageSize() {
        return imageSize;
    }

    public int getRequestSize() {
        return requestSize;
    }
}
