/*
 * Loads field maps from XML files: the sample's default map, a file with an unknown type, and a
 * file that does not exist.
 */
package com.telsaren.rt;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

public class RT_FieldMapTest
{
    /**
     * This path is resolved against the working directory and points one folder up into the sample
     * module.
     */
    static final String DEFAULT_MAP = "../002_sample/etc/rt_fields.xml";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsTheDefaultMap() throws Exception
    {
        RT_FieldMap map = new RT_FieldMap(DEFAULT_MAP);
        // In the default map, LAST is typed PRICE and DELTA is typed DECIMAL.
        assertEquals("LAST", map.getFieldInfo(RT_CalculatorFeature.LAST).getName());
        assertEquals(RT_FieldMap.FieldType.PRICE, map.getFieldInfo(RT_CalculatorFeature.LAST).getType());
        assertEquals(RT_FieldMap.FieldType.DECIMAL, map.getFieldInfo(RT_OptGreeksFeature.DELTA).getType());
        // Fid 9999 still gets field info, with its number as its name.
        assertEquals("9999", map.getFieldInfo((short) 9999).getName());
    }

    @Test(expected = SAXException.class)
    public void malformedFileFails() throws Exception
    {
        File file = folder.newFile("bad.xml");
        // NOPE is not a FieldType, so loading this file fails with SAXException.
        Files.write(file.toPath(), "<fields><field fid=\"1\" name=\"A\" type=\"NOPE\"/></fields>".getBytes("UTF-8"));
        new RT_FieldMap(file.getPath());
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileFails() throws Exception
    {
        new RT_FieldMap(new File(folder.getRoot(), "missing.xml").getPath());
    }
}
