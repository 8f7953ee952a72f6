package com.telsaren.rt;

/**
 * A feature enabled on a consumer with {@link RT_Consumer#enable(RT_Feature)}.
 */
public interface RT_Feature
{
    /**
     * Called on each data message of a subscription before it is handed on.
     *
     * @param image
     *            all the subscription's fields so far, this message merged in
     * @param message
     *            the message going out to the handler, which gets any field the feature writes
     */
    void process(RT_Message image, RT_Message message);
}
