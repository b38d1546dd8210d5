/*
 * Builds nativedata/ image paths, appending .png unless already present.
 */
package ee.brivono.framework.mobile.data;

public class NativeResources {
     public static String getNativeImagePath(String name) {
        return "nativedata/" + name + (name.endsWith(".png") ? "" : ".png"); 
    }

    /**
     * The index precedes the name: "logo" with 2 gives nativedata/2logo.png.
     */
    public static String getIndexedNativeImagePath(String name, int i) {
        return "nativedata/" + i + name + (name.endsWith(".png") ? "" : ".png");
    }
   
}
