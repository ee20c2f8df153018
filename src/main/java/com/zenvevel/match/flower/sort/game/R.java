package com.zenvevel.match.flower.sort.game;

public final class R {

  private R() {}

  public static final class string {

    private string() {}

    public static int app_name = 2131886216;
    public static int applovin_key = 2131886222;
    public static int google_app_id = 2131886418;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886283;
    public static int google_api_key = 2131886417;
    public static int project_id = 2131886504;
    public static int google_storage_bucket = 2131886420;
    public static int gcm_defaultSenderId = 2131886415;
    public static int google_crash_reporting_api_key = 2131886419;
    public static int facebook_app_id = 2131886409;
    public static int facebook_client_token = 2131886410;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131689472;
  }

  public static final class style {

    private style() {}

    public static int AppTheme = 2131951622;
  }

  public static final class xml {

    private xml() {}

    public static int file_paths = 2132082690;
    public static int network_security_config = 2132082693;
  }
}
