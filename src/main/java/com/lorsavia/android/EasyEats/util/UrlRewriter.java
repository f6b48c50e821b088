/*
 * Rewrites text that comes from the content service: `replace` swaps a limited number of
 * substrings, `rewrite` makes root-relative `src` and `href` values absolute on the service
 * domain, and `cleanHtml` turns an HTML fragment into one line of plain text. `cleanHtml` runs its
 * patterns in a fixed order: comments, then block tags, then other tags, then entities, then
 * whitespace. Every step works on the output of the one before it. The compiled patterns are
 * static and immutable, so all callers share them.
 */
package com.lorsavia.android.EasyEats.util;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text rewriting for URLs and HTML coming from the content service.
 */
public class UrlRewriter {

    /** A src or href attribute whose quoted value starts with one "/" (root-relative, not "//"). */
    private static final Pattern ROOT_RELATIVE = Pattern.compile(
            "((?<![\\w-])(?:src|href)\\s*=\\s*)([\"'])/(?!/)", Pattern.CASE_INSENSITIVE);

    /**
     * The reluctant `.*?` ends each comment at its first `-->`, so text between two comments is
     * kept. `DOTALL` lets a comment run across lines.
     */
    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    /** Tags that separate words: they become a space, other tags are just removed. */
    private static final Pattern BLOCK_TAG = Pattern.compile(
            "</?(?:br|p|div|li|ul|ol|tr|td|th|h[1-6]|blockquote)\\b[^>]*>",
            Pattern.CASE_INSENSITIVE);

    /**
     * Runs after `BLOCK_TAG`, so by then it only meets tags that join words, and it removes them
     * with no space.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /**
     * Group 1 is the name without `&` and `;`. The digit limits keep every number within `int`
     * range, so parsing cannot overflow. Named entities not listed, such as `&copy;`, do not match
     * and stay as written.
     */
    private static final Pattern ENTITY = Pattern.compile(
            "&(amp|lt|gt|quot|apos|nbsp|#[xX][0-9a-fA-F]{1,6}|#[0-9]{1,7});");

    /**
     * Without `UNICODE_CHARACTER_CLASS`, Java's `\s` matches only ASCII whitespace. U+00A0, which
     * `&#160;` decodes to, is therefore listed so it collapses as well.
     */
    private static final Pattern WHITESPACE = Pattern.compile("[\\s\\u00a0]+");

    /**
     * Replaces the first count occurrences of from with to; a null s gives null, and a null or
     * empty from leaves s unchanged.
     */
    public static String replace(String s, String from, String to, int count) {
        // An empty `from` must return here: `indexOf("")` finds a match at `start` every time, and
        // `start` would never move on.
        if (s == null || from == null || from.length() == 0 || count <= 0) {
            return s;
        }
        String replacement = to == null ? "" : to;
        StringBuilder out = new StringBuilder(s.length());
        int start = 0;
        int found;
        int done = 0;
        // The search resumes after the previous match, so matches never overlap; `replace("aaa",
        // "aa", "b", 5)` gives `"ba"`.
        while (done < count && (found = s.indexOf(from, start)) >= 0) {
            out.append(s, start, found).append(replacement);
            start = found + from.length();
            done++;
        }
        // Appends what follows the last replacement; with no match at all, the result is a copy of
        // `s`.
        return out.append(s, start, s.length()).toString();
    }

    /**
     * Makes root-relative src and href URLs of an article body ("/images/a.jpg") absolute on the
     * service domain, so they load outside the service's own pages. Nothing else changes.
     */
    public static String rewrite(String articleBody) {
        if (articleBody == null) {
            return null;
        }
        // Needs the application instance to exist, because the domain comes from a string
        // resource.
        String domain = LorsaviaApplication.getInstance().getString(R.string.serviceDomain);
        while (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        Matcher m = ROOT_RELATIVE.matcher(articleBody);
        // `$1` keeps the attribute name, the spacing and `=`. `$2` keeps the quote, and the `/`
        // that the match consumed is put back after the domain. `quoteReplacement` makes a `$` or
        // `\` in the domain count as plain text. The pattern's lookbehind leaves `data-src` alone,
        // and its lookahead leaves `//cdn` URLs alone.
        return m.replaceAll("$1$2" + Matcher.quoteReplacement(domain) + "/");
    }

    /**
     * Plain text of an HTML fragment, for teasers: tags removed, common entities decoded,
     * whitespace collapsed to single spaces and trimmed.
     */
    public static String cleanHtml(String html) {
        if (html == null) {
            return null;
        }
        // Comments go first so that tags inside them are never seen by the later steps; the space
        // keeps the words on each side apart.
        String text = COMMENT.matcher(html).replaceAll(" ");
        // Block tags become spaces, so `<p>a</p><p>b</p>` gives `"a b"`, not `"ab"`.
        text = BLOCK_TAG.matcher(text).replaceAll(" ");
        // Inline tags vanish with no space, so `wo<b>rd</b>` stays `"word"`.
        text = TAG.matcher(text).replaceAll("");
        // Entities are decoded only after tags are gone, so `&lt;b&gt;` ends up as the literal
        // text `"<b>"` and is not stripped.
        text = decodeEntities(text);
        // Whitespace is collapsed last, because removing tags and decoding entities can leave runs
        // of spaces.
        return WHITESPACE.matcher(text).replaceAll(" ").trim();
    }

    /** Decodes in one pass, so "&amp;lt;" becomes "&lt;" and not "<". */
    private static String decodeEntities(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        // `StringBuffer` is used because `Matcher.appendReplacement` takes only a `StringBuffer`
        // on older Java and Android versions.
        StringBuffer out = new StringBuffer(text.length());
        Matcher m = ENTITY.matcher(text);
        while (m.find()) {
            String name = m.group(1);
            String decoded;
            if (name.equals("amp")) {
                decoded = "&";
            } else if (name.equals("lt")) {
                decoded = "<";
            } else if (name.equals("gt")) {
                decoded = ">";
            } else if (name.equals("quot")) {
                decoded = "\"";
            } else if (name.equals("apos")) {
                decoded = "'";
            } else if (name.equals("nbsp")) {
                decoded = " ";
            } else {
                try {
                    // `"#x41"` parses `"41"` in base 16 to 65, and `"#65"` parses to 65; both give
                    // `"A"`.
                    int cp = name.charAt(1) == 'x' || name.charAt(1) == 'X'
                            ? Integer.parseInt(name.substring(2), 16)
                            : Integer.parseInt(name.substring(1));
                    // `toChars` gives a surrogate pair above U+FFFF. For values above U+10FFFF,
                    // such as `&#9999999;`, it throws `IllegalArgumentException`, which the
                    // `catch` handles.
                    decoded = new String(Character.toChars(cp));
                } catch (IllegalArgumentException e) {
                    // A number that is not a valid code point is left in the text exactly as
                    // written.
                    decoded = m.group();
                }
            }
            // The decoded text is quoted, so a `$` or `\` from `&#36;` or `&#92;` is not read as a
            // group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(decoded));
        }
        // Copies the text after the last entity.
        m.appendTail(out);
        return out.toString();
    }
}
