package com.alnolix.rbasdk_android_adapter;

import android.app.Activity;
import android.content.Context;

/**
 *  @class RBASDK Adapter
 *      Base class of the links to the terminal: holds the application context and activity
 *      that the caller sets, and the result codes
 */
public class RBASDKAdapter
{
    /**
     * @var m_ctx
     *      Application context
     */
    protected static Context m_ctx;

    /**
     * @var m_act
     *      Application activity, used to request permissions
     */
    protected static Activity m_act;

    /**
     *  @enum ERROR_ID_AD
     *      Result codes: success is 0, each error a distinct negative number
     */
    public enum ERROR_ID_AD
    {
        RESULT_SUCCESS(0),
        RESULT_ERROR(-1),
        RESULT_ERROR_NOT_AVAILABLE(-2),
        RESULT_ERROR_IO_COMMUNICATION(-3),
        RESULT_ERROR_NOT_CONNECTED(-4);

        /**
         * @var m_value
         *      Integer value of the code
         */
        private final int m_value;

        ERROR_ID_AD(int value)
        {
            m_value = value;
        }

        /**
         * Convert a result code to its integer value.
         *
         * @param id Result code
         * @return The integer value of the code.
         */
        public static int toInteger(ERROR_ID_AD id)
        {
            return id.m_value;
        }
    }

    /**
     * Set the application context.
     *
     * @param ctx Application context
     */
    public static void SetApplicationContext(Context ctx)
    {
        m_ctx = ctx;
    }

    /**
     * Set the application activity.
     *
     * @param act Application activity
     */
    public static void SetActivity(Activity act)
    {
        m_act = act;
    }
}
