/*
 * Gathers static text tools: URL, Base64 and hex encoding and decoding, AES-CBC encryption in two
 * string layouts, CSV writing and parsing, CSV import and export for a memo table, and date
 * display. The decode helpers throw when the input does not look encoded, so callers can tell a
 * failed conversion from one that did nothing. The activity-result handler ties the CSV parts
 * together. On import it splits off the first line, picks the separator from it with
 * getSeparatorFromHeader and passes the rest to MemoDbModel. On export it picks the separator from
 * the file name and writes a header line followed by the table's rows.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang3.RandomStringUtils;

public class Tools {

        enum CryptMode {
            Encrypt,
            Decrypt
        }

        private static final String logTag = Tools.class.getSimpleName();

        /**
         * One generator is shared by every randomIv call instead of a new one being created per
         * encryption.
         */
        private static final SecureRandom secureRandom = new SecureRandom();

        /**
         * The IV is letters and digits only, so its UTF-8 bytes number exactly 16, the AES block
         * size that IvParameterSpec needs. The decrypt methods rely on reading back exactly 16
         * characters or bytes.
         */
        private static String randomIv() {
            // 16 alphanumeric characters
            return RandomStringUtils.random(16, 0, 0, true, true, (char[]) null, secureRandom);
        }

        /**
         * Encodes the UTF-8 bytes of the text; URLCodec writes spaces as '+' and other reserved
         * bytes as %XX.
         */
        public static String urlEncode(String str) throws Exception {
            URLCodec codec = new URLCodec("UTF-8");
            return codec.encode(str, "UTF-8");
        }
        public static String urlDecode(String str) throws Exception {
            URLCodec codec = new URLCodec("UTF-8");
            String rv = codec.decode(str, "UTF-8");
            // For example "abc" decodes to itself and is rejected, while "a%20b" becomes "a b".
            if (rv.equals(str)) {
                throw new Exception("Not URL Encoded"); // これがないと未エンコーディング時も成功してしまう
            }
            return rv;
        }
        /**
         * The Base64 output has no line breaks and is ASCII, so building the String with the
         * default charset does not change it.
         */
        public static String base64Encode(String str) throws Exception {
            return new String(
                    org.apache.commons.codec.binary.Base64.encodeBase64(
                            str.getBytes(StandardCharsets.UTF_8)
                    )
            );
        }
        public static String base64Decode(String str) throws Exception{
            // Input that fails the strict check is rejected first, because decodeBase64 on its own
            // skips characters outside the alphabet instead of failing.
            if (!isBase64String(str)) {
                throw new Exception("Not Base64 Encoded");
            }
            return new String(
                    org.apache.commons.codec.binary.Base64.decodeBase64(
                            str.getBytes(StandardCharsets.UTF_8)
                    )
            );
        }
        /**
         * Accepts only padded Base64 made of whole 4-character groups, where the last group may
         * end in "=" or "==". For example "QUJD" and "QUI=" pass, but "QUI" (length 3) or any
         * string with spaces fails.
         */
        private static boolean isBase64String(String str) {
            // 最低ラインのチェック
            String pattern = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";  // Base64 エンコードされた文字列は、テキストとして可視化可能な ASCII 文字で構成され、
            return str.matches(pattern);   // 余分なスペースや無関係な文字は存在しない
        }
        /**
         * Each UTF-8 byte becomes two lowercase hex digits, so "A" gives "41".
         */
        public static String hexEncode(String str) throws Exception{
            return new String(
                org.apache.commons.codec.binary.Hex.encodeHex(
                        str.getBytes(StandardCharsets.UTF_8)
                )
            );
        }
        /**
         * Hex.decodeHex throws on an odd number of characters or a non-hex digit. The bytes are
         * turned back into text with the default charset, which is UTF-8 on Android.
         */
        public static String hexDecode(String str) throws Exception{
            return new String(
                org.apache.commons.codec.binary.Hex.decodeHex(
                        str.toCharArray()
                )
            );
        }

        /**
         * The output is the 16-character IV in clear followed by the Base64 of the CBC ciphertext,
         * and aesDecrypt0 splits at character 16 to undo this. The key is the password fitted to
         * 32 bytes by adjustKeyLength, which gives AES-256.
         */
        public static String aesEncrypt0(String value, String password) throws Exception {
            String iv = randomIv();   // 16 alphanumeric characters
            String key = adjustKeyLength(password,32);
            // 第1引数がKey、第2引数がアルゴリズム
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            // 乱数の初期化ベクトルを設定
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            // 暗号化または複合化の設定
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // 暗号化を指定
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            // A fresh random IV on each call means the same value and password give a different
            // output each time.
            return iv + new String(
                    Base64.encodeBase64(
                            cipher.doFinal(value.getBytes(StandardCharsets.UTF_8))
                    )
            );
        }
        public static String aesDecrypt0(String value, String password) throws Exception {
            String key = adjustKeyLength(password,32);
            // The input must have at least 16 characters, or substring throws
            // StringIndexOutOfBoundsException.
            String iv = value.substring(0,16);
            String src = value.substring(16);
            // 第1引数がKey、第2引数がアルゴリズム
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            // 乱数の初期化ベクトルを設定
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            // 暗号化または複合化の設定
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // 複合化を指定
            cipher.init(Cipher.DECRYPT_MODE,secretKeySpec, ivParameterSpec);
            // With a wrong password or damaged text, doFinal usually fails the padding check and
            // throws instead of returning garbage.
            return new String(
                    cipher.doFinal(
                            Base64.decodeBase64(src.getBytes(StandardCharsets.UTF_8))
                    )
            );
        }
        public String aesEncrypt1(String str, String key) throws Exception {
            return encryptVn01( key, str.getBytes(StandardCharsets.UTF_8) );
        }
        /**
         * Writes the layout "VN01" + 16-character IV + Base64 ciphertext, which decryptVn01 reads
         * back. The key is the 16-byte MD5 digest of the password, so this is AES-128, and any
         * password length gives a valid key.
         */
        public String encryptVn01(String password, byte[] data) throws Exception {

            String iv = randomIv();

            byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            // 暗号化または複合化の設定
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // 暗号化を指定
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            return "VN01" + iv + new String(org.apache.commons.codec.binary.Base64.encodeBase64(cipher.doFinal(data)));
        }

        public String aesDecrypt1(String str, String key) throws Exception {
            return decryptVn01(key, str.getBytes(StandardCharsets.UTF_8));
        }

        public String decryptVn01(String password, byte[] data) throws Exception {

            // The first four bytes must be the "VN01" marker. Bytes 4 to 19 are the IV and the
            // rest is Base64 text, matching what encryptVn01 writes.
            if (!new String(data, 0, 4).equals("VN01")) {
                throw new UnsupportedEncodingException("Unsupported VioletNote encoding.");
            }

            byte[] iv = Arrays.copyOfRange(data, 4, 20);
            byte[] srcData = Arrays.copyOfRange(data, 20, data.length);

            byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            // 暗号化または複合化の設定
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // 複合化を指定
            cipher.init(Cipher.DECRYPT_MODE,secretKeySpec, ivParameterSpec);
            return new String(cipher.doFinal(Base64.decodeBase64(srcData)));
        }

        /**
         * Puts the digits 12345678901234567890123456789012 after the password and keeps the first
         * length bytes, so short passwords are padded and long ones are cut. With length 32, "abc"
         * becomes "abc12345678901234567890123456789", and a password of 32 or more ASCII
         * characters keeps only its first 32.
         */
        private static String adjustKeyLength(String password, int length) throws Exception {
            String baseString = "Key12345678901234567890123456789012";
            String key = baseString.replace("Key",password);
            byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
            return new String(bytes, 0, length, StandardCharsets.UTF_8);
        }

    /**
     * Each row ends with CRLF, including the last row, and its cells are joined with the
     * separator. A cell is quoted only if it contains a quote, the separator, CR or LF, and its
     * quotes are doubled. With ',' the cells a"b and x,y become "a""b","x,y".
     */
    static String arrayToCsv(ArrayList<ArrayList<String>> table, char separator) {
        StringBuffer sb = new StringBuffer("");
        for(ArrayList<String> row : table) {
            for (String cell : row) {
                Boolean needsQuote = false;
                if (cell.indexOf('"') != -1) {
                    cell = cell.replace("\"","\"\"");
                    needsQuote = true;
                }
                if (cell.indexOf(separator) != -1) {
                    needsQuote = true;
                }
                if (cell.indexOf('\r') != -1) {
                    needsQuote = true;
                }
                if (cell.indexOf('\n') != -1) {
                    needsQuote = true;
                }
                if (needsQuote) {
                    cell = '"' + cell + '"';
                }
                sb.append(cell);
                sb.append(separator);
            }
            // Removes the separator added after the row's last cell.
            sb.deleteCharAt(sb.length() - 1);
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Reads the text in one pass, with inChar marking the inside of a quoted field. A quote opens
     * quoting only at the start of a field (sb empty); anywhere else it is kept as text. Inside
     * quotes, a doubled quote gives one quote, a single quote closes the quoting, and separators
     * and line breaks count as text.
     */
    static ArrayList<ArrayList<String>> csvToArray(String csv, char separator, Boolean collapseSeparators) {
        ArrayList<ArrayList<String>> table = new ArrayList<>();
        ArrayList<String> row = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        Boolean inChar = false;
        char ch = 0;
        int l = csv.length();
        for (int i = 0; i < l; i++) {
            ch = csv.charAt(i);
            if (inChar) {
                if ((ch == '"') && (i < csv.length() - 1) && (csv.charAt(i+1) == '"')) {  // 2連続"検出
                    sb.append(ch);
                    // Skips the second quote of the pair so it is not read as the closing quote.
                    i++;
                }
                else if (ch == '"') {
                    inChar = false;
                }
                else {
                    sb.append(ch);
                }
            }
            else {
                if (ch == '"') {
                    if (sb.length() == 0) {
                        inChar = true;
                    } else {
                        sb.append(ch);
                    }
                }
                else if (ch == separator) {
                    row.add(sb.toString());
                    // Skips a run of separators so they count as one. The index ends on the last
                    // separator, and the loop's i++ then moves past it. For "a,,b" the row is [a,
                    // b] with collapsing and [a, , b] without it.
                    if (collapseSeparators) {
                        while(true) {
                            i++;
                            if ((i >= l) || (csv.charAt(i) != separator)) {
                                break;
                            }
                        }
                        i--;
                    }
                    sb = new StringBuffer();
                    continue;
                }
                else if (ch=='\r') {
                    // For CR followed by LF nothing happens here, and the LF ends the row, so a
                    // CRLF ends one row, not two. A CR on its own ends the row here.
                    if (i < csv.length()-1 && csv.charAt(i+1)=='\n') { }
                    else {
                        row.add(sb.toString());
                        sb = new StringBuffer();
                        table.add(row);
                        row = new ArrayList<>();
                    }
                }
                else if (ch=='\n') {
                    // Same rule for LF followed by CR: the CR ends the row.
                    if (i < csv.length()-1 && csv.charAt(i+1)=='\r') {}
                    else {
                        row.add(sb.toString());
                        sb = new StringBuffer();
                        table.add(row);
                        row = new ArrayList<>();
                    }
                }
                else {
                    sb.append(ch);
                }
            }
        }
        // ch now holds the last character. If it was a line break the row was already stored;
        // otherwise the last field is still in sb. Both "a,b" and "a,b\r\n" give [[a, b]].
        if ((ch != '\n') && (ch != '\r')) {
            row.add(sb.toString());
        }
        if (row.size() > 0) {
            table.add(row);
        }
        return table;
    }

    /**
     * Handles both file-picker results for one memo table. REQUEST_OPEN_FILE imports a file whose
     * first line must be one of the id/text/title/date headers. REQUEST_CREATE_FILE exports the
     * table into the chosen file. Other request codes and results that are not OK do nothing.
     */
    static void csvOpenCreateCodeOfOnActivityResult(String tableName, Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == Conf.REQUEST_OPEN_FILE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    String csv = FileExplorer.loadStrFromUri(activity, uri);
                    // Finds the first line break to split the header from the body. When only one
                    // of CR or LF occurs, its index is used for both, so the smaller of the two
                    // below picks it.
                    int i1 = csv.indexOf('\r');
                    int i2 = csv.indexOf('\n');
                    if ((i1 == -1) && (i2 == -1)) {
                        MyToast.show(activity, R.string.illegal_header_row, Toast.LENGTH_LONG);
                        i1 = 0;
                        i2 = 0;
                    }
                    else if (i1 == -1) {
                        i1 = i2;
                    }
                    else if (i2 == -1) {
                        i2 = i1;
                    }
                    // Example "id,text,title,date\r\nx": CR is at 18 and LF at 19, so head is the
                    // first 18 characters and the body starts at 20. With only an LF at 18, the
                    // body starts at 19.
                    int i3 = i1<i2 ? i1:i2;
                    int i4 = i2 == i1+1 ? i2+1:i3+1;   // after CRLF, else after the first CR or LF
                    String head = csv.substring(0, i3);
                    String tail = i4 < csv.length() ? csv.substring(i4):"";
                    char separator = getSeparatorFromHeader(head);   // token 区切り文字
                    // '?' means the header matched none of the three layouts, so nothing is
                    // imported. An empty body is also skipped without a message.
                    if (separator == '?') {
                        MyToast.show(activity, R.string.illegal_header_row, Toast.LENGTH_LONG);
                    }
                    else if (tail.length() > 0) {
                            try {
                                MemoDbModel dbModel = new MemoDbModel(activity);
                                dbModel.storeCsvToDb(tableName, tail, separator, false);
                            } catch (SQLException e) {
                                MyToast.show(activity, "SQL Error: " + e.toString(), Toast.LENGTH_LONG);
                            }
                    }
                }
            }
        }
        else if (requestCode == Conf.REQUEST_CREATE_FILE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                // The separator comes from the file extension, and the header below uses the same
                // separator so the file can be imported again through getSeparatorFromHeader.
                String path = FileExplorer.getPath(activity, uri);
                char separator = getSeparatorFromFileName(path);   // token 区切り文字
                if (uri != null) {
                    try {
                        String header = "id,text,title,date\r\n";
                        if (separator == ' ') {
                            header = "id text title date\r\n";
                        } else if (separator == '\t') {
                            header = "id\ttext\ttitle\tdate\r\n";
                        }
                        MemoDbModel dbModel = new MemoDbModel(activity);
                        String csv = dbModel.loadCsvFromDb(tableName, separator);
                        FileExplorer.saveStrToUri(activity, uri, header + csv);
                    }
                    catch (SQLException e) {
                        MyToast.show(activity, "SQL Error: " + e.toString(), Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    /**
     * Returns ',' when no extension matches or when path is null, because the NullPointerException
     * from matches is caught. The optional "(digits)" suffix lets a name such as "memo.tsv (1)"
     * still map to tab.
     */
    static char getSeparatorFromFileName(String path) {
        char separator = ',';   // token 区切り文字
        try {
            if (path.matches(".*(.csv|.CSV)(\\s*\\(\\d*\\))?")) {                // デフォルトはCSV
                separator = ',';
            } else if (path.matches(".*(.tsv|.TSV)(\\s*\\(\\d*\\))?")) {          // TSV
                separator = '\t';
            } else if (path.matches(".*(.txt|.TXT)(\\s*\\(\\d*\\))?")) {          // テキスト
                separator = ' ';
            }
        }
        catch (Exception ignore) { }
        return separator;
    }

    /**
     * The order of the tests matters. The space pattern uses \s*, which also matches tabs, so the
     * tab layout must be tested before it. Each pattern allows extra whitespace and anything after
     * "date".
     */
    static char getSeparatorFromHeader(String head) {
        char rv;
        if (head.matches("^\\s*id\\s*,\\s*text\\s*,\\s*title\\s*,\\s*date.*")) {
            rv = ',';
        }
        else if (head.matches("^\\s*id\\s*\\t\\s*text\\s*\\t\\s*title\\s*\\t\\s*date.*")) {
            rv = '\t';
        }
        else if (head.matches("^\\s*id\\s*text\\s*title\\s*date.*")) {
            rv = ' ';
        }
        else {
            rv = '?';
        }
        return rv;
    }


    // "yyyy-MM-dd HH:mm:ss" timestamp to android DateTime string
    public static String formatDateTime(Context pContext, String pDateTimeString) {
        // Returns an empty string when the input is null or does not parse. The time is parsed in
        // the default zone, and that zone's offset is added before DateUtils formats it, so the
        // stored time is shown shifted by that offset. In a +9 hour zone, 10:00 displays as 19:00.
        String newDateStr="";
        SimpleDateFormat sdf_Input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        if(pDateTimeString != null) {
            try {
                date = sdf_Input.parse(pDateTimeString);
            } catch (ParseException ex) {
                // Ignore Parse exceptions
            }
            if (date != null) {
                long timeMillis = date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
                newDateStr = DateUtils.formatDateTime(pContext, timeMillis,
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_SHOW_YEAR |
                                DateUtils.FORMAT_ABBREV_MONTH |
                                DateUtils.FORMAT_SHOW_TIME);
            }
        }
        return newDateStr;
    }
}
