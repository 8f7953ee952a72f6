package com.telsaren.rt;

/**
 * Reports the current field less the reference field, written into the calculated field. It keeps
 * the restraints of RT_CalculatorPercentChange; a subclass may combine the two values otherwise.
 */
public class RT_CalculatorNetChange
    extends RT_CalculatorPercentChange
{
    public RT_CalculatorNetChange(short currentValueFid, short referenceValueFid, short calculatedValueFid, RT_FieldMap fieldMap)
    {
        super(currentValueFid, referenceValueFid, calculatedValueFid, fieldMap);
    }

    protected double result(double curVal, double refVal)
    {
        return curVal - refVal;
    }

    @Override
    protected boolean calculationImplementation(RT_Message messageIn, RT_Message messageOut)
    {
        try {
            double refVal = Double.parseDouble(messageIn.getField(m_referenceValueFid));
            double curVal = Double.parseDouble(messageIn.getField(m_currentValueFid));
            messageOut.setField(m_calculatedValueFid, m_decimalFormat.format(result(curVal, refVal)));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
};
