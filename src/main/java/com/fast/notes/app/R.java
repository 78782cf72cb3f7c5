package com.fast.notes.app;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent = 2131099696;
    public static int colorPrimary = 2131099697;
    public static int colorPrimaryDark = 2131099698;
    public static int ic_launcher_background = 2131099758;
    public static int shell_canvas = 2131100600;
    public static int widget_accent = 2131100609;
    public static int widget_bg = 2131100610;
    public static int widget_text = 2131100611;
    public static int widget_text_secondary = 2131100612;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230891;
    public static int ic_launcher_foreground = 2131230892;
    public static int ic_launcher_monochrome = 2131230893;
    public static int ic_mic = 2131230897;
    public static int ic_stat_fast_notes = 2131230904;
    public static int splash = 2131230979;
    public static int widget_background = 2131230983;
    public static int widget_mic_circle = 2131230984;
    private drawable() {}
  }

  public static final class id {
    public static int item_color_bar = 2131296496;
    public static int item_day_header = 2131296497;
    public static int item_root = 2131296498;
    public static int item_time = 2131296499;
    public static int item_title = 2131296500;
    public static int quick_record_icon = 2131296634;
    public static int quick_record_label = 2131296635;
    public static int quick_record_root = 2131296636;
    public static int widget_empty = 2131296780;
    public static int widget_event_list = 2131296781;
    public static int widget_header = 2131296782;
    public static int widget_header_date = 2131296783;
    public static int widget_title = 2131296784;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131492893;
    public static int widget_calendar = 2131492980;
    public static int widget_calendar_item = 2131492981;
    public static int widget_quick_record = 2131492982;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_round = 2131623938;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131820572;
    public static int custom_url_scheme = 2131820609;
    public static int package_name = 2131820738;
    public static int title_activity_main = 2131820752;
    public static int widget_calendar_description = 2131820753;
    public static int widget_calendar_empty = 2131820754;
    public static int widget_calendar_title = 2131820755;
    public static int widget_quick_record_description = 2131820756;
    public static int widget_quick_record_label = 2131820757;
    public static int widget_quick_record_title = 2131820758;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886091;
    public static int AppTheme_NoActionBar = 2131886093;
    public static int AppTheme_NoActionBarLaunch = 2131886094;
    private style() {}
  }

  public static final class xml {
    public static int config = 2132017152;
    public static int data_extraction_rules = 2132017153;
    public static int file_paths = 2132017154;
    public static int widget_calendar_info = 2132017159;
    public static int widget_quick_record_info = 2132017160;
    private xml() {}
  }
}
