package com.gardedex.celinedionallsong;

/**
 * Resource ids that views read through a fixed name.
 */
public final class ResourceIds
{
    private ResourceIds()
    {
    }

    public static final class Styleable
    {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable()
        {
        }
    }
} // class ResourceIds
