/*
 * Stateless static helpers used across the app. encrypt and decrypt must agree on CIPHER,
 * IV_LENGTH and createKey, because the IV travels inside the Base64 text and the key is rebuilt
 * from the key string on every call. The regular expressions are compiled once as constants, and
 * each call makes its own Matcher from them, so no matching state is shared between callers.
 */
package com.dalnonix.nicojplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Base64;
import android.widget.Toast;

import com.dalnonix.nicojplayer.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class Util {
    /**
     * createHttpClient uses these values: 15 s to set up a connection, and 30 s without data on an
     * open socket before a read fails.
     */
    private static final int CONNECTION_TIMEOUT_MS = 15000;
    private static final int SOCKET_TIMEOUT_MS = 30000;

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * CBC needs a 16-byte IV, the AES block size. encrypt writes the IV ahead of the cipher text,
     * and decrypt reads it back from the same place.
     */
    private static final int IV_LENGTH = 16;

    /**
     * Group 1 is the name or the # form. The digit limits, at most 7 decimal or 6 hex, keep the
     * later parse within int range: 9999999 and 0xFFFFFF both fit.
     */
    private static final Pattern PATTERN_ESCAPED = Pattern.compile("&(amp|lt|gt|quot|apos|#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6});");
    /**
     * A run may mix ASCII w and full-width ｗ, so "wwｗ" is a single match.
     */
    private static final Pattern PATTERN_LAWN = Pattern.compile("[wｗ]+");

    /**
     * Shows an error dialog. With finish true, its OK closes the activity too.
     */
    public static void showErrorDialog(final Activity activity, String message, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.error);
        builder.setMessage(message);
        // With cancel turned off, the dialog can only be dismissed with OK, so a finishing dialog
        // always ends the activity.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish) {
                    activity.finish();
                }
            }
        });
        builder.show();
    }

    public static void showErrorDialog(Activity activity, int messageId, boolean finish) {
        showErrorDialog(activity, activity.getString(messageId), finish);
    }

    public static void showErrorToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
        return new DefaultHttpClient(params);
    }

    public static void abortHttpUriRequest(HttpUriRequest request) {
        if (request != null) {
            request.abort();
        }
    }

    /**
     * The part of text from the first begin through the next end, both included. Empty when
     * either is missing.
     */
    public static String subString(String text, String begin, String end) {
        int start = text.indexOf(begin);
        if (start < 0) {
            return "";
        }
        // The search for end starts after begin, so an end that overlaps begin is not found. For
        // "a<b>c</b>d" with <b> and </b>, start is 1, stop is 5, and the result is substring(1,
        // 9), "<b>c</b>".
        int stop = text.indexOf(end, start + begin.length());
        if (stop < 0) {
            return "";
        }
        return text.substring(start, stop + end.length());
    }

    /**
     * Decodes &amp; &lt; &gt; &quot; &apos; and numeric references in one pass, so "&amp;lt;"
     * gives "&lt;".
     */
    public static String convertHtmlEscapedCharacter(String text) {
        Matcher m = PATTERN_ESCAPED.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String replacement;
            if (name.equals("amp")) {
                replacement = "&";
            } else if (name.equals("lt")) {
                replacement = "<";
            } else if (name.equals("gt")) {
                replacement = ">";
            } else if (name.equals("quot")) {
                replacement = "\"";
            } else if (name.equals("apos")) {
                replacement = "'";
            } else {
                int codePoint;
                // Group 1 holds "#x41" for hex, so the digits start at index 2 and give 65, "A";
                // for decimal "#65" they start at index 1.
                if (name.charAt(1) == 'x' || name.charAt(1) == 'X') {
                    codePoint = Integer.parseInt(name.substring(2), 16);
                } else {
                    codePoint = Integer.parseInt(name.substring(1));
                }
                // A number that is no character stays as written.
                replacement = Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : m.group();
            }
            // Quoting is needed because a decoded character can be special to appendReplacement;
            // "&#36;" decodes to "$", which would otherwise be read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // appendTail copies the text after the last match, or the whole text when nothing matched.
        m.appendTail(sb);
        return sb.toString();
    }

    public static String encodeHtmlEscapedCharacter(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        // Each character is handled on its own, so a "&" already in the input is escaped again;
        // for example "a<b" becomes "a&lt;b".
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * AES with a key from the SHA-256 of the key string. The random IV goes before the cipher
     * text, and both are returned in Base64.
     */
    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on every call means the same text and key give a different result
            // each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, createKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV, then the cipher text. For a 5-byte text, PKCS5 padding gives
            // 16 cipher bytes, so the buffer is 32 bytes before Base64.
            byte[] data = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            // NO_WRAP keeps the output on one line, with no line breaks.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure gives "", the same value decrypt returns for input it cannot read.
            return "";
        }
    }

    /**
     * The reverse of encrypt. "" and anything that does not decrypt give "".
     */
    public static String decrypt(String text, String key) {
        try {
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The first 16 decoded bytes are the IV and the rest is the cipher text. Input shorter
            // than that throws and ends in "".
            cipher.init(Cipher.DECRYPT_MODE, createKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static SecretKeySpec createKey(String key) throws Exception {
        // SHA-256 always yields 32 bytes, so a key string of any length becomes a 256-bit AES key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    /**
     * Reuses the given matcher on text, or compiles pattern when there is none.
     */
    public static Matcher getMatcher(Matcher matcher, String pattern, String text) {
        if (matcher != null) {
            // When a matcher is given, pattern is ignored and only the text is swapped in.
            return matcher.reset(text);
        }
        return Pattern.compile(pattern).matcher(text);
    }

    /**
     * Each run of w or ｗ becomes replacement; an empty replacement removes them.
     */
    public static String lawnMowers(String text, String replacement) {
        // Quoting keeps "$" or "\" in the chosen replacement literal instead of reading it as a
        // group reference.
        return PATTERN_LAWN.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * The text as the reader speaks it: each run of w or ｗ is read as わら.
     */
    public static String speechConvert(String text) {
        // The fixed replacement has no "$" or "\", so it needs no quoting.
        return PATTERN_LAWN.matcher(text).replaceAll("わら");
    }
}
