/*
 * Reads text in the java.util.Properties line format but decodes the bytes with a chosen charset,
 * GBK by default, instead of the ISO-8859-1 that Properties.load assumes. load reads one logical
 * line at a time and joins continued lines with the help of continueLine. It then splits the key
 * from the value and unescapes both with loadConvert before putting them into the caller's
 * Properties.
 */
package com.ralsarex.toptea.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class NativeProperties
{
  private static final String whiteSpaceChars = " \t\r\n\f";
  private static final String keyValueSeparators = "=: \t\r\n\f";
  private static final String strictKeyValueSeparators = "=:";
  
  /**
   * Only static methods; no instances.
   */
  private NativeProperties() {}
  
  public static void load(InputStream in, Properties properties)
    throws IOException
  {
    load(in, properties, "GBK");
  }
  
  public static void load(InputStream in, Properties properties, String encoding)
    throws IOException
  {
    // The stream is read to its end but never closed here, so the caller keeps ownership of it.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
    for (;;)
    {
      String line = reader.readLine();
      if (line == null) {
        return;
      }
      if (line.length() <= 0) {
        continue;
      }
      int len = line.length();
      int keyStart;
      // Skips leading whitespace; a line of only whitespace leaves keyStart at len and is ignored.
      for (keyStart = 0; (keyStart < len) && (" \t\r\n\f".indexOf(line.charAt(keyStart)) != -1); keyStart++) {}
      if (keyStart != len)
      {
        int firstChar = line.charAt(keyStart);
        // skip comment lines starting with '#' or '!'
        if ((firstChar != 35) && (firstChar != 33))
        {
          // Joins continuations: the trailing backslash is cut, leading whitespace of the next
          // line is stripped and the two are concatenated, so a line k=a\ followed by "   b"
          // becomes k=ab; at end of input the empty next line just drops the backslash.
          while (continueLine(line))
          {
            String nextLine = reader.readLine();
            if (nextLine == null) {
              nextLine = "";
            }
            String loppedLine = line.substring(0, len - 1);
            int startIndex;
            for (startIndex = 0; (startIndex < nextLine.length()) && (" \t\r\n\f".indexOf(nextLine.charAt(startIndex)) != -1); startIndex++) {}
            nextLine = nextLine.substring(startIndex, nextLine.length());
            line = new String(loppedLine + nextLine);
            len = line.length();
          }
          int separatorIndex;
          // The key ends at the first unescaped '=', ':' or whitespace; a backslash skips the
          // character after it, so in a\:b=c the key is a\:b, which loadConvert turns into a:b.
          for (separatorIndex = keyStart; separatorIndex < len; separatorIndex++)
          {
            int currentChar = line.charAt(separatorIndex);
            if (currentChar == 92)
            {
              separatorIndex++;
            }
            else
            {
              if ("=: \t\r\n\f".indexOf(currentChar) != -1) {
                break;
              }
            }
          }
          int valueIndex;
          // The value starts after whitespace, at most one '=' or ':', and more whitespace; for "k
          // = = v" that leaves "= v".
          for (valueIndex = separatorIndex; (valueIndex < len) && (" \t\r\n\f".indexOf(line.charAt(valueIndex)) != -1); valueIndex++) {}
          if ((valueIndex < len) && ("=:".indexOf(line.charAt(valueIndex)) != -1)) {
            valueIndex++;
          }
          while ((valueIndex < len) && (" \t\r\n\f".indexOf(line.charAt(valueIndex)) != -1)) {
            valueIndex++;
          }
          String key = line.substring(keyStart, separatorIndex);
          // A key with no separator, such as a bare "flag", gets an empty value.
          String value = separatorIndex < len ? line.substring(valueIndex, len) : "";
          // Hashtable.put replaces any value an earlier line gave the same key.
          properties.put(loadConvert(key), loadConvert(value));
        }
      }
    }
  }
  
  private static String loadConvert(String str)
  {
    int len = str.length();
    StringBuffer buffer = new StringBuffer(len);
    for (int index = 0; index < len;)
    {
      int ch = str.charAt(index++);
      if (ch == 92)
      {
        ch = str.charAt(index++);
        if (ch == 117)
        {
          int value = 0;
          for (int digit = 0; digit < 4; digit++)
          {
            ch = str.charAt(index++);
            switch (ch)
            {
            case 48: 
            case 49: 
            case 50: 
            case 51: 
            case 52: 
            case 53: 
            case 54: 
            case 55: 
            case 56: 
            case 57: 
              value = (value << 4) + ch - 48;
              break;
            case 97: 
            case 98: 
            case 99: 
            case 100: 
            case 101: 
            case 102: 
              value = (value << 4) + 10 + ch - 97;
              break;
            case 65: 
            case 66: 
            case 67: 
            case 68: 
            case 69: 
            case 70: 
              value = (value << 4) + 10 + ch - 65;
              break;
            default: 
              throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
            }
          }
          buffer.append((char)value);
        }
        else
        {
          if (ch == 116) {
            ch = 9;
          } else if (ch == 114) {
            ch = 13;
          } else if (ch == 110) {
            ch = 10;
          } else if (ch == 102) {
            ch = 12;
          }
          // Other escapes only lose the backslash, so \= yields = and a doubled backslash yields
          // one.
          buffer.append((char)ch);
        }
      }
      else
      {
        buffer.append((char)ch);
      }
    }
    return buffer.toString();
  }
  
  /** An odd number of trailing backslashes means the line continues on the next one. */
  private static boolean continueLine(String line)
  {
    int slashCount = 0;
    int index = line.length() - 1;
    while ((index >= 0) && (line.charAt(index--) == '\\')) {
      slashCount++;
    }
    // For example, a line ending in three backslashes continues; the join cuts one, and the
    // remaining two are read as an escaped backslash.
    return slashCount % 2 == 1;
  }
}
