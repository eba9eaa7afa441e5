/*
 * Exercises standalone helpers against the Robolectric application: file appending, repeated MD5
 * digests, Base64, the logcat dump, the parser's CRC check and data dumps, the summary adapter's
 * units and colours, and preference types. `read` and `md5` give the expected values that the
 * helpers' results are compared with.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynerix.bmsmate.net.MD5Calc;
import com.cynerix.bmsmate.summary.SummaryAdapter;
import com.cynerix.bmsmate.utility.Base64Calc;
import com.cynerix.bmsmate.utility.FileHelper;
import com.cynerix.bmsmate.utility.LogcatHelper;
import com.cynerix.bmsmate.utility.MD5Utils;
import com.cynerix.bmsmate.utility.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * The public helpers that nothing in the app calls yet, which must still work.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive, and `%032x` pads it so leading zero bytes still give
        // 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    @Test
    public void fileHelperAppendsLines() throws Exception {
        FileHelper.init(app);
        String folder = app.getFilesDir() + "/logs/";
        new FileHelper().writeTxtToFile("first", folder, "data.txt");
        new FileHelper().writeTxtToFile("second", folder, "data.txt");
        // Each call appends its text followed by CRLF, so the second call adds to the first one.
        assertEquals("first\r\nsecond\r\n", read(new File(folder, "data.txt")));
        new FileHelper().writeLogFile("line", folder, "log");
        // `writeLogFile` adds ".txt" to the name it is given.
        assertEquals("line\r\n", read(new File(folder, "log.txt")));
        assertTrue(FileHelper.makeRootDirectory(folder));
    }

    @Test
    public void digestsAndBase64() throws Exception {
        byte[] salted = ("3aqbcrt2abc").getBytes(StandardCharsets.UTF_8);
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // The expected value is MD5 applied three times to the salted input.
        byte[] thrice = digest.digest(digest.digest(digest.digest(salted)));
        String expected = String.format("%032x", new BigInteger(1, thrice));
        assertEquals(expected, MD5Utils.encrypt("abc"));
        // `to6chars` is the first six hex characters of `encrypt`'s result, while `to6digits` only
        // has to be six decimal digits.
        assertEquals(expected.substring(0, 6), MD5Utils.to6chars("abc"));
        assertTrue(MD5Utils.to6digits("abc").matches("\\d{6}"));

        File file = new File(app.getFilesDir(), "patch.bin");
        Files.write(file.toPath(), "firmware".getBytes(StandardCharsets.UTF_8));
        assertEquals(md5("firmware".getBytes(StandardCharsets.UTF_8)), MD5Calc.getMD5Checksum(file.getPath()));

        assertEquals("aGk=", Base64Calc.encode("hi"));
        assertEquals("电池 BT240001", Base64Calc.decode(Base64Calc.encode("电池 BT240001")));
    }

    @Test
    public void logcatHelperDumpsIntoADailyFile() {
        LogcatHelper helper = LogcatHelper.getInstance(app);
        helper.start();
        helper.stop();
        String name = "log_" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + ".log";
        // no external storage here, so the folder is in the app's own files
        assertTrue(new File(app.getFilesDir(), "interpreter/" + name).exists());
    }

    @Test
    public void dataParserSavesDataAndVerifiesCrc() throws Exception {
        DataParser parser = new DataParser();
        byte[] check = "123456789\u0031\u00c3".getBytes(StandardCharsets.ISO_8859_1);
        // The last bytes of the buffer are the CRC of what comes before them. Changing the first
        // byte must make the check fail.
        assertTrue(parser.DataVerifyCRC(check, check.length));
        check[0] = '0';
        assertFalse(parser.DataVerifyCRC(check, check.length));

        int[] volts = new int[17];
        Arrays.fill(volts, 0xab);
        parser.saveParsedData(volts, new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9});
        File root = Environment.getExternalStorageDirectory();
        String line = String.join("", java.util.Collections.nCopies(15, "ab  ")) + "ab\r\n";
        // Voltages are written as hex, 16 to a line. Every value except the last on a line is
        // followed by two spaces, so the 17th value starts a second line.
        assertEquals(line + "ab  \r\n", read(new File(root, "BMS_Vdata.txt")));
        // Status values are written in decimal, eight to a line.
        assertEquals("1  2  3  4  5  6  7  8\r\n9  \r\n", read(new File(root, "BMS_Sdata.txt")));
    }

    @Test
    public void summaryAdapterShowsEachUnit() {
        ArrayList<Long> values = new ArrayList<>(Arrays.asList(37L, 15L, 523L, 0L, 1L, 0L, 0L, 0L, 0L, 1L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 3L, 1234L, 7L));
        SummaryAdapter adapter = new SummaryAdapter(app, R.layout.single_line_detail, values);
        FrameLayout parent = new FrameLayout(app);
        String[] shown = new String[values.size()];
        int[] colours = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            TextView data = adapter.getView(i, null, parent).findViewById(R.id.data);
            shown[i] = data.getText().toString();
            colours[i] = data.getCurrentTextColor();
        }
        assertEquals("SOC", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.name)).getText().toString());
        // SOC is shown as the raw value × 0.4: 37 gives 14.8%. At 37 the value is peru, and at 38
        // it has the normal grid colour.
        assertEquals("14.8%", shown[0]);
        assertEquals(app.getColor(R.color.peru), colours[0]);
        assertEquals("1.5A", shown[1]);
        // Current and voltage are shown in tenths: 15 gives 1.5A and 523 gives 52.3V.
        assertEquals("52.3V", shown[2]);
        assertEquals("On", shown[4]);
        assertEquals(Color.rgb(0, 255, 0), colours[4]);
        assertEquals("Off", shown[5]);
        assertEquals("Alarm", shown[9]);
        assertEquals(Color.rgb(255, 0, 0), colours[9]);
        assertEquals("Normal", shown[10]);
        assertEquals("3s", shown[17]);
        // Energy is shown in hundredths: 1234 gives 12.34kWh.
        assertEquals("12.34kWh", shown[18]);
        assertEquals("7", shown[19]);

        // The adapter reads the list it was given when each view is made, so changing the list
        // changes the next row.
        values.set(0, 38L);
        TextView soc = adapter.getView(0, null, parent).findViewById(R.id.data);
        assertEquals(app.getColor(R.color.grid_text), soc.getCurrentTextColor());
    }

    @Test
    public void preferencesKeepEachType() {
        PreferenceHelper.init(app);
        PreferenceHelper.commitKeyValue("i", 5);
        PreferenceHelper.commitKeyValue("l", 5L);
        PreferenceHelper.commitKeyValue("f", 1.5f);
        PreferenceHelper.commitKeyValue("b", true);
        PreferenceHelper.commitString("s", null);
        PreferenceHelper.addSN("U04=");
        PreferenceHelper.addSN("Qk0=");
        assertEquals(5, PreferenceHelper.getValue("i", 0));
        assertEquals(5L, PreferenceHelper.getValue("l", 0L));
        assertEquals(1.5f, PreferenceHelper.getValue("f", 0f));
        assertEquals(true, PreferenceHelper.getValue("b", false));
        // A string committed as null reads back as the empty string, not the default.
        assertEquals("", PreferenceHelper.getString("s", "default"));
        assertEquals("default", PreferenceHelper.getString("missing", "default"));
        assertEquals(new HashSet<>(Arrays.asList("U04=", "Qk0=")), PreferenceHelper.getSNSet());
        // A null default gives null even for a stored key.
        assertEquals(null, PreferenceHelper.getValue("i", null));
    }
}
