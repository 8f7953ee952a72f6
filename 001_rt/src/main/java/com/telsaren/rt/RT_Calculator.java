package com.telsaren.rt;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Calculates one field from a current and a reference field.
 */
public abstract class RT_Calculator
{
    protected final short m_currentValueFid;
    protected final short m_referenceValueFid;
    protected final short m_calculatedValueFid;
    protected final RT_FieldMap.FieldType m_currentValueFidType;
    protected final RT_FieldMap.FieldType m_referenceValueFidType;
    protected final DecimalFormat m_decimalFormat = new DecimalFormat("0.00##", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * @param fieldMap
     *            gives the two input fields' types; with null no type is known and nothing is
     *            calculated
     */
    protected RT_Calculator(short currentValueFid, short referenceValueFid, short calculatedValueFid, RT_FieldMap fieldMap)
    {
        m_currentValueFid = currentValueFid;
        m_referenceValueFid = referenceValueFid;
        m_calculatedValueFid = calculatedValueFid;
        m_currentValueFidType = fieldMap == null ? null : fieldMap.getFieldInfo(currentValueFid).getType();
        m_referenceValueFidType = fieldMap == null ? null : fieldMap.getFieldInfo(referenceValueFid).getType();
    }

    protected abstract boolean calculationImplementation(RT_Message messageIn, RT_Message messageOut);

    protected abstract boolean restraintsPassed();

    /**
     * Runs the calculation when the restraints pass.
     *
     * @return true when messageOut got the calculated field
     */
    public boolean calculate(RT_Message messageIn, RT_Message messageOut)
    {
        return restraintsPassed() && calculationImplementation(messageIn, messageOut);
    }
};
