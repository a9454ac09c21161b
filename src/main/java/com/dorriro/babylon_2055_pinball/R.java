package com.dorriro.babylon_2055_pinball;

/** Automatically generated resource class 
 *  Contain reference to resources.
 */
public final class R {
	
    public static final class attr {
    }
    
    public static final class drawable {
          public static final int ic_launcher=0x7f020000;
          public static final int ouya_icon=0x7f020001;
          public static final int splash=0x7f020002;
    }
    
    public static final class id {
        public static final int action_settings=0x7f070003;
        public static final int imageView1=0x7f070001;
        public static final int logTextView=0x7f070002;
        public static final int surfaceView1=0x7f070000;
    }
    
    public static final class layout {
        public static final int activity_the=0x7f030000;
    }
    
    public static final class menu {
        public static final int menu_the=0x7f060000;
    }
    
    public static final class string {
        public static final int BASE64_PUBLIC_KEY=0x7f040003;
        public static final int action_settings=0x7f040001;
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040002;
    }
    
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
