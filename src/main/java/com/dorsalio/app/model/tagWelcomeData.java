package com.dorsalio.app.model;

import java.util.List;

/**
 * The splash configuration as saved in prefs.
 */
public class tagWelcomeData {
    public List<tagLoginInfor.WelcomeConfig> welcomeCfgList;
}
