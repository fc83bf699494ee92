/*
 * Builds the spelling one character at a time with pinyin4j under a fixed output format, falling
 * back to the character itself whenever the library gives no spelling.
 */
package com.io.sdchain.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese characters in lowercase pinyin without tones ("张三" gives "zhangsan"); other
 * characters are kept. The result is never empty: null or "" gives "#".
 */
public class PinyinUtils {

    public static String toPinyin(String text) {
        if (text == null || text.isEmpty()) {
            return "#";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // With WITH_V, pinyin4j writes ü as "v", so every spelling stays plain ASCII letters.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder result = new StringBuilder();
        // A character outside the Basic Multilingual Plane arrives as two separate halves; neither
        // gets a spelling, so both are appended unchanged and the pair survives.
        for (char c : text.toCharArray()) {
            String[] spellings = null;
            try {
                spellings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            // A character with several readings yields several spellings, and only the first is
            // used.
            result.append(spellings != null && spellings.length > 0 ? spellings[0] : String.valueOf(c));
        }
        return result.toString();
    }
}
