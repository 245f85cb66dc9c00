package app.util;

import android.text.TextUtils;
import android.util.Log;

public class EmojiFilter {
    /**
     * @param str 判断字符串中是否含有emoji表情
     * @return true：含有
     */
    public static boolean containsEmoji(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        int len = str.length();

        // Checks UTF-16 units one at a time, so each half of a surrogate pair (0xD800 to 0xDFFF)
        // counts on its own.
        for (int i = 0; i < len; i++) {
            char codePoint = str.charAt(i);

            if (isEmojiChar(codePoint)) {
                return true;
            }
        }

        return false;
    }

    public static String removeEmoji(String str) {
        if (!containsEmoji(str)) {
            return str;
        }
        Log.e("jj", "字符串中含有emoji表情");
        // 到这里铁定包含
        StringBuilder buf = null;

        int len = str.length();

        for (int i = 0; i < len; i++) {
            char codePoint = str.charAt(i);

            // Keeps the chars that isEmojiChar does not flag, so the output is the input
            // without the flagged chars.
            if (!isEmojiChar(codePoint)) {
                if (buf == null) {
                    buf = new StringBuilder(str.length());
                }

                buf.append(codePoint);
            }
        }

        // Reached when every char was flagged, so nothing remains.
        if (buf == null) {
            return "";
        } else {
            return buf.toString();
        }

    }

    /**
     * Returns true for chars outside the listed ranges, which are treated as emoji; 0x2618 is
     * singled out from the allowed range.
     */
    private static boolean isEmojiChar(char codePoint) {
        if ((codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF) && (codePoint != 0x2618)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))) {
            return false;
        }

        return true;
    }
}
