package com.telsaren.rt;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Adds the Black-Scholes greeks, without dividends, to each message of an option record: DELTA,
 * GAMMA, THETA per calendar day, VEGA and RHO per percentage point.
 */
public class RT_OptGreeksFeature implements RT_Feature
{
    public static final short UNDERLYING_PRICE = 200;
    public static final short STRIKE = 201;
    public static final short DAYS_TO_EXPIRY = 202;
    /** In percent, as is INTEREST_RATE. */
    public static final short VOLATILITY = 203;
    public static final short INTEREST_RATE = 204;
    /** C for a call, P for a put. */
    public static final short CALL_PUT = 205;
    public static final short DELTA = 210;
    public static final short GAMMA = 211;
    public static final short THETA = 212;
    public static final short VEGA = 213;
    public static final short RHO = 214;

    private final DecimalFormat m_decimalFormat = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * A record that lacks an input, or whose inputs don't parse, gets no greeks.
     */
    @Override
    public void process(RT_Message image, RT_Message message)
    {
        String callPut = image.getField(CALL_PUT);
        if (!callPut.equals("C") && !callPut.equals("P"))
            return;
        double s, k, t, sigma, r;
        try {
            s = Double.parseDouble(image.getField(UNDERLYING_PRICE));
            k = Double.parseDouble(image.getField(STRIKE));
            t = Double.parseDouble(image.getField(DAYS_TO_EXPIRY)) / 365;
            sigma = Double.parseDouble(image.getField(VOLATILITY)) / 100;
            r = Double.parseDouble(image.getField(INTEREST_RATE)) / 100;
        } catch (NumberFormatException e) {
            return;
        }
        double sqrtT = Math.sqrt(t);
        double d1 = (Math.log(s / k) + (r + sigma * sigma / 2) * t) / (sigma * sqrtT);
        double d2 = d1 - sigma * sqrtT;
        double discountedStrike = k * Math.exp(-r * t);
        // a put is the call's formulas with the signs of d1 and d2 turned, where they enter N()
        double sign = callPut.equals("C") ? 1 : -1;

        message.setField(DELTA, m_decimalFormat.format(sign * normalCdf(sign * d1)));
        message.setField(GAMMA, m_decimalFormat.format(normalPdf(d1) / (s * sigma * sqrtT)));
        message.setField(THETA, m_decimalFormat.format((-s * normalPdf(d1) * sigma / (2 * sqrtT)
            - sign * r * discountedStrike * normalCdf(sign * d2)) / 365));
        message.setField(VEGA, m_decimalFormat.format(s * normalPdf(d1) * sqrtT / 100));
        message.setField(RHO, m_decimalFormat.format(sign * discountedStrike * t * normalCdf(sign * d2) / 100));
    }

    private static double normalPdf(double x)
    {
        return Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI);
    }

    /**
     * The standard normal distribution, to within 1e-7 (Abramowitz and Stegun, 26.2.17).
     */
    private static double normalCdf(double x)
    {
        double k = 1 / (1 + 0.2316419 * Math.abs(x));
        double tail = normalPdf(x) * k * (0.319381530 + k * (-0.356563782 + k * (1.781477937
            + k * (-1.821255978 + k * 1.330274429))));
        return x < 0 ? tail : 1 - tail;
    }
};
