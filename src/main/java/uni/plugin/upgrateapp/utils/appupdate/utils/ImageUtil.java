/*
 * Static helpers that turn a hex color string, a file path or an image URL into a color int or a
 * Bitmap, with the two image loaders returning null instead of throwing.
 */
package uni.plugin.upgrateapp.utils.appupdate.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public class ImageUtil {
    // "#RRGGBB" 转颜色值
    public static int parseHexColorToInt(String color) {
        // Also accepts #AARRGGBB; unknown formats throw IllegalArgumentException instead of
        // returning a default.
        return Color.parseColor(color);
    }

    // 读取本地图片，失败为 null
    public static Bitmap parsePicFromStorageToBitMap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    // 下载网络图片，失败为 null
    public static Bitmap getImageFromNet(String url) {
        // Blocks on network I/O, so it must run off the main thread; try-with-resources closes the
        // stream on both paths.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("ImageUtil", "图片下载失败: " + url, e);
            return null;
        }
    }
}
