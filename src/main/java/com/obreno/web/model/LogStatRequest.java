/*
 * Captures device, OS and app version at construction so a LogStatAction can post them; Jackson
 * serializes all five public fields under their own names.
 */
package com.obreno.web.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(
  fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  setterVisibility = JsonAutoDetect.Visibility.NONE)
public class LogStatRequest extends BaseRequest{
 public String DeviceId;
 public String DeviceType;
 public String OsName;
 public String OsVersion;
 public String AppVersion;

 public LogStatRequest(Context context, String deviceId) {
  DeviceId = deviceId;
  // Combines brand and model, e.g. brand "Brand" and model "M1" give "Brand (M1)".
  DeviceType = android.os.Build.BRAND + " (" + android.os.Build.MODEL + ")";
  OsName = "Android";
  // The API level as text, e.g. 21 becomes "21".
  OsVersion = String.valueOf(Build.VERSION.SDK_INT);
  try {
   PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
   AppVersion = pInfo.versionName;
  }
  catch (PackageManager.NameNotFoundException e) {
   // When the package lookup fails, the error is logged and a fixed placeholder stands in for the
   // version, so the request is still built.
   Log.e("LogStatisticRequest", "Попытка получения версии приложения.", e);
   AppVersion = "Не известна";
  }
 }
}
