package kr.or.pridazo.folderplayer4me.utils;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders names as people read them: runs of digits by their value, the rest as text, so
 * "Track 2" comes before "Track 10".
 */
public class AlphaNumericStringComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        int i1 = 0, i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            String chunk1 = getChunk(s1, i1);
            String chunk2 = getChunk(s2, i2);
            i1 += chunk1.length();
            i2 += chunk2.length();

            int result;
            if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
                result = new BigInteger(chunk1).compareTo(new BigInteger(chunk2));
            } else {
                result = chunk1.compareToIgnoreCase(chunk2);
            }
            if (result != 0) {
                return result;
            }
        }
        return (s1.length() - i1) - (s2.length() - i2);
    }

    // A run of digits, or a run of anything else, starting at index.
    private String getChunk(String s, int index) {
        boolean digit = Character.isDigit(s.charAt(index));
        int end = index + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digit) {
            end++;
        }
        return s.substring(index, end);
    }
}
