package com.norrevia.thepalacechat.y1rqi6;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060036;
    public static int iconBackground = 0x7f060073;
    public static int splashscreen_background = 0x7f0603be;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800eb;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f080182;
    public static int node_modules_exporouter_assets_arrow_right = 0x7f080183;
    public static int node_modules_exporouter_assets_checkmark = 0x7f080184;
    public static int node_modules_exporouter_assets_error = 0x7f080185;
    public static int node_modules_exporouter_assets_file = 0x7f080186;
    public static int node_modules_exporouter_assets_forward = 0x7f080187;
    public static int node_modules_exporouter_assets_pkg = 0x7f080188;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f080189;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f08018a;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f08018b;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f08018c;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f08018d;
    public static int node_modules_exporouter_assets_sitemap = 0x7f08018e;
    public static int node_modules_exporouter_assets_unmatched = 0x7f08018f;
    public static int rn_edit_text_material = 0x7f0801a1;
    public static int splashscreen_logo = 0x7f0801a3;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0048;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_geist = 0x7f120000;
    public static int assets_fonts_spacegrotesk = 0x7f120001;
    public static int assets_sounds_palace_amen = 0x7f120002;
    public static int assets_sounds_palace_applause = 0x7f120003;
    public static int assets_sounds_palace_belch = 0x7f120004;
    public static int assets_sounds_palace_boing = 0x7f120005;
    public static int assets_sounds_palace_boom = 0x7f120006;
    public static int assets_sounds_palace_bored = 0x7f120007;
    public static int assets_sounds_palace_cough = 0x7f120008;
    public static int assets_sounds_palace_crunch = 0x7f120009;
    public static int assets_sounds_palace_debut = 0x7f12000a;
    public static int assets_sounds_palace_demented = 0x7f12000b;
    public static int assets_sounds_palace_fazein = 0x7f12000c;
    public static int assets_sounds_palace_guffaw = 0x7f12000d;
    public static int assets_sounds_palace_hello = 0x7f12000e;
    public static int assets_sounds_palace_hi = 0x7f12000f;
    public static int assets_sounds_palace_kiss = 0x7f120010;
    public static int assets_sounds_palace_no = 0x7f120011;
    public static int assets_sounds_palace_poot = 0x7f120012;
    public static int assets_sounds_palace_pop = 0x7f120013;
    public static int assets_sounds_palace_scream = 0x7f120014;
    public static int assets_sounds_palace_shh = 0x7f120015;
    public static int assets_sounds_palace_teehee = 0x7f120016;
    public static int assets_sounds_palace_wet1 = 0x7f120017;
    public static int assets_sounds_palace_wham = 0x7f120018;
    public static int assets_sounds_palace_wind = 0x7f120019;
    public static int assets_sounds_palace_yawn = 0x7f12001a;
    public static int assets_sounds_palace_yes = 0x7f12001b;
    public static int assets_sounds_whisper = 0x7f12001c;
    public static int keep = 0x7f12001d;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f12001e;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001f;
    public static int expo_splash_screen_resize_mode = 0x7f1300a3;
    public static int expo_system_ui_user_interface_style = 0x7f1300a4;
    public static int react_native_dev_server_ip = 0x7f13013f;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f140286;
  }
}
