/*
 * Checks a server for a newer app version and, if the user agrees, downloads the update file and
 * opens it. check or checkIsUpdate first tests connectivity. Then hasNewVersion requests an info
 * page, reads the <ver> and <downURL> tags from the reply and leaves the download address in
 * strURL. The update button in showUpdateDialog shows a progress dialog and calls downloadTheFile.
 * That method copies the file to external storage in a background task, and openFile then hands it
 * to a viewer. Because strURL and the progress dialog are shared fields, hasNewVersion and
 * showWaitDialog must run before any download starts.
 */
package com.norvavel.ebook.uxbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.GlobeState;
import com.norvavel.ebook.uxbook.utility.HttpConnector;
import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateUtility {

    private static final String TAG          = "UpdateUtility";     
    
    public Context ctx         = null;
    /**
     * Filled from the installed package by getCurrentVersion; they stay 0 and "" if the package
     * lookup fails.
     */
    public int versionCode     =  0;
    public String versionName  = "";
    
    /**
     * Created only by showWaitDialog; the download paths cancel it, so it must exist before
     * downloadTheFile runs.
     */
    private ProgressDialog dialog;
    
    /**
     * Holds the info request address first, then the download address taken from the reply; the
     * update button passes it on to downloadTheFile.
     */
    private String strURL;
    
	private String currentFilePath    = "";
	private String currentTempFilePath= "";
	private String fileEx             = "";
	private String fileName             = "";
	
    
    public UpdateUtility(Context cx) {
        super();
        ctx = cx;
        // Called here so that versionName is ready before hasNewVersion compares it with the
        // server value.
        this.getCurrentVersion();
    }
    
    public void check(final RootActivity.updateCallback callback) {
        //如果网络正常
        if(isNetworkAvailable(ctx)) {
            // The version check makes a network request on the calling thread and may show toasts,
            // so callers invoke check from a UI context.
            if (hasNewVersion()) {
                //有更新
                showUpdateDialog(callback);
            } else {
                //没有更新
                Toast.makeText(GlobeState.getCurrentContext(), "已经是最新版本！", Toast.LENGTH_LONG).show();
            }
        } else {
            //网络不正常，不需弹出对话框
        }
    }
    
    public boolean checkIsUpdate()
    {
    	//0. 先看是否有网络连接，若没有则提示用户是否联网？
    	if(!isNetworkAvailable(ctx)){
            // Without a network the user only gets a message with a single button that closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            
            builder.setTitle(null);
            builder.setMessage("网络连接不存在，请检查网络是否正常");
            builder.setPositiveButton(R.string.downok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
            // Runs the connectivity test again and returns its result, so a connection that came
            // back meanwhile reports true instead of running the version check.
            return isNetworkAvailable(ctx);
        }
        //1.如果网络正常,判断是否需要更新
        return hasNewVersion();
    }
    
    private boolean hasNewVersion() {
        XmlParse objXmlParse = new XmlParse(GlobeState.getCurrentContext());
        // The DataService is needed only for the case where no stored id exists yet.
        DataService ds=new DataService(GlobeState.getCurrentActivity());
    	
    	
    	long wid=0;
        
        String sWid=BookUtils.getDbWid(GlobeState.getCurrentActivity());
    	
        // "-1" marks that no id is stored; the server then issues one through parseInfo(-1), and
        // register stores it for later runs.
        if(sWid.equals("-1")){
        	//读取数据库中是否设置了自增id，用于区分不同用户
        	 //如果设置了读取后存在全局变量content中，没设置则由服务器生成自增id
    		wid=objXmlParse.parseInfo(-1);
    		ds.register(String.valueOf(wid));
    		
        }else{
        	//取缓存数据中的自增id
        	wid=Long.parseLong(sWid);
        }
        

        // 服务器访问地址       
        strURL = XmlParse.baseurl+"info.jsp" + "?userid=" + objXmlParse.getImei() + "&" + XmlParse.para + objXmlParse.getImei()+"&vn=" + objXmlParse.versionName();
        // 取得XML信息
        String strXML = HttpConnector.getRequest(strURL, ctx);
        
        // Adding 5 skips the five characters of "<ver>". For a reply "<ver>1.2</ver>", iStart
        // becomes 0+5=5 and iEnd is 8, so the substring is "1.2".
        int iStart = strXML.indexOf("<ver>");
        iStart += 5;
        int iEnd   = strXML.indexOf("</ver>");
        
        // A reply without a version, such as an error page, counts as an unstable network.
        if(!strXML.equals("") && iEnd != -1)
        {
            String updateStr = strXML.substring(iStart, iEnd);
            Log.d("updateStr", "-----" +updateStr+ "----");
            //判断版本是否更新
            if (!updateStr.equals(versionName)) {
                // 获取新版本URL地址
                iStart = strXML.indexOf("<downURL>");
                // Adding 9 skips the nine characters of "<downURL>". When "</downURL>" is absent,
                // strURL keeps the info request address built above.
                iStart += 9;
                iEnd   = strXML.indexOf("</downURL>");
                if(strURL != null && iEnd != -1)
                {
                    strURL = strXML.substring(iStart, iEnd);
                }
                return true;
            }
        }else
        {
        	 Toast.makeText(GlobeState.getCurrentContext(), "网络连接不稳定，建议使用更稳定的网络连接。", Toast.LENGTH_LONG).show();
        }

        Log.d("strURL", "-----" + strURL + "----");
        Log.d("versionName", "-----" + versionName + "----");
        Log.d("wid", "-----" + wid + "----");
        
        return false;
    }
    
    public static boolean isNetworkAvailable(Context context) 
    {
        boolean networkAvailable = false;
        try
        {
            // Any exception here, such as a missing service, leaves the result false.
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = manager.getActiveNetworkInfo();
            // An active network that is not yet connected counts as unavailable.
            if(netInfo != null && netInfo.isConnected())
            {
                networkAvailable = true;
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return networkAvailable;
    }
    
    public void showUpdateDialog(final RootActivity.updateCallback _callback) {
        // Both buttons reset RootActivity.isUpdated and report true to the caller, whether the
        // user accepts or declines.
        AlertDialog alert = new AlertDialog.Builder(ctx).setTitle("提示").setIcon(R.drawable.icon).setMessage("是否更新到最新版本?")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        RootActivity.isUpdated=false;
                        _callback.callback(true);
                        // The progress dialog must be shown before downloadTheFile runs, because
                        // its error branches cancel the dialog directly.
                        showWaitDialog();
                        downloadTheFile(strURL);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener(){
                    
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RootActivity.isUpdated=false;
                        _callback.callback(true);
                    }
                }).show();
                
                // Closing the dialog with a button also triggers this listener, so the callback
                // can arrive twice and callers should tolerate repeats.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    public void onDismiss(DialogInterface dialog) {
                        RootActivity.isUpdated=false;
                        _callback.callback(true);
                    }
                });
    }
    
    public void showWaitDialog(){
        dialog = new ProgressDialog(ctx);
        dialog.setMessage("更新中...");
        dialog.setIndeterminate(true);  
        // If the user cancels the dialog, only the dialog closes; the background download keeps
        // going.
        dialog.setCancelable(true);     
        dialog.show();
    }
    
    //----------------------------------------------------------------------
    public void getCurrentVersion() {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    
	 private void downloadTheFile(String strPath){
	        
	    	//再次获取扩展名和文件名
	    	fileEx = strURL.substring(strURL.lastIndexOf(".") + 1, strURL.length()).toLowerCase();
	    	// Both names are taken from the last "." and "/" of strURL. For a URL ending in
	    	// "/dl/App.APK", fileEx becomes "apk" and fileName becomes "App".
	    	fileName = strURL.substring(strURL.lastIndexOf("/") + 1, strURL.lastIndexOf("."));

	        if (strPath == null || strPath.trim().length() <= 0) {return;}
	        
	        this.currentFilePath = strPath;

	        // Only http and https style addresses go on to the download; anything else shows a
	        // toast and closes the progress dialog.
	        if (!URLUtil.isNetworkUrl(strPath)) {
	            Log.i(TAG, "getDataSource() It's a wrong URL!");
	            Toast.makeText(GlobeState.getCurrentContext(), "update failed! It's a wrong URL!", Toast.LENGTH_LONG).show();
	            dialog.cancel();
	            dialog.dismiss();
	        } else {
	            String sSDPath = getSDPath();

	            // A null path means external storage is not mounted.
	            if(sSDPath == null){
	                Toast.makeText(GlobeState.getCurrentContext(), "请插入T卡！", Toast.LENGTH_SHORT).show();
	                dialog.cancel();
	                dialog.dismiss();
	            } else {
	                new AsyncTask<Object, Object, String>() {
	                    // Returns a message only on failure; a successful download returns "", so
	                    // onPostExecute shows a toast only for a message that is not blank.
	                    protected String doInBackground(Object... params) {
	                        String exception = null;

	                        try {
	                            exception = doDownloadTheFile(strPath, sSDPath);
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                            exception = "update failed! " + e.getMessage();
	                        } 
	                        return exception;
	                    }

	                    protected void onPostExecute(String obj) {
	                        if (obj != null && obj.trim().length() > 0)
	                            Toast.makeText(GlobeState.getCurrentContext(), obj, Toast.LENGTH_SHORT).show();
	                        dialog.cancel();
	                    }
	                }.execute();
	            }
	        }
	    }
	 
	 /**
	  * Returns the root of external storage when its state is MEDIA_MOUNTED, otherwise null.
	  */
	 public String getSDPath(){ 
		 boolean sdCardExist = Environment.getExternalStorageState().equals(//判断sd卡是否存在 
    Environment.MEDIA_MOUNTED);   
		 String sdDir = null;
    if   (sdCardExist)   //如果sd卡存在
    {       
		sdDir = Environment.getExternalStorageDirectory().toString();//获取根目录   
	}
    return sdDir;    
} 

	 /**
	  * Returns the size in bytes of one filesystem block on external storage, not the free space.
	  */
	 public int checkSDSpaceSize(){
  		File sdcardDir = Environment.getExternalStorageDirectory(); 
  		
  		StatFs sf = new StatFs(sdcardDir.getPath());  		
  		return sf.getBlockSize();
  	}
	 
	    /**
	     * Streams the file at strPath into the storage root under its URL file name, closes the
	     * progress dialog and opens the file. Returns "" on success, and failures are thrown to
	     * the caller.
	     */
	    private String doDownloadTheFile(String strPath, String sSDPath ) throws Exception{
	    	
	    	Log.i(TAG, "getDataSource()");

	        URL myURL = new URL(strPath);

	        URLConnection conn = myURL.openConnection();

	        conn.connect();

	        InputStream is = conn.getInputStream();	//返回到stream

	        if (is == null) {
	        	throw new RuntimeException("stream is null");
	        }
	        
	        //扩展名
	        fileEx = strPath.substring(strPath.lastIndexOf(".") + 1, strPath.length()).toLowerCase();
	        //文件名
	        fileName = strPath.substring(strPath.lastIndexOf("/") + 1, strPath.lastIndexOf("."));

	        File myFile = new File(sSDPath, fileName + "." + fileEx);
	        // Any earlier copy with the same name is removed first, so the new download replaces
	        // it.
	        if (myFile.exists()){myFile.delete();}

	        FileOutputStream fos = new FileOutputStream(myFile);

	        byte buf[] = new byte[1024 * 10];

	        do{

	            // Reads up to 10 KB per pass. read returns -1 at end of stream, which ends the
	            // loop, and every positive count is written out in full.
	            int numread = is.read(buf);

	            if (numread <= 0){ break;}

	            fos.write(buf, 0, numread);

	        }while (true);
	        fos.close();
	        Log.i(TAG, "getDataSource() Download  ok...");
	        dialog.cancel();
	        dialog.dismiss();
	        // Runs before the input stream is closed; a failure to close is only logged and never
	        // turns into an error message.
	        openFile(myFile);

	        try{

	            is.close();

	        }catch (Exception ex){

	            Log.e(TAG, "getDataSource() error: " + ex.getMessage());

	        }
	        return "";

	    }
	    
	    private void openFile(File f){

	        Intent intent = new Intent();

	        // Needed because ctx is not always an Activity, and starting an activity from another
	        // kind of context requires a new task.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	        intent.setAction(Intent.ACTION_VIEW);

	        String type = getMIMEType(f);

	        // For an .apk file, the package archive MIME type makes ACTION_VIEW reach the
	        // installer.
	        intent.setDataAndType(Uri.fromFile(f), type);

	        ctx.startActivity(intent);

	    }
	    
	    /**
	     * Removes the file at currentTempFilePath if one exists there; a missing file is silently
	     * ignored.
	     */
	    public void delFile() {       
	        Log.i(TAG, "The TempFile(" + this.currentTempFilePath + ") was deleted.");
	        File myFile = new File(this.currentTempFilePath); 
	        if(myFile.exists()) {
	            myFile.delete();  
	        }
	    }
	    
	    private String getMIMEType(File f){ 

	        String type="", fName = f.getName();
	        /* 取得扩展名 */
	        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();

	        /* 依扩展名的类型决定MimeType */
	        if(end.equals("m4a") || end.equals("mp3") || end.equals("mid") ||
	                end.equals("xmf") || end.equals("ogg") || end.equals("wav")){

	            type = "audio";

	        }else if(end.equals("3gp") || end.equals("mp4")){

	            type = "video";

	        }else if(end.equals("jpg") || end.equals("gif") || end.equals("png") ||

	                end.equals("jpeg")|| end.equals("bmp")){

	            type = "image";

	        }else if(end.equals("apk")){

	            type = "application/vnd.android.package-archive";

	        }else{

	            type="*";

	        }

	        if (!end.equals("apk")){

	            type += "/*";

	        }

	        return type;

	    }
}
