package com.telsaren.rt;

/**
 * Reports the current field's percent change over the reference field, written into the calculated
 * field.
 */
public class RT_CalculatorPercentChange
    extends RT_Calculator
{
    public RT_CalculatorPercentChange(short currentValueFid, short referenceValueFid, short calculatedValueFid, RT_FieldMap fieldMap)
    {
        // inherit everything from RT_Calculator
        super(currentValueFid, referenceValueFid, calculatedValueFid, fieldMap);
    }

    /**
     * Perform the calculation with the message data.
     *
     * @param messageIn
     *            incoming message data
     * @param messageOut
     *            outgoing message data which gets the calculation output
     * @return true on success or false on failure
     */
    @Override
    protected boolean calculationImplementation(RT_Message messageIn, RT_Message messageOut)
    {
        String inCurVal = messageIn.getField(m_currentValueFid);
        String inRefVal = messageIn.getField(m_referenceValueFid);

        try {
            // A value that fails to parse returns false. For example, current 105 over reference
            // 100 gives 5, and current 90 gives -10.
            double refVal = Double.parseDouble(inRefVal);
            double curVal = Double.parseDouble(inCurVal);

            // do not get the delta on 0.00
            if (Double.compare(refVal, 0.00) == 0)
                return false;

            // now compute the change over reference
            double change = ((curVal - refVal) / refVal) * 100.0;

            // now format it to a string
            String formattedChange = m_decimalFormat.format(change);

            // Reached only on success, so every false return leaves messageOut unchanged.
            messageOut.setField(this.m_calculatedValueFid, formattedChange);

            return true;
        } catch (NumberFormatException e) {

            return false;
        }
    }

    @Override
    protected boolean restraintsPassed()
    {
        // see if both types are the same
        if (m_currentValueFidType != m_referenceValueFidType)
            return false;

        // Both fields must share one numeric type. Any other type fails.
        if (m_currentValueFidType == RT_FieldMap.FieldType.INTEGER ||
            m_currentValueFidType == RT_FieldMap.FieldType.PRICE ||
            m_currentValueFidType == RT_FieldMap.FieldType.DECIMAL)
            return true;

        return false;
    }
};
