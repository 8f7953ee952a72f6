package com.telsaren.rt;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds calculated fields to each message: the net and percent change of LAST over PREV_CLOSE, and
 * of the mid of BID and ASK over PREV_CLOSE.
 */
public class RT_CalculatorFeature implements RT_Feature
{
    public static final short LAST = 6;
    public static final short NET_CHANGE = 11;
    public static final short PREV_CLOSE = 21;
    public static final short BID = 22;
    public static final short ASK = 25;
    public static final short PCT_CHANGE = 56;
    public static final short MID = 134;
    public static final short MID_NET_CHANGE = 135;
    public static final short MID_PCT_CHANGE = 136;

    private final RT_FieldMap m_fieldMap;
    private final List<RT_Calculator> m_calculators = new ArrayList<RT_Calculator>();
    private boolean m_midAdded;

    /**
     * @param fieldMap
     *            gives the fields' types; with null nothing is calculated
     */
    public RT_CalculatorFeature(RT_FieldMap fieldMap)
    {
        m_fieldMap = fieldMap;
    }

    public void addNetChangeCalculator()
    {
        m_calculators.add(new RT_CalculatorNetChange(LAST, PREV_CLOSE, NET_CHANGE, m_fieldMap));
    }

    public void addPctChangeCalculator()
    {
        m_calculators.add(new RT_CalculatorPercentChange(LAST, PREV_CLOSE, PCT_CHANGE, m_fieldMap));
    }

    public void addMidNetChangeCalculator()
    {
        addMidCalculator();
        m_calculators.add(new RT_CalculatorNetChange(MID, PREV_CLOSE, MID_NET_CHANGE, m_fieldMap));
    }

    public void addMidPctChangeCalculator()
    {
        addMidCalculator();
        m_calculators.add(new RT_CalculatorPercentChange(MID, PREV_CLOSE, MID_PCT_CHANGE, m_fieldMap));
    }

    /**
     * The mid calculators read MID, so it is calculated once, before the first of them.
     */
    private void addMidCalculator()
    {
        if (m_midAdded)
            return;
        m_midAdded = true;
        m_calculators.add(new RT_CalculatorNetChange(BID, ASK, MID, m_fieldMap) {
            @Override
            protected double result(double bid, double ask)
            {
                return (bid + ask) / 2;
            }
        });
    }

    /**
     * Runs the calculators in the order they were added. Each reads the image and writes the
     * message, and what it writes goes into the image too, for the calculators after it.
     */
    @Override
    public void process(RT_Message image, RT_Message message)
    {
        for (RT_Calculator calculator : m_calculators) {
            if (calculator.calculate(image, message))
                image.setField(calculator.m_calculatedValueFid, message.getField(calculator.m_calculatedValueFid));
        }
    }
};
