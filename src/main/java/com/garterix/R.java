package com.garterix;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2131165334;

    public static int ic_launcher_foreground = 2131165335;

    public static int ic_launcher_monochrome = 2131165336;

    public static int launch_background = 2131165348;

    public static int launch_stars = 2131165349;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165410;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165411;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165412;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165413;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165414;

    public static int rn_edit_text_material = 2131165432;

    private drawable() {}
  }

  public static final class id {
    public static int rn_fragment_container = 2131231132;

    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131296325;

    private integer() {}
  }

  public static final class layout {
    public static int activity_test_fragment = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131689472;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131755037;

    public static int react_native_dev_server_ip = 2131755223;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131820557;

    private style() {}
  }

  public static final class xml {
    public static int upgrade_file_paths = 2131951623;

    private xml() {}
  }
}
