package uni.plugin.upgrateapp.utils.appupdate.utils;

import android.graphics.Bitmap;

public class ImageUtil {
    public static int parseHexColorToInt(String color) { return 0; }
    public static Bitmap parsePicFromStorageToBitMap(String path) { return null; }
    public static Bitmap getImageFromNet(String url) { return null; }
}
