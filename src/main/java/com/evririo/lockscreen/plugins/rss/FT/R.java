package com.evririo.lockscreen.plugins.rss.FT;

/**
 * Wrapper class for the resource R.java. Allows access to R constants
 * from within the library.
 *
 */
public final class R {
    
    
    public static final class string {

        /**
         * String values, likely you would need to change.
         */
        public static final int ga_trackingId=0x7f030000;
        public static final int app_name=0x7f030001;
        public static final int rss_description = 0x7f030003;
        public static final int rss_title = 0x7f030002;
        public static final int feed_url = 0x7f030004;
        public static final int authority = 0x7f030005;
        public static final int content_uri = 0x7f030006;
        public static final int sync_action = 0x7f030007;   
        
        public static final int refresh_rate = 0x7f030008;
        public static final int launch_mode = 0x7f030009;
        public static final int package_name = 0x7f03000a;
        
        public static final int utm_source = 0x7f03000b;
        public static final int utm_medium = 0x7f03000c;
        
        public static final int config_customization_server_url_default_value = 0x7f03000d;
        public static final int config_customization_content_server_url_default_value = 0x7f03000e;
        public static final int config_customization_logo_url_default_value = 0x7f03000f;
        public static final int config_customization_env_refresh_default_value = 0x7f030010;
         
        public static final int go_to_gp_dialog_title = 0x7f030011;
        public static final int go_to_gp_dialog_message = 0x7f030012;
        public static final int go_to_gp_dialog_yes = 0x7f030013;
        public static final int go_to_gp_dialog_no = 0x7f030014;

    }

    public static final class integer {

    	public static final int ga_dispatchPeriod =0x7f050000;
        public static final int config_customization_env_refresh_time_unit = 0x7f050001;
    
    }


    public static final class drawable {

        /**
         * Application's image.
         */
        public static final int rss_icon=0x7f020000;

    }   

    public static final class bool {

        /**
         * Boolean values, most likely you won't need to change.
         */
        public static final int ga_autoActivityTracking=0x7f040000;
        public static final int ga_reportUncaughtExceptions=0x7f040001;
        
        /**
         * Debug mode.
         */
        public static final int ga_debug=0x7f040002;

    }   

    public static final class attr {}
}
