// Stand-in for the obfuscated Codename One UI layer: EncodedImage, an image that keeps the bytes of its file.
package com.codename1.l;

public class o extends t {
    private final byte[] data;

    o(byte[] data, int width, int height) {
        super(width, height);
        this.data = data;
    }

    public byte[] b() {
        return data;
    }
}
