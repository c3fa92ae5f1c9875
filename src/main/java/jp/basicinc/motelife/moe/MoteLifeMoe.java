/*
 * Hosts the cocos2d-x game activity and gives static entry points that show and rotate a banner
 * ad, share text, schedule and cancel local alarms, open other apps, stores and URLs, and show
 * dialogs. onCreate stores the running instance in the static field me, and the static helpers
 * work through that instance, so they can only run after onCreate. Helpers that build or change
 * views post that work with runOnUiThread. Alarms are keyed per character id by getAlarmIntent,
 * which addNotification and onResume share so that the intents used to schedule and to cancel
 * match.
 */
package jp.basicinc.motelife.moe;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MoteLifeMoe extends Cocos2dxActivity{
    static {
        // Loads the native game library when the class is first used, before becomeBackground or
        // setNotification can be called.
        System.loadLibrary("cocos2dcpp");
    }
    /**
     * Full-screen layer, bottom-aligned, that holds the banner ad view.
     */
    private static LinearLayout container;
    /**
     * Full-screen, top-aligned layer with no children added here.
     */
    private static LinearLayout containerBanner;
    private AdfurikunLayout adfurikunView;
    /**
     * Set in onCreate; the static helpers dereference it, so calling them before onCreate would
     * throw.
     */
    static MoteLifeMoe me = null;
    
    /** Called when the activity is first created. */
	/* (非 Javadoc)
	 * @see org.cocos2dx.lib.Cocos2dxActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Assigned first so the layouts built below, and any static helper, can use it.
    	me = this;
    	
    	EasyTracker.getInstance().setContext(this);
        
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
    	
    	container = new LinearLayout(me);
    	container.setLayoutParams(lp);
        
        // Banner height in pixels, read from a dimension resource, so the ad row has a fixed
        // height while spanning the full width.
        int ad_height = getResources().getDimensionPixelSize(R.dimen.ad_height);
       
    	LinearLayout.LayoutParams lp_ad = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ad_height);

    	adfurikunView = new AdfurikunLayout(this);
 
    	
    	// Bottom gravity pins the ad row to the bottom edge of the full-screen container.
    	container.setGravity(Gravity.BOTTOM);
        container.addView(adfurikunView,lp_ad);
    	
    	containerBanner = new LinearLayout(me);
    	containerBanner.setLayoutParams(lp);
        containerBanner.setGravity(Gravity.TOP);

        // addContentView stacks these layers over the view already set by the superclass, so both
        // overlay the game screen.
        me.addContentView(container, 
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 
                        LinearLayout.LayoutParams.MATCH_PARENT));
        
        me.addContentView(containerBanner, 
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 
                        LinearLayout.LayoutParams.MATCH_PARENT));
    	
        // Ad rotation starts only after the ad view is placed in the window.
        adfurikunView.startRotateAd();
	}



	public Cocos2dxGLSurfaceView onCreateView() {
        // The first four values ask for RGB565 colour with no alpha; the last two ask for a 16-bit
        // depth buffer and an 8-bit stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Request a stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }


	/**
	 * アプリがバックグラウンドへ移ったことを通知してくれるC++のメソッド名 
	 **/
	public static native void becomeBackground();
	public static native void setNotification();

    @Override
    protected void onPause() {
        super.onPause();
        adfurikunView.onPause();
        
        Log.d(getPackageName(), "onPause *******");
        // setNotification runs before becomeBackground each time the activity pauses.
        setNotification();

        becomeBackground();
        
    }
    
    
    
    @Override
    protected void onResume() {
        super.onResume();
        adfurikunView.onResume();

        Log.d(getPackageName(), "onResume *******");

		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Cancels alarms for character ids 0 to 99; an alarm for any id outside that range is not
		// cancelled here.
		for(int i = 0; i < 100 ; i++){
			// No body is passed, yet the match still holds because pending intents and alarms are
			// compared by action, type and component, not by extras.
			PendingIntent pi = getAlarmIntent(this,i);
			alarmMgr.cancel(pi);
			
		}
		
		NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Also removes any notifications this app has already posted, so none remain once the game
		// is in front again.
		notificationmanager.cancelAll();
	}
    
    
    @Override
    protected void onStop() {
        super.onStop();

        Log.d(getPackageName(), "onStop *******");
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        adfurikunView.destroy();
        
        Log.d(getPackageName(), "onDestroy *******");
    }
    
	
	public static void showHelpWebView(String url){
		Intent intent = new Intent(me.getApplication(), WebActivity.class);
		intent.putExtra("url", url);
		me.startActivity(intent);
	}

	public static void showGameFeat() {
		GameFeatAppController.show(me);
	}

	
	public static void trackView(String view) {
		Log.d("GoogleAnalytics","trackView");
        EasyTracker.getTracker().trackView(view);
	}
	
	public static void trackEvent(String category, String action, String label, int value) {
		Log.d("GoogleAnalytics","trackEvent");
        // The int value is widened to long for the tracker call.
        EasyTracker.getTracker().trackEvent(category, action, label, (long)value);
	}
	
	public static void showAd(){
		me.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// VISIBLE and INVISIBLE both keep the ad row's space in the layout; only drawing
				// changes.
				me.adfurikunView.setVisibility(AdfurikunLayout.VISIBLE);				
			}
		});
	}
	public static void hideAd(){
		me.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				me.adfurikunView.setVisibility(AdfurikunLayout.INVISIBLE);
			}
		});
	}

	public static void nextAd(){
		me.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				me.adfurikunView.nextAd();
			}
		});
		
	}
	
	/***
	 * Twitter投稿関連
	 **/
	public static void postTwitter(final String _status,final String _url){
		
		me.runOnUiThread(new Runnable() {
			// The final parameters are copied into fields of the runnable so run can read them on
			// the UI thread.
			private String status=_status;
			private String url=_url;
			public void run(){
		        Log.d(me.getPackageName(), "++++++++++++postTwitter++++++++++");

				// When the Twitter app is installed, its post screen is opened directly; otherwise
				// the web intent is used.
				if(isPackageExists(me,PACKAGE_TWITTER)){
					
					try{
						shareTwitterIntent(me, status +" "+url);// 失敗した場合はWeb版のツイート画面を開く
					}catch(Exception e){
						// Fallback when the direct intent throws, such as when the named activity
						// is missing. Example: status "Hi" and url "x" give text "Hi x", encoded
						// as "Hi+x".
						String twitter = "http://twitter.com/intent/tweet?text=" + URLEncoder.encode(status +" "+url);
					    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitter));
					    me.startActivity(intent);
						
					}
					
					
				}else{
					
					String twitter = "http://twitter.com/intent/tweet?text=" + URLEncoder.encode(status +" "+url);
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitter));
				    me.startActivity(intent);
				    
				}
				
			}
		});

		
	}
	public static final String PACKAGE_TWITTER = "com.twitter.android";
	public static void shareTwitterIntent(Context context, String message){

		// ツイート用のIntentとして設定
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    
	    // 本文を追加(この例では引数でセットされた文字列や、URL等)
	    intent.putExtra(Intent.EXTRA_TEXT, message);
	    // An explicit class name skips the chooser; if that activity does not exist, startActivity
	    // throws to the caller.
	    intent.setClassName(PACKAGE_TWITTER, "com.twitter.android.PostActivity");

	    context.startActivity(intent);
	}
	
	
	
	/***
	 * Facebook投稿関連
	 **/
	public static void postFacebook(final String _status,final String _url){
		
		me.runOnUiThread(new Runnable() {
			private String status=_status;
			private String url=_url;
			public void run(){
		        Log.d(me.getPackageName(), "++++++++++++postFacebook++++++++++");

				// Sharing is handed to FacebookShareActivity, which receives status and url as
				// separate extras.
				Intent i = new Intent(me, FacebookShareActivity.class);
				i.putExtra("FACEBOOK_STATUS", status);
				i.putExtra("FACEBOOK_URL", url);
				me.startActivity(i);		
				
			}
		});
	}
	
	/***
	 * LINE投稿関連
	 **/
	public static void postLine(final String _status,final String _url){
		
		me.runOnUiThread(new Runnable() {
			private String status=_status;
			private String url=_url;
			public void run(){
		        Log.d(me.getPackageName(), "++++++++++++postLine++++++++++");

				// When LINE is missing, a dialog with a single OK button that does nothing is
				// shown instead of sharing.
				if(!isPackageExists(me,PACKAGE_LINE)){
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me);
			        // アラートダイアログのタイトルを設定します
			        alertDialogBuilder.setTitle("");
			        // アラートダイアログのメッセージを設定します
			        alertDialogBuilder.setMessage("LINEで共有する場合は、LINEアプリをインストールしてね！");

			        
			        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                // no operation!!
			            }
			        });
			        alertDialogBuilder.setCancelable(true);
			        AlertDialog alertDialog = alertDialogBuilder.create();
			        alertDialog.show();
				}else{
					shareLineIntent(me, status +" "+url);
				}
			}
		});
	}
	public static final String PACKAGE_LINE = "jp.naver.line.android";
	public static void shareLineIntent(Context context, String message){
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/"+message)));
	}

	/**
	 * Notification等登録
	 **/
	public static void addNotification(String body,String cidAndTime){
		// Expects "id,seconds". Example: "3,1500000000" gives character id 3 and a trigger time of
		// 1500000000000 ms.
		String[] strs = cidAndTime.split(",");
		
		long triggerAtTime = Long.parseLong(strs[1])*1000;//getTimestamp
		// Only future times are scheduled; a time at or before now is dropped silently.
		if(System.currentTimeMillis() < triggerAtTime){
			PendingIntent pi = getAlarmIntent(me,Integer.parseInt(strs[0]),body);
			
			AlarmManager alarmMgr = (AlarmManager)me.getSystemService(Context.ALARM_SERVICE);
	    	
	    	// RTC_WAKEUP fires at that wall-clock time even when the device sleeps, delivering the
	    	// broadcast to AlarmBroadcastReceiver.
	    	alarmMgr.set(
	    		AlarmManager.RTC_WAKEUP, 
	    		triggerAtTime, 
	    		pi
	    	);
			
		}
	}
	
	public static PendingIntent getAlarmIntent(Context context,int cid){
		return getAlarmIntent(context,cid,null);
	}
	
	public static PendingIntent getAlarmIntent(Context context,int cid,String body){
		// Example: cid 3 gives key "chara_3", used as action, type and extra.
		String key = "chara_"+cid;
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
		intent.setAction(key);
		if(body != null){
			intent.putExtra("body", body);
		}
		intent.putExtra("key", key);
		intent.putExtra("cid", cid);
		intent.setType(key);// キャラごとに別のPendingIntentとして扱われるようにする
		
		// The request code is always 0, so pending intents for different ids differ only by action
		// and type. FLAG_CANCEL_CURRENT replaces an earlier one for the same id, so the newest
		// body extra wins.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	
	/**
	 * 
	 * アプリがインストールされているか調べるメソッド
	 */
	public static boolean isPackageExists(Context context,String targetPackage){
		 PackageManager pm = context.getPackageManager();
		 try {
		     // getPackageInfo throws NameNotFoundException when the package is not installed,
		     // which is mapped to false.
		     pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
		 }catch (NameNotFoundException e)
		 {
		     return false;
		 }
		 return true;
	}
	
	/**
	 * Same check, using the running activity as the context.
	 */
	public static boolean isPackageExists(String targetPackage){
		return isPackageExists(me, targetPackage);
	}

	

	/**
	 * 
	 * アプリを起動するメソッド
	 */
	 public static void loadPackage(String targetPackage) {
		// パッケージマネージャー
		 PackageManager pm = me.getPackageManager();
		 // 起動用インテントの作成
		 Intent intent = pm.getLaunchIntentForPackage(targetPackage);
		 // The launch intent from the package manager gets its action changed to VIEW and is
		 // started in a new task.
		 intent.setAction(Intent.ACTION_VIEW);
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 // アクティビティの開始
		 me.startActivity(intent);
	 }
	 
	 
	 /**
	  * アプリをストアに飛ばす
	 * @param url
	 * @param packageName
	 */
	public static void showAppStore(String url, String packageName) {

			// The store link is built only from packageName; example: "com.example" gives
			// ".../details?id=com.example".
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName); 
			Intent i = new Intent(Intent.ACTION_VIEW, uri); 
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			me.startActivity(i);
	}
	
	 /**
	 * URL起動
	 * @param path
	 */
	public static void launchUrl(String path){
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		me.startActivity(i);
		
	}
	
	
	/**
	 * VersionUpアラート
	 * @param text
	 * @param url
	 */
	public static void showVersionUpAlert(String text,String url){
		// The parameters are not final, so the runnable cannot capture them; setArg copies them
		// into fields before the runnable is posted.
		me.runOnUiThread(new Runnable() {
			private String url;
			private String text;
			public void run(){
				
				

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me);
		        // アラートダイアログのメッセージを設定します
		        alertDialogBuilder.setMessage(text);
		        
		        // The confirm button opens url in a new task; the cancel button and cancelling by
		        // touch just close the dialog.
		        alertDialogBuilder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	Uri uri = Uri.parse(url);
		            	Intent i = new Intent(Intent.ACTION_VIEW, uri);
		            	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	me.startActivity(i);
		            }
		        });
		        
		        alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                // no operation!!
		            }
		        });
		        
		        
		        alertDialogBuilder.setCancelable(true);
		        
		        AlertDialog alertDialog = alertDialogBuilder.create();
		        
		        alertDialog.show();
		        
			}
			
			public Runnable setArg(String _url,String _text){
				url =_url;
				text=_text;
				return this;
			}
		}.setArg(url,text));
	}
	
	
	/**
	 * クリップボードにコピー
	 * @param text
	 */
	public static void copyClipBoard(String text){
		me.runOnUiThread(new Runnable() {
			private String text;
			public void run(){
				// Uses the older text ClipboardManager, which stores plain text through setText.
				ClipboardManager cManager=(ClipboardManager)me.getSystemService(Context.CLIPBOARD_SERVICE);   
				cManager.setText(text);    
				
			    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me);
			    // The current time is compared below with receiveStart to choose one of two
			    // messages.
			    Calendar now = Calendar.getInstance();
			    now.setTime(new Date());
			    Calendar receiveStart = Calendar.getInstance();
			    receiveStart.set(2013, Calendar.DECEMBER, 20, 16, 0);
			    // The longer message, which has an extra line, is shown only before the moment set
			    // on receiveStart. Fields of receiveStart that were not set keep the current time's values.
			    if(now.compareTo(receiveStart)<0){
			        alertDialogBuilder.setMessage("クリップボードにシリアルコードを保存しました。\nファルキューレの紋章をインストールして入力してみよう！\n※コピーできない場合はこちらを入力してね：rscl7t\n※20日16時から受け取りスタート！");
			    }else{
			        alertDialogBuilder.setMessage("クリップボードにシリアルコードを保存しました。\nファルキューレの紋章をインストールして入力してみよう！\n※コピーできない場合はこちらを入力してね：rscl7t");
			    }
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                // no operation!!
		            }
		        });
		        
		        AlertDialog alertDialog = alertDialogBuilder.create();
		        
		        alertDialog.show();
			}
			// Stores the text before the runnable is posted, since the method parameter is not
			// final and cannot be captured.
			public Runnable setArg(String _text){
				text=_text;
				return this;
			}
		}.setArg(text));
	}
}
