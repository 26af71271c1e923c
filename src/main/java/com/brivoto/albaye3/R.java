package com.brivoto.albaye3;

public final class R {
  public static final class id {
    public static final int splash = 2130903052;
    public static final int topCard = 2130903053;
    public static final int nativeLayer = 2130903046;
    public static final int cardLabel = 2130903040;
    public static final int loginLayer = 2130903044;
    public static final int codeInput = 2130903041;
    public static final int loginBtn = 2130903042;
    public static final int skipLogin = 2130903051;
    public static final int nativeForm = 2130903045;
    public static final int progress = 2130903050;
    public static final int web = 2130903054;
    public static final int openBot = 2130903048;
    public static final int ownerBtn = 2130903049;
    public static final int navBar = 2130903047;
    public static final int loginErr = 2130903043;
  }

  public static final class drawable {
    public static final int splash_logo = 2130837505;
    public static final int owner_pill = 2130837504;
  }

  public static final class mipmap {
    public static final int ic_launcher_background = 2131034113;
    public static final int ic_launcher_foreground = 2131034114;
    public static final int ic_launcher = 2131034112;
    public static final int ic_launcher_round = 2131034115;
  }

  public static final class color {
    public static final int accent = 2131230720;
    public static final int brand = 2131230721;
    public static final int brand_dark = 2131230722;
  }

  public static final class string {
    public static final int app_name = 2131099648;
  }

  public static final class style {
    public static final int AppTheme = 2131165184;
  }

  public static final class layout {
    public static final int activity_main = 2130968576;
  }
}
