package com.xg.hw;

public final class R
{
    static public final class string
    {
        private string()
        {
        }

        static public final int app_name = 0x7f090000;
    }
}
