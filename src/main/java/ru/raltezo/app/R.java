package ru.raltezo.app;

/** @noinspection all*/
public final class R
{
    private R()
    {
        //noop
    }

    public static final class drawable
    {
        public static int avatar = 2130968576;

        private drawable()
        {
            //noop
        }
    }

    public static final class string
    {
        public static int app_name = 2131296257;

        private string()
        {
            //noop
        }
    }

    public static final class mipmap
    {
        public static int ic_launcher = 2131230720;

        private mipmap()
        {
            //noop
        }
    }
}
