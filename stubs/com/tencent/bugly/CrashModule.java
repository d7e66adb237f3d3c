// Stand-in for Bugly's crash reporting (an outside service whose SDK uploads to its own servers):
// tells whether CrashReport.initCrashReport has run.
package com.tencent.bugly;

import com.tencent.bugly.crashreport.CrashReport;

public class CrashModule {
  private static final CrashModule INSTANCE = new CrashModule();

  public static CrashModule getInstance() {
    return INSTANCE;
  }

  public boolean hasInitialized() {
    return CrashReport.initialized;
  }
}
