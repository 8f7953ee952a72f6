/*
 * Checks the calculated fields against fixed messages. Each test builds a message from fid and
 * value pairs, runs the calculators with that message as both input and output, and then reads the
 * added fields back. The field map supplies the input fields' types, and with other types nothing
 * is calculated.
 */
package com.telsaren.rt;

import static com.telsaren.rt.RT_CalculatorFeature.*;
import static com.telsaren.rt.RT_OptGreeksFeature.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RT_CalculatorFeatureTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Takes the strings in pairs, fid then value, and each fid must parse as a short.
     */
    private static RT_Message message(String... fidValues)
    {
        RT_Message msg = new RT_Message("KEY");
        for (int i = 0; i < fidValues.length; i += 2)
            msg.setField(Short.parseShort(fidValues[i]), fidValues[i + 1]);
        return msg;
    }

    /** Runs every calculator, as SwingQuote enables them, on a message that is its own image. */
    private static RT_Message calculate(RT_FieldMap map, RT_Message msg)
    {
        RT_CalculatorFeature feature = new RT_CalculatorFeature(map);
        feature.addNetChangeCalculator();
        feature.addPctChangeCalculator();
        feature.addMidNetChangeCalculator();
        feature.addMidPctChangeCalculator();
        // The same message is passed as both input and output, so the calculated fields land in
        // the message that was read. The field count afterwards therefore shows what was added.
        feature.process(msg, msg);
        return msg;
    }

    @Test
    public void calculatesEveryField() throws Exception
    {
        // LAST (6) at 105 against PREV_CLOSE (21) at 100 gives a change of 5.00, and 5 / 100 gives
        // 5.00 percent. BID (22) at 101 and ASK (25) at 102 give MID 101.50, which is 1.50 above
        // 100. Four inputs plus five results make nine fields.
        RT_Message msg = calculate(new RT_FieldMap(RT_FieldMapTest.DEFAULT_MAP),
            message("6", "105", "21", "100", "22", "101", "25", "102"));
        assertEquals("5.00", msg.getField(NET_CHANGE));
        assertEquals("5.00", msg.getField(PCT_CHANGE));
        assertEquals("101.50", msg.getField(MID));
        assertEquals("1.50", msg.getField(MID_NET_CHANGE));
        assertEquals("1.50", msg.getField(MID_PCT_CHANGE));
        assertEquals(9, msg.count());
    }

    @Test
    public void badInputLeavesTheMessageUnchanged() throws Exception
    {
        // Each case below is judged by field count or by one field's absence. With LAST as n/a and
        // BID and ASK absent, the two given fields stay two. With no map, the four given fields
        // stay four.
        RT_FieldMap map = new RT_FieldMap(RT_FieldMapTest.DEFAULT_MAP);
        // a zero reference gives no percent change
        assertFalse(calculate(map, message("6", "105", "21", "0")).exists(PCT_CHANGE));
        // a value that doesn't parse, and a missing one
        assertEquals(2, calculate(map, message("6", "n/a", "21", "100")).count());
        // with no map, or with fields of other or text types, nothing is calculated
        assertEquals(4, calculate(null, message("6", "105", "21", "100", "22", "101", "25", "102")).count());
        File file = folder.newFile("map.xml");
        // This map types LAST as INTEGER and BID and ASK as TEXT, while the default map types LAST
        // as PRICE. With these types the four fields stay four.
        Files.write(file.toPath(), ("<fields><field fid=\"6\" name=\"LAST\" type=\"INTEGER\"/>"
            + "<field fid=\"21\" name=\"PREV_CLOSE\" type=\"PRICE\"/><field fid=\"22\" name=\"BID\" type=\"TEXT\"/>"
            + "<field fid=\"25\" name=\"ASK\" type=\"TEXT\"/></fields>").getBytes("UTF-8"));
        assertEquals(4, calculate(new RT_FieldMap(file.getPath()), message("6", "105", "21", "100", "22", "101", "25", "102")).count());
    }

    @Test
    public void greeksOfACallAndAPut()
    {
        // Fids 200 to 205 are the inputs, and only fid 205 differs between the two messages: C for
        // the call and P for the put. The two expectations share gamma and vega, and their deltas
        // differ by exactly 1.
        RT_Message call = message("200", "100", "201", "100", "202", "365", "203", "20", "204", "5", "205", "C");
        new RT_OptGreeksFeature().process(call, call);
        assertEquals("0.6368 0.0188 -0.0176 0.3752 0.5323", greeks(call));
        RT_Message put = message("200", "100", "201", "100", "202", "365", "203", "20", "204", "5", "205", "P");
        new RT_OptGreeksFeature().process(put, put);
        assertEquals("-0.3632 0.0188 -0.0045 0.3752 -0.4189", greeks(put));

        // Fid 204 is left out here, so no greek is added and only the five inputs remain.
        RT_Message noRate = message("200", "100", "201", "100", "202", "365", "203", "20", "205", "C");
        new RT_OptGreeksFeature().process(noRate, noRate);
        assertEquals(5, noRate.count());
    }

    private static String greeks(RT_Message msg)
    {
        return msg.getField(DELTA) + " " + msg.getField(GAMMA) + " " + msg.getField(THETA) + " "
            + msg.getField(VEGA) + " " + msg.getField(RHO);
    }
}
