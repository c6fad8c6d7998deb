/*
 * Plays a beep, tracks how long a connection has lasted, and runs a server-driven notice and
 * self-update flow for the host activity. show() saves the login to activity preferences and reads
 * it back, then copies it and the activity into static fields. It then sends two GET requests: one
 * reply becomes a Notice dialog, the other a Version compared with the installed version code.
 * Accepting the update downloads install.apk under a progress overlay, installs it only if its
 * package name and signatures match the running app, then closes the app. setConnectTime() and
 * startTimer() feed a once-a-second clock that calls show() again at the five-second mark.
 */
package com.brasarel.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.yukon.apkeditorloader.urlhttp.CallBackUtil;
import com.yukon.apkeditorloader.urlhttp.RealResponse;
import com.yukon.apkeditorloader.urlhttp.UrlHttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All members are static, so the fields below are shared by every caller in the process and keep
 * the last activity passed to show().
 */
public class VpnUpdateVersion {

  /**
   * Prepares beep.mp3 from the assets synchronously on the calling thread, then starts it, and the
   * completion listener releases the player. Failures are only logged, and only when they carry a
   * message, so the caller never sees an exception.
   */
  public static void beep(Activity activity) {
    try {
      MediaPlayer mediaPlayer = new MediaPlayer();
      AssetFileDescriptor fileDescriptor = activity.getAssets().openFd("beep.mp3");
      mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
      fileDescriptor.close();
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          mp.release();
        }
      });
      mediaPlayer.prepare();
      mediaPlayer.setLooping(false);
      mediaPlayer.setVolume(100f, 100f);
      mediaPlayer.start();
    } catch (Exception e) {
      if (e.getMessage() != null) {
        Log.e("====", e.getMessage());
      }
    }
  }

  /**
   * Plays the same asset as beep(), but prepares it asynchronously, so playback starts later in
   * onPrepared without blocking the caller.
   */
  public static void beep1(Activity activity) {
    try {
      final MediaPlayer mediaPlayer = new MediaPlayer();
      AssetManager assetMg = activity.getAssets();
      try {
        AssetFileDescriptor fileDescriptor = assetMg.openFd("beep.mp3");
        mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
          fileDescriptor
            .getLength());
      } catch (IOException e) {
        // A failed openFd is only printed, and execution still reaches prepareAsync with no data
        // source set; the outer catch then logs the resulting exception.
        e.printStackTrace();
      }
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          mediaPlayer.start();
        }
      });
      mediaPlayer.prepareAsync();
    } catch (Exception e) {
      if (e.getMessage() != null) {
        Log.e("====", e.getMessage());
      }
    }
  }

  /**
   * MediaPlayer.create returns null when it cannot build a player, and the exception from calling
   * start on that null is absorbed by the catch.
   */
  public static void beep3(Activity activity) {
    try {
      MediaPlayer.create(activity, UrlHttpUtil.getResourceId(activity, "R.raw.beep")).start();
    } catch (Exception e) {
      if (e.getMessage() != null) {
        Log.e("====", e.getMessage());
      }
    }
  }

  /**
   * Returns whole seconds between the two dates in either order. The division truncates, so 1999
   * ms counts as 1, and abs lets getStringTime pass the current time first. Example: 10:00:00 and
   * 10:01:05 give 65.
   */
  private static int calLastedTime(Date startDate, Date endDate) {

    int seconds = (int) ((endDate.getTime() - startDate.getTime()) / 1000);

    return Math.abs(seconds);
  }

  /**
   * Reads the installed versionCode. On any failure it stays 0, so any positive server version
   * looks newer in show().
   */
  public static long getAppVersionCode(Context context) {
    long appVersionCode = 0;
    try {
      PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
        .getPackageInfo(context.getPackageName(), 0);
      appVersionCode = packageInfo.versionCode;
    } catch (Exception e) {
    }
    return appVersionCode;
  }

  /**
   * Accepts a downloaded APK only if four things hold: the archive parses, both it and the
   * installed app report at least one signature, its package name equals this app's, and both
   * signature arrays match element by element in order. Any exception counts as a mismatch.
   */
  private static boolean isSignedLikeApp(Context context, String apkPath) {
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
      PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      if (archive == null || archive.signatures == null || archive.signatures.length == 0
        || installed.signatures == null || installed.signatures.length == 0) {
        return false;
      }
      if (!context.getPackageName().equals(archive.packageName)) {
        return false;
      }
      return Arrays.equals(archive.signatures, installed.signatures);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Activity.getPreferences uses a file private to that activity class, so values saved from one
   * activity are not seen from another. The default comes back when the key is absent.
   */
  public static String getConfig(Activity activity, String key, String defaultValue) {
    SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);

    return sp.getString(key, defaultValue);
  }

  /**
   * Builds the HH:MM:SS clock text from connectDate, showing zeros while disconnected. Example:
   * 3725 elapsed seconds give 1 hour, 2 minutes, 5 seconds, shown as 01:02:05.
   */
  private static String getStringTime() {
    int elapsedSeconds = 0;
    if (connectDate == null) {
      return "00:00:00";
    } else {
      elapsedSeconds = calLastedTime(new Date(), connectDate);
    }
    int hour = elapsedSeconds / 3600;
    int minute = elapsedSeconds % 3600 / 60;
    int second = elapsedSeconds % 60;
    // five seconds after connecting, fetch the notice and check for updates again
    if (hour == 0 & minute == 0 & second == 5) {
      if (context != null) {
        VpnUpdateVersion.show(context, userName, passWord);
      }
    }
    return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minute, second);
  }

  /**
   * If no app handles the VIEW intent, startActivity throws ActivityNotFoundException, which is
   * not caught here and reaches the caller.
   */
  public static void goUrl(Context context, String url) {
    Intent intent = new Intent();
    intent.setAction("android.intent.action.VIEW");
    intent.setData(Uri.parse(url));
    context.startActivity(intent);
  }

  /**
   * Start of the current connection. Null means disconnected and makes the clock read 00:00:00.
   */
  private static Date connectDate;
  /**
   * The login kept by the latest show() call, so getStringTime can repeat it without arguments.
   */
  private static String userName;
  private static String passWord;
  /**
   * Only one clock timer is kept; startTimer cancels the old one before replacing it.
   */
  private static Timer timer;
  private static Activity context;

  /**
   * Returns true once the installer activity is launched, not when installation finishes. Returns
   * false if the file is missing or any step throws.
   */
  public static boolean installApk(Context context, String apkPath) {
    Log.e("=====", apkPath);
    try {
      File apkFile = new File(apkPath);
      if (!apkFile.exists()) {
        return false;
      }
      Intent intent = new Intent(Intent.ACTION_VIEW);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
        // An authority that matches no provider, or a path outside the provider's configured
        // paths, makes getUriForFile throw; the catch turns that into false.
        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkPath));//在AndroidManifest中的android:authorities值
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The installer can open the content URI only through this temporary read grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
      } else {
        // Below API 24 a plain file URI is passed, with no URI permission grant.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
      }
      context.startActivity(intent);
    } catch (Exception e) {
      if (e.getMessage() != null) {
        Log.e("=====", e.getMessage());
      }
      return false;
    }
    return true;
  }

  public static void setConfig(Activity activity, String key, String value) {
    SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(key, value);
    // commit writes synchronously on the calling thread, so the getConfig calls that follow in
    // show() read the value just stored.
    editor.commit();
  }

  /**
   * Pass true when a connection is established and false when it ends; the clock started by
   * startTimer reads this date on every tick.
   */
  public static void setConnectTime(boolean isConnected) {
    if (isConnected) {
      connectDate = new Date();
    } else {
      connectDate = null;
    }
  }

  /**
   * Bean filled by fastjson through its setters from the load_gg reply. Its status must be
   * "success" for the title and content to be shown and the url to be requested on confirm.
   */
  public static class Notice {
    private String status;
    private String title;
    private String content;
    private String url;

    public String getContent() {
      return content;
    }

    public String getStatus() {
      return status;
    }

    public String getTitle() {
      return title;
    }

    public String getUrl() {
      return url;
    }

    public void setContent(String content) {
      this.content = content;
    }

    public void setStatus(String status) {
      this.status = status;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public void setUrl(String url) {
      this.url = url;
    }

  }

  /**
   * Bean for the app_check reply. versionCode stays a string and goes through Long.parseLong in
   * show(), so it must hold only digits for the comparison to run.
   */
  public static class Version {
    private String status;
    private String url;
    private String versionCode;
    private String content;

    public String getContent() {
      return content;
    }

    public String getStatus() {
      return status;
    }

    public String getUrl() {
      return url;
    }

    public String getVersionCode() {
      return versionCode;
    }

    public void setContent(String content) {
      this.content = content;
    }

    public void setStatus(String status) {
      this.status = status;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public void setVersionCode(String versionCode) {
      this.versionCode = versionCode;
    }

  }

  public static void show(final Activity context, String userName, String passWord) {
    // Null credentials become empty, and only non-empty ones are saved. The saved values are then
    // read back, so empty arguments reuse the last stored login: show(a, null, null) after show(a,
    // "u", "p") sends u and p.
    userName = userName == null ? "" : userName;
    passWord = passWord == null ? "" : passWord;
    if (userName.length() > 0) {
      VpnUpdateVersion.setConfig(context, "userName", userName);
    }
    userName = VpnUpdateVersion.getConfig(context, "userName", "");
    if (passWord.length() > 0) {
      VpnUpdateVersion.setConfig(context, "passWord", passWord);
    }
    passWord = VpnUpdateVersion.getConfig(context, "passWord", "");
    VpnUpdateVersion.context = context;
    VpnUpdateVersion.userName = userName;
    VpnUpdateVersion.passWord = passWord;
    // The "apiUrl" preference, when set, replaces the default base URL for both requests.
    String api = VpnUpdateVersion.getConfig(context, "apiUrl", "http://api.example:1024/app_api/api.php");
    // The credentials are Uri-encoded so that characters such as & or spaces cannot break the
    // query string.
    String url = api + "?act=load_gg&username=" + Uri.encode(userName) + "&password=" + Uri.encode(passWord) + "&app_key=YOUR_APP_KEY";
    UrlHttpUtil.get(url, new CallBackUtil() {
      @Override
      public Object onParseResponse(RealResponse response) {
        String ret = getRetString(response.inputStream);
        Log.e("=====", ret);
        if (ret != null && ret.length() > 0) {
          final VpnUpdateVersion.Notice notice = JSON.parseObject(ret, VpnUpdateVersion.Notice.class);
          if ("success".equals(notice.getStatus())) {
            // Posting to the UI thread lets the dialog be built whichever thread delivers this
            // callback.
            context.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Dialog dialog = new AlertDialog.Builder(context)
                  .setTitle(notice.getTitle())
                  .setMessage(notice.getContent())
                  .setPositiveButton("好的，我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    //点击“确认”后的操作
                    public void onClick(DialogInterface dialog, int which) {
                      // Confirming only sends a GET to the notice's url and ignores its reply and
                      // any failure. The dialog closes on its own after the button click.
                      UrlHttpUtil.get(notice.getUrl(), new CallBackUtil() {
                        @Override
                        public void onFailure(int errorCode, String message) {

                        }

                        @Override
                        public Object onParseResponse(RealResponse response) {
                          return null;
                        }

                        @Override
                        public void onResponse(Object response) {

                        }
                      });
                    }
                  })
                  .create();
                // Not cancelable, so the back key and outside touches cannot close it, leaving the
                // button as the only way out.
                dialog.setCancelable(false);
                dialog.show();
              }
            });
          }
        }
        return null;
      }

      @Override
      public void onFailure(int errorCode, String message) {

      }

      @Override
      public void onResponse(Object response) {

      }
    });
    // The version check sends no credentials, only the act parameter.
    UrlHttpUtil.get(api + "?act=app_check", new CallBackUtil() {
      @Override
      public Object onParseResponse(RealResponse response) {
        String ret = getRetString(response.inputStream);
        Log.e("=====", ret);
        if (ret != null && ret.length() > 0) {
          final VpnUpdateVersion.Version version = JSON.parseObject(ret, VpnUpdateVersion.Version.class);
          // Example: with installed versionCode 12, a server value of "13" shows the dialog, while
          // "12" or a status other than success shows nothing.
          if ("success".equals(version.getStatus()) && getAppVersionCode(context) < Long.parseLong(version.getVersionCode())) {
            context.runOnUiThread(new Runnable() {
              @Override
              public void run() {

                Dialog dialog = new AlertDialog.Builder(context)
                  .setTitle("发现新版本")
                  .setMessage(version.getContent())
                  .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    //点击“确认”后的操作
                    public void onClick(DialogInterface dialog, int which) {
                      // The download always lands at files/install.apk. Any old copy is deleted
                      // first, so the check below sees only the fresh download.
                      String filePath = context.getFilesDir().getAbsolutePath();
                      String apkPath = filePath + "/install.apk";
                      if (new File(apkPath).exists()) {
                        new File(apkPath).delete();
                      }
                      showProgress(context, true);
                      UrlHttpUtil.downloadFile(version.getUrl(), new CallBackUtil.CallBackFile(filePath, "install.apk") {
                        @Override
                        public void onFailure(int errorCode, String message) {
                          // A failed download hides the overlay and shows the message in a long
                          // toast, leaving the app running.
                          downloadingLayout.setVisibility(View.GONE);
                          showToast(context, "下载失败：" + message);
                        }

                        @Override
                        public void onResponse(File response) {
                          // A file that fails the package and signature check is deleted instead
                          // of installed.
                          if (isSignedLikeApp(context, response.getAbsolutePath())) {
                            installApk(context, response.getAbsolutePath());
                          } else {
                            response.delete();
                          }
                          // Hiding the overlay also schedules finish() and System.exit(0) two
                          // seconds later, so the process ends whether or not the installer was
                          // launched.
                          showProgress(context, false);
                          Log.e("=====", response.getAbsolutePath());
                        }
                      });
                    }
                  })
                  .create();
                dialog.setCancelable(false);

                dialog.show();
              }
            });
          }
        }
        return null;
      }

      @Override
      public void onFailure(int errorCode, String message) {

      }

      @Override
      public void onResponse(Object response) {

      }
    });

  }

  /**
   * The progress overlay, shared across calls and rebuilt when it belongs to a different activity
   * than the one passed in.
   */
  private static ViewGroup downloadingLayout;

  /**
   * Runs entirely on the UI thread. The overlay is inflated and added to the activity's content
   * view once per activity. It is raised again on each tick for two seconds, so views added just
   * after it do not cover it.
   */
  private static void showProgress(final Activity context, final boolean isShow) {
    context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (downloadingLayout == null || downloadingLayout.getContext() != context) {
          downloadingLayout = (ViewGroup) RelativeLayout.inflate(context, UrlHttpUtil.getResourceId(context, "R.layout.downloading_layout"), null);
          if (downloadingLayout.getParent() != null) {
            return;
          }
          ((ViewGroup) context.findViewById(android.R.id.content)).addView(downloadingLayout);
          downloadingLayout.bringToFront();
          new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
              if (downloadingLayout != null) {
                downloadingLayout.bringToFront();
              }
            }

            @Override
            public void onFinish() {
              if (downloadingLayout != null) {
                downloadingLayout.bringToFront();
              }
            }
          }.start();
        }

        // Showing only makes the overlay visible. Hiding starts a two-second countdown, after
        // which the activity finishes and the process exits.
        if (isShow) {
          downloadingLayout.setVisibility(View.VISIBLE);
        } else {
          downloadingLayout.setVisibility(View.GONE);
          new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
              context.finish();
              System.exit(0);
            }
          }.start();
        }

      }
    });
  }

  /**
   * Posted through runOnUiThread so download callbacks can call it from any thread.
   */
  public static void showToast(final Activity context, final String tips) {
    context.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, tips, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * The TextView's context must be an Activity, because each tick casts it to post back to the UI
   * thread. The first tick runs at once, then every 1000 ms on the Timer's background thread.
   */
  public static void startTimer(final TextView textView) {
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        ((Activity) textView.getContext()).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // getStringTime runs here on the UI thread, so any show() it triggers also starts from
            // the UI thread.
            textView.setText(getStringTime());
          }
        });
      }
    };
    timer.schedule(timerTask, 0, 1000);
  }

}
