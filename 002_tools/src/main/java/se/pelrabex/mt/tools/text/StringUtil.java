/*
 * Utility text operations for the rest of the program. They read streams into strings, rewrite
 * regex matches through a Replacer callback, format and parse dates, check XML characters,
 * substitute %NAME% variables and clean up pasted or stored HTML. The String-pattern replace
 * compiles a case-insensitive, DOTALL pattern and hands off to the Pattern overload, which
 * decodeCharacterReferences and reformatPaste both use. reformatHTMLForPublication chains
 * stripHeader, convertSpan, convertSizeInFontTag and reduceFontSize, and that order matters. join
 * formats elements through Stringify. No method keeps mutable state between calls.
 */
package se.pelrabex.mt.tools.text;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StringUtil {
    /**
     * Receives the whole match and the capturing groups, where index 0 is group 1. The returned
     * text is passed to appendReplacement, so "$" and "\" in it are read as group references or
     * escapes unless wrapped with Matcher.quoteReplacement.
     */
    public interface Replacer {
        public String replace(String aText, String[] aGroup);
    }

    /**
     * Group 1 is the href value and group 2 the link text; it only matches anchors whose sole
     * attribute is a double-quoted href.
     */
    public static final String REGEX_A_HREF = "<a href=\"(.*?)\">(.*?)</a>";
    /**
     * Three groups let a Replacer rebuild the tag around a new source: the text up to src=", the
     * URL, and the rest through "/>".
     */
    public static final String REGEX_IMG_SRC = "(<img.*?src=\")(.*?)(\".*?/>)";
    /**
     * Group 1 is everything between the angle brackets; reformatPaste reads the tag name from it.
     */
    public static final String REGEX_HTML = "<([^>]*)>";
    
    /**
     * Decodes as UTF-8 whatever the platform default is, and ends every line, including the last,
     * with "\n", so "a\r\nb" becomes "a\nb\n". The try-with-resources closes the stream.
     */
    public static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
        {
            String line;
            while((line = rd.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }
    
    /**
     * Same line normalisation as the stream overload, but the reader is not closed here, so the
     * caller keeps ownership; an existing BufferedReader is used directly instead of being wrapped
     * again.
     */
    public static String read(Reader reader) throws IOException {
        BufferedReader br;
        if (reader instanceof BufferedReader) {
            br = (BufferedReader)reader;
        } else {
            br = new BufferedReader(reader);
        }
        StringBuilder sb = new StringBuilder();
        String line;
        while((line = br.readLine()) != null) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    public static String replace(String aText, String aRegExp, Replacer aReplacer) {
        // DOTALL lets "." cross newlines, so one match can span several lines of HTML; the pattern
        // is recompiled on every call.
        Pattern p = Pattern.compile(aRegExp, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        return replace(aText, p, aReplacer);
    }

    public static String replace(String aText, Pattern aPattern, Replacer aReplacer) {
        StringBuffer sb = new StringBuffer();

        Matcher m = aPattern.matcher(aText);
        while (m.find()) {
            int nrOfGroups = m.groupCount();
            // Group 0 is left out, so for REGEX_A_HREF groups[0] is the href and groups[1] the
            // link text.
            String[] groups = new String[nrOfGroups];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = m.group(i+1);
            }
            if (aReplacer != null) {
                try {
                    String replacement = aReplacer.replace(m.group(), groups);
                    m.appendReplacement(sb, replacement);
                } catch (Exception ex) {
                    Logger.getLogger(StringUtil.class.getName()).log(Level.SEVERE, null, ex);
                    m.appendReplacement(sb, m.group());
                }
            } else {
                // With no Replacer every match is re-appended as its own replacement text.
                m.appendReplacement(sb, m.group());
            }
        }
        // Copies the text after the last match; without it the tail of the input would be dropped.
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * Unlike replace, index 0 holds the whole match and groups start at index 1; null means no
     * match. For example, REGEX_A_HREF on <a href="x">y</a> gives {whole tag, "x", "y"}.
     */
    public static String[] findFirst(String aText, String aRegExp) {
        Pattern p = Pattern.compile(aRegExp, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        Matcher m = p.matcher(aText);
        if (m.find()) {
            int nrOfGroups = m.groupCount()+1;
            String[] groups = new String[nrOfGroups];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = m.group(i);
            }
            return groups;
        }
        return null;
    }

    public static String removeTags(String xml) {
		// The XML parser applies no HTML-specific rules; text() returns the combined text of every
		// node with the markup removed.
		org.jsoup.nodes.Document doc = Jsoup.parse(xml, "", Parser.xmlParser());
		return doc.text();
    }

    /**
     * Drops characters from the end one at a time until the prefix plus "..." fits in w pixels for
     * the current font. If no prefix of at least one character fits, it returns "..." alone, even
     * when that is wider than w. Each candidate is measured again, so the cost grows with string
     * length.
     */
    public static String truncateStringByWidth(Graphics g, int w, String str) {
        FontMetrics fs = g.getFontMetrics();
        if (fs.stringWidth(str) > w) {
            for (int i = str.length()-1; i > 0; i--) {
                String trunc = str.substring(0, i)+"...";
                if (fs.stringWidth(trunc) <= w) {
                    return trunc;
                }
            }
            return "...";
        }
        return str;
    }

    public static int stringHeight(Graphics g, String aString) {
        // The fractional part of the height is truncated by the int cast.
        return (int)g.getFontMetrics().getStringBounds(aString, g).getHeight();
    }

    public static boolean isValidFileName(String name) {
        // Checks exactly the nine characters that stripFileNameOfInvalidCharacters removes, so a
        // stripped name always passes; an empty name counts as valid.
        boolean invalid = name.contains("\\") ||
            name.contains("/") ||
            name.contains(":") ||
            name.contains("*") ||
            name.contains("?") ||
            name.contains("\"") ||
            name.contains("<") ||
            name.contains(">") ||
            name.contains("|");
        return !invalid;
    }

    public static String stripFileNameOfInvalidCharacters(String name) {
        return name.replace("\\", "").replace("/", "").replace(":", "").replace("*", "").replace("?", "").replace("\"", "").replace("<", "").replace(">", "").replace("|", "");
    }

    public static String dateTime(Date aDate) {
        if (aDate == null) return "-";
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // formatting uses the default time zone, and a null date is shown as "-".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(aDate);
    }
    
    public static String dateTimeXML(Date aDate) {
        // Unlike the display formats, null is rejected here; the output has no zone offset, so it
        // is local time.
        if (aDate == null) throw new IllegalArgumentException("date can not be null");
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(aDate);
    }

    public static String date(Date aDate) {
        if (aDate == null) return "-";
        return new SimpleDateFormat("yyyy-MM-dd").format(aDate);
    }

    public static String time(Date aDate) {
        if (aDate == null) return "-";
        return new SimpleDateFormat("HH:mm").format(aDate);
    }

    /**
     * Tries the most specific pattern first. SimpleDateFormat.parse ignores trailing text, so a
     * date-and-time string would also succeed against the date-only pattern and lose its time if
     * that pattern came first. Null input, or failure of every pattern, returns null; only the
     * final failure is logged.
     */
    public static Date parseDate(String aDateString) {
        if (aDateString == null)
            return null;
        try {
            // Date and time
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(aDateString);
        } catch (ParseException ex) {
            try {
                // Date only
                return new SimpleDateFormat("yyyy-MM-dd").parse(aDateString);
            } catch (ParseException exc) {
                try {
                    // Short date and time in the default locale
                    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).parse(aDateString);
                } catch (ParseException exce) {
                    try {
                        // Short date and time in English
                        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH).parse(aDateString);
                    } catch (ParseException excep) {
                        try {
                            return new SimpleDateFormat("MM/dd/yy").parse(aDateString);
                        } catch (ParseException e) {
                            Logger.getLogger(StringUtil.class.getName()).log(Level.SEVERE, "Failed to parse date in repository browser:"+aDateString);
                        }
                    }
                }
            }
        }

        return null;
    }

    public static String normalize(String aString) {
        // Removes every run of characters other than letters, digits and underscore, then
        // lower-cases the result: "Foo-Bar 2" becomes "foobar2".
        return aString.replaceAll("\\W+", "").toLowerCase();
    }

    /**
     * Any object works: "IN_PROGRESS" becomes "In Progress". StringTokenizer skips empty tokens,
     * so doubled underscores do not produce empty words or a substring error.
     */
    public static String enumToString(Object aString) {
        String enumString = aString.toString().toLowerCase();
        StringBuilder sb = new StringBuilder();
        StringTokenizer st = new StringTokenizer(enumString, "_");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            sb.append(s.substring(0, 1).toUpperCase());
            sb.append(s.substring(1));
            if (st.hasMoreTokens()) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Numeric references are decoded first, so text they produce can be decoded again by the named
     * pass: "&#38;lt;" ends as "<".
     */
    public static String decodeCharacterReferences(String aString) {
        // Group 1 is the decimal digits. quoteReplacement keeps "&#36;", which yields "$", from
        // being read as a group reference. A number too large for int makes parseInt throw, and
        // replace then leaves that reference unchanged.
        String res = replace(aString, "&#(\\d+?);", new Replacer(){
            @Override
            public String replace(String aText, String[] aGroup) {
                return Matcher.quoteReplacement(String.valueOf((char)Integer.parseInt(aGroup[0])));
            }
        });
        res = replace(res, "&([a-z]+);", new Replacer(){
            @Override
            public String replace(String aText, String[] aGroup) {
                // The match is case-insensitive but these cases are not, so "&AMP;" and unknown
                // names are returned unchanged.
                switch (aGroup[0]) {
                    case "nbsp":
                        // Becomes an ordinary space, not a non-breaking one.
                        return " ";
                    case "amp":
                        return "&";
                    case "lt":
                        return "<";
                    case "gt":
                        return ">";
                    case "quot":
                        return "\"";
                }
                // Safe to return unquoted, because the match holds only letters, "&" and ";", none
                // of which appendReplacement treats specially.
                return aText;
            }
        });
        return res;
    }

    public static String stripInvalidXMLCharacters(String in) {
        if (in == null || in.isEmpty()) {
            return in;
        }
        // Filters whole code points, so a surrogate pair is kept or dropped as one unit; null and
        // empty input are returned as they are.
        int[] codePoints = in.codePoints().filter(StringUtil::isValidXML).toArray();
        return new String(codePoints, 0, codePoints.length);
    }

    /**
     * Recurses through child nodes and inspects only TEXT_NODE values. At the first rejected code
     * point it throws, with the ancestor names in the message, such as "#document/root/item/" for
     * text inside item.
     */
    public static void validateXMLCharacters(Node element) {
        if (element.getNodeType() == Node.TEXT_NODE) {
            String text = element.getNodeValue();
            for (int pos = 0; pos < text.length(); ) {
                int current = text.codePointAt(pos);
                if (!isValidXML(current)) {
                    String path = "";
                    Node parent = element;
                    while (parent != null) {
                        parent = parent.getParentNode();
                        if (parent != null) path = parent.getNodeName()+"/"+path;
                    }
                    throw new RuntimeException("Invalid character in node " + path + " character 0x" + Integer.toHexString(current) + " in text \"" + text + "\"");
                }
                // Steps by two chars for supplementary code points, so a low surrogate is never
                // tested on its own.
                pos += Character.charCount(current);
            }
        } else {
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                validateXMLCharacters(children.item(i));
            }
        }
    }

    /**
     * Accepts tab, LF, CR, printable ASCII, 0x85 and the listed ranges. It rejects other C0
     * controls, 0x7F and the C1 controls except 0x85, as well as surrogates, 0xFFFE and 0xFFFF.
     * For example, 0x7F gives false and 0x1F600 gives true.
     */
    public static boolean isValidXML(int current) {
        return current == 0x9 ||
            current == 0xA ||
            current == 0xD ||
            current >= 0x20 && current <= 0x7E ||
            current == 0x85 ||
            current >= 0xA0 && current <= 0xD7FF ||
            current >= 0xE000 && current <= 0xFFFD ||
            current >= 0x10000 && current <= 0x10FFFF;
    }

    public static String URLEncode(String aString) {
        if (aString == null) {
            return null;
        }
        try {
            // Form encoding turns a space into "+". UTF-8 is always supported, so the catch only
            // returns the input unchanged as a formality.
            return URLEncoder.encode(aString, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(StringUtil.class.getName()).log(Level.SEVERE, null, ex);
            return aString;
        }
    }

    public static String URLDecode(String aString) {
        if (aString == null) {
            return null;
        }
        try {
            // "+" decodes to a space; a malformed "%" escape throws IllegalArgumentException,
            // which is not caught here.
            return URLDecoder.decode(aString, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(StringUtil.class.getName()).log(Level.SEVERE, null, ex);
            return aString;
        }
    }

    public static String substituteEnviromentVariables(String str) {
        // An empty override map makes each lookup go straight to the environment and then to
        // system properties.
        return substituteEnviromentVariables(str, new HashMap<String, String>());
    }

    /**
     * Each %NAME% takes the override value first, then the environment variable, then the system
     * property; an unknown name is kept with its percent signs. For example, with override
     * HOME=/x, "%HOME%/bin" gives "/x/bin". A key mapped to null in override still wins and
     * appends "null".
     */
    public static String substituteEnviromentVariables(String str, Map<String, String> override) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return str;
        }

        StringBuilder output = new StringBuilder();
        // Non-greedy, so "%A%x%B%" yields the keys A and B rather than one key "A%x%B".
        Pattern p = Pattern.compile("%(.*?)%");
        Matcher m = p.matcher(str);

        int previous = 0;
        while(m.find()) {
            output.append(str.substring(previous, m.start()));
            String key = m.group(1);

            if (override.containsKey(key)) {
                output.append(override.get(key));
            } else if (System.getenv(key) != null) {
                output.append(System.getenv(key));
            } else if (System.getProperty(key) != null) {
                output.append(System.getProperty(key));
            } else {
                output.append("%"+key+"%");
            }

            previous = m.end();
        }

        output.append(str.substring(previous));

        return output.toString();
    }

    /**
     * Rewrites every tag. "</p>" and "<br>" become "<br>", and b and i open and close tags lose
     * their attributes. All other tags, including body itself, are removed while their text stays.
     * The body search is case-sensitive.
     */
    public static String reformatPaste(String html) {
        // Cut off everything outside the body tag
        int firstIndex = html.indexOf("<body");
        int secondIndex = html.indexOf("</body>");
        if (firstIndex != -1 && secondIndex != -1) {
            // The 7 is the length of "</body>", so the closing tag stays inside the kept part.
            html = html.substring(firstIndex, secondIndex+7);
        }

        html = replace(html, REGEX_HTML, new Replacer(){
            @Override
            public String replace(String aText, String[] aGroup) {
                try {
                    // Splitting on whitespace isolates the tag name, so <b class=x> is matched as
                    // "b".
                    String[] block = aGroup[0].split("\\s");
                    String tag = block[0].toLowerCase();
                    if (tag.equals("/p")) {
                        return "<br>";
                    } else if (tag.equals("br")) {
                        return "<br>";
                    } else if (tag.equals("b")) {
                        return "<b>";
                    } else if (tag.equals("/b")) {
                        return "</b>";
                    } else if (tag.equals("i")) {
                        return "<i>";
                    } else if (tag.equals("/i")) {
                        return "</i>";
                    }

                } catch (Exception ex) {
                    Logger.getLogger(StringUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
                return "";
            }
        });

        return html;
    }
    /**
     * Turns null elements into the text "null" for the two-argument join.
     */
    private static Stringify defaultStringer = new Stringify<Object>() {
        @Override
        public String toString(Object t) {
            return t != null ? t.toString() : "null";
        }
    };

    public static <T> String join(Collection<T> col, String delim) {
        return join(col, delim, defaultStringer);
    }

    /**
     * The virgin flag puts the delimiter only between elements: [a, b, c] with ", " gives "a, b,
     * c", and an empty collection gives "".
     */
    public static <T> String join(Collection<T> col, String delim, Stringify<T> stringify) {
        StringBuilder sb = new StringBuilder();
        boolean virgin = true;
        for (T t : col) {
            if (!virgin) {
                sb.append(delim);
            }
            virgin = false;
            sb.append(stringify.toString(t));
        }
        return sb.toString();
    }

    public static int levenshtein(String str1, String str2) {
        /**
         * The Levenshtein distance between two strings is the minimum number of
         * single-character edits (i.e. insertions, deletions or substitutions)
         * required to change one string into the other.
         */
        if (str1.isEmpty()) {
            return str2.length();
        }
        if (str2.isEmpty()) {
            return str1.length();
        }

        // matrix[i][j] holds the distance between the first i chars of str1 and the first j of
        // str2. The first row and column count pure insertions and deletions. Comparison is by
        // char and case-sensitive; for example, "kitten" and "sitting" give 3.
        int[][] matrix = new int[str1.length()+1][str2.length()+1];
        for (int i = 0; i <= str1.length(); i++) {
            matrix[i][0] = i;
        }
        for (int j = 0; j <= str2.length(); j++) {
            matrix[0][j] = j;
        }

        for (int i = 1; i <= str1.length(); i++) {
            for (int j = 1; j <= str2.length(); j++) {
                int cost = str1.charAt(i-1) == str2.charAt(j-1) ? 0 : 1;
                int minimum = Math.min(matrix[i-1][j]+1, matrix[i][j-1]+1);
                minimum = Math.min(minimum, matrix[i-1][j-1]+cost);
                matrix[i][j] = minimum;
            }
        }

        return matrix[str1.length()][str2.length()];
    }

    public static String reformatHTMLForPublication(String aDescription) {
        // Order matters. Header stripping comes first so only body markup is converted.
        // convertSpan emits font tags, and any remaining "Npt" sizes are mapped by
        // convertSizeInFontTag. Only then does reduceFontSize lower every single-digit size by
        // one.
        return reduceFontSize(convertSizeInFontTag(convertSpan(stripHeader(aDescription))));
    }

    public static String reformatHTMLFromOld(String aDescription) {
        // Same conversion without header stripping or size reduction.
        return convertSizeInFontTag(convertSpan(aDescription));
    }

    private static String reduceFontSize(String aHTML) {
        // Only single-digit sizes match: size="3" becomes size="2" and size="0" becomes size="-1",
        // while size="12" is untouched because the quote must follow one digit.
        String regex = "size=\"(\\d)\"";
        StringBuffer sb = new StringBuffer();

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(aHTML);
        int last = 0;
        while (m.find()) {
            sb.append(aHTML.substring(last, m.start()));
            try {
                int size = Integer.parseInt(m.group(1))-1;
                sb.append("size=\""+size+"\"");
            } catch (Exception ex) {
                Logger.getLogger(StringUtil.class.getName()).log(Level.SEVERE, null, ex);
                sb.append(m.group());
            }
            last = m.end();
        }
        sb.append(aHTML.substring(last, aHTML.length()));

        return sb.toString();
    }

    private static String convertSizeInFontTag(String aHTML) {
        // Matches point sizes such as size="10pt" and replaces them with the value from
        // HTMLFontSize.convertWindowsSizeToHTML; if the number or the conversion fails, the
        // original text is kept.
        String regex = "size=\"(\\d+)pt\"";
        StringBuffer sb = new StringBuffer();

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(aHTML);
        int last = 0;
        while (m.find()) {
            sb.append(aHTML.substring(last, m.start()));
            try {
                int size = HTMLFontSize.convertWindowsSizeToHTML(Integer.parseInt(m.group(1)));
                sb.append("size=\""+size+"\"");
            } catch (Exception ex) {
                Logger.getLogger(StringUtil.class.getName()).log(Level.SEVERE, null, ex);
                sb.append(m.group());
            }
            last = m.end();
        }
        sb.append(aHTML.substring(last, aHTML.length()));

        return sb.toString();
    }

    private static String stripHeader(String aHTML) {
        // Tags are found in a lower-case copy so that <BODY> matches too, and the positions are
        // then applied to the original text.
        String lower = aHTML.toLowerCase();
        int startIndex = lower.indexOf("<body");
        int endIndex = lower.indexOf("</body>");
        try {
            if (startIndex != -1 && endIndex != -1) {
                // The body starts after the ">" that closes the body tag and its attributes.
                return aHTML.substring(lower.indexOf(">", startIndex)+1, endIndex).trim();
            }
            // Without a complete body pair, only these exact lower-case tags and the head section
            // are removed.
            return aHTML.replaceAll("(<html>)|(</html>)|(<body>)|(</body>)|(<head>.+?</head>)", "");
        } catch (Exception ex) {
            Logger.getLogger(StringUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only when the substring or regex step threw.
        return aHTML;
    }

    private static String convertSpan(String aHTML) {
        // The alternatives are a span with no attributes, a span with attributes, and a closing
        // span.
        String regex = "(<span[\\W]*>)|(<span [^>]+>)|(</span>)";
        StringBuffer sb = new StringBuffer();

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(aHTML);
        int last = 0;
        while (m.find()) {
            sb.append(aHTML.substring(last, m.start()));
            try {
                String match = m.group();
                if (match.equals("</span>")) {
                    sb.append("</font>"); // Just replace </span> with </font> since <span> tags will always be replaced by <font> tags
                } else if (match.contains("style")) {
                    sb.append(convertSpanTag(match));
                } else {
                    sb.append("<font>");
                }
            } catch (Exception ex) {
                Logger.getLogger(StringUtil.class.getName()).log(Level.SEVERE, null, ex);
                sb.append(m.group());
            }
            last = m.end();
        }
        sb.append(aHTML.substring(last, aHTML.length()));

        return sb.toString();
    }

    /**
     * Takes the text between the first and last double quote as the style, splits it on ";" and
     * ":", and maps the font family to face, the colour to color and the font size to size.
     * Attributes appear in style order, so the example below gives face, color, then size. A tag
     * without two quotes becomes a bare "<font>".
     */
    private static String convertSpanTag(String aTag) {
        // <span style="font-size:10pt;font-family:Arial;color:#000000;">
        int first = aTag.indexOf("\"");
        int last = aTag.lastIndexOf("\"");
        if (first != -1 && last != -1 && first != last) {
            StringBuffer fontTag = new StringBuffer();
            fontTag.append("<font");

            String style = aTag.substring(first+1, last).trim();  // font-size:10pt;font-family:Arial;color:#000000;
            String[] properties = style.split(";");
            for (int i = 0; i < properties.length; i++) {
                String[] pair = properties[i].trim().split(":");
                String property = pair[0];
                String value = pair[1];
                if (property.equalsIgnoreCase("font-family")) {
                    // face=<font-family>
                    fontTag.append(" face=\""+value+"\"");
                }
                if (property.equalsIgnoreCase("font-size")) {
                    // size=<HTML-size>
                }
                if (property.equalsIgnoreCase("color")) {
                    // color=<hex value>
                    fontTag.append(" color=\""+value+"\"");
                }
                if (property.equalsIgnoreCase("font-size")) {
                    // size=<html size>
                    if (value.contains("pt") || value.contains("px")) {
                        // Answer should be in html size
                        int size = 11;
                        // Get size in points or pixels
                        try {
                            size = Integer.parseInt(value.replace("pt", "").replace("px", ""));
                        } catch (Exception ex) {}
                        value = Integer.toString(HTMLFontSize.convertBMSizeToHTML(size));
                    }
                    fontTag.append(" size=\""+value+"\"");
                }
            }

            fontTag.append(">");
            return fontTag.toString();
        }
        return "<font>";
    }
}
