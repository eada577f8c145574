/*
 * Static string helpers used across the instance controller. They join path-like parts with one
 * separator at each join, split a config path at its first run of plain path characters, and print
 * epoch milliseconds as timestamps. They also mask access key and expiry values in presigned URLs
 * before logging, truncate with an ellipsis, and convert between strings, UTF-8 byte arrays and
 * byte buffers. No method keeps mutable state; the shared formatter and pattern are immutable and
 * can be used from any thread.
 */
package aws157.instancecontroller.util;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StringUtils {

  /**
   * No zone is set on the formatter, so times print in Joda's default time zone.
   */
  private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern(
                                                                             "yyyy-MM-dd HH:mm:ss");
  /**
   * Matches one run of letters, digits, underscore, slash or hyphen; a dot, star or bracket ends
   * the run.
   */
  private static final Pattern NONREGEX_STRING_PATH_PATTERN = Pattern.compile("[a-zA-Z0-9_/-]+");
  private static final String[] EMPTY_ARRAY = new String[0];

  public static boolean isNullOrEmpty(String str){
    return (str == null) || str.isEmpty();
  }

  /**
   * If option includes regular expressions, only names before the regex are considered
   * valid to determine the key of this option.
   * @param logConfigPath
   * @return {validName, regex}, or an empty array if no valid name is found
   */
  public static String[] splitIntoRegexNonRegexParts(String logConfigPath) {
    // find() takes the first run anywhere, so any characters before it are dropped; e.g.
    // "logs/app.*\.log" gives {"logs/app", ".*\.log"}, and an empty input or one with no such
    // character gives the empty array.
    Matcher namePathMatcher = NONREGEX_STRING_PATH_PATTERN.matcher(logConfigPath);
    if (namePathMatcher.find()) {
      return new String[] {logConfigPath.substring(namePathMatcher.start(), namePathMatcher.end()),
                           logConfigPath.substring(namePathMatcher.end())};
    }
    // All input are invalid if namePathMatcher fails.
    return EMPTY_ARRAY;
  }

  /**
   * Formats epoch milliseconds, e.g. 0 prints "1970-01-01 00:00:00" when the default zone is UTC.
   */
  public static String getTimeStr(long milliseconds) {
    return FORMATTER.print(milliseconds);
  }

  public static String getCurTimeStr() {
    long curTime = System.currentTimeMillis();
    return getTimeStr(curTime);
  }

  public static String join(char separator, String... parts) {
    // Null or zero parts give null, not an empty string.
    if (parts == null || parts.length < 1) {
      return null;
    }
    String result = parts[0];
    for (int idx = 1; idx < parts.length; ++idx) {
      // Separator handling applies only when both sides are non-empty; an empty part is appended
      // as is and leaves result unchanged.
      if (!isNullOrEmpty(parts[idx]) && !isNullOrEmpty(result)) {
        // Both sides carry the separator, so one is dropped: join('/', "a/", "/b") gives "a/b".
        if (parts[idx].charAt(0) == separator && result.charAt(result.length() - 1) == separator) {
          result = result.substring(0, result.length() - 1);
        }
        // Neither side carries it, so one is added: join('/', "a", "b") gives "a/b".
        if (parts[idx].charAt(0) != separator && result.charAt(result.length() - 1) != separator) {
          result += separator;
        }
      }

      result += parts[idx];
    }
    return result;
  }

  public static List<String> transformLowercase(Collection<String> strings){
    // Iterables.transform is lazy; copying into a new ArrayList applies toLowerCase, which uses
    // the default locale, once per element and detaches the result from the source collection.
    Iterable<String> allLowercase = Iterables.transform(strings, new Function<String, String>() {
      @Nullable
      @Override
      public String apply(@Nullable String input) {
        return input.toLowerCase();
      }
    });
    return Lists.newArrayList(allLowercase);
  }

  /**
   * Given a list, converts it to a newline separated string equivalent.
   */
  public static String formatReport(List<?> items) {
    StringBuilder sb = new StringBuilder();
    for (Object line : items) {
      // Each item gets a leading newline and three spaces, so [a, b] gives "\n   a\n   b" and an
      // empty list gives "".
      sb.append(String.format("\n   %s", line));
    }
    return sb.toString();
  }

  public static String getLoggablePreSignedUrlString(String stringWithPresignedUrl) {
    if (isNullOrEmpty(stringWithPresignedUrl)) {
      return "";
    }
    String replacementString = "***";
    // Replaces the whole key=value pair, not only the value: "?AWSAccessKeyId=AB12&Expires=99"
    // becomes "?***&***".
    return stringWithPresignedUrl.replaceAll("AWSAccessKeyId=[A-Z0-9a-z]*", replacementString).replaceAll(
        "Expires=[0-9]*", replacementString);
  }

  public static String getLoggablePreSignedUrlString(List<String> s3PresignedUrls) {
    if (s3PresignedUrls == null || s3PresignedUrls.size() == 0) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    for (String url : s3PresignedUrls) {
      builder.append(getLoggablePreSignedUrlString(url));
      builder.append(",");
    }
    // The list is non-empty here, so a trailing comma always exists and becomes the closing
    // bracket: ["u1","u2"] gives "[u1,u2]".
    builder.setCharAt(builder.length() - 1, ']');
    return builder.toString();
  }

  public static String truncate(String s, int maxLength){
    // A longer string keeps maxLength minus three characters plus "...", so the result is exactly
    // maxLength long: ("abcdefgh", 6) gives "abc...".
    if (s.length() > maxLength) {
      final int ellipsisLength = 3;
      return s.substring(0, maxLength - ellipsisLength) + "...";
    } else {
      return s;
    }
  }

  public static String fromUTF8ByteBuffer(ByteBuffer byteBuffer){
    // Decodes the buffer's entire backing array obtained through array().
    return new String(byteBuffer.array(), StandardCharsets.UTF_8);
  }

  public static ByteBuffer toUTF8ByteBuffer(String string){
    return ByteBuffer.wrap(string.getBytes(StandardCharsets.UTF_8));
  }

  public static String fromUTF8ByteArray(byte[] bytes){
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static boolean equals(String str1, String str2) {
    // True when both are null or both hold the same characters.
    return org.apache.commons.lang.StringUtils.equals(str1, str2);
  }

}
