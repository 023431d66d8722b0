/*
 * Static file helpers: MIME lookup by extension, taking a file name from a path or URL, fetching a
 * URL over HTTP into a local file, and writing a crash report to external storage. Every download
 * overload returns true only when the server answered 200 and the body was copied. The
 * directory-and-name overload delegates to the path overload and adds an OutOfMemoryError guard.
 * saveCrashFile shares only the timestamp formatter with the rest.
 */
package cn.com.galvevio.uc.util;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileUtils
{
	/**
	 * Used by saveCrashFile to stamp crash file names; the pattern has only characters valid in
	 * file names.
	 */
	private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	
    public static String getMimeTypeFromFile(File f)
    {
        // The path is lower-cased first, so "Photo.JPG" and "photo.jpg" map to the same type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(f.getPath().toLowerCase()));
    }

    public static String getMimeTypeFromFileName(String name)
    {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name.toLowerCase()));
    }

    // return file name
    public static String getFileNameByPath(String path)
    {
        String fileName = path;
        // Only '/' counts as a separator: "dir/sub/a.apk" gives "a.apk", and a path with no slash
        // is returned whole.
        int i = path.lastIndexOf('/');
        if(i != -1)
        {
            fileName = path.substring(i + 1);
        }

        return fileName;
    }

    public static String getFileNameFromUrl(String url)
    {
        String fileName = null;
        try
        {
            // Percent-escapes are decoded before splitting, so ".../My%20App.apk" yields "My
            // App.apk".
            String s = URLDecoder.decode(url, "UTF-8");
            fileName = getFileNameByPath(s);
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        
        return fileName;
    }

    // return TRUE when the file is downloaded
    public static boolean downloadFile(String url, String localDownLoadDir, String localFileName)
    {
    	boolean ret = false;
    	
        try
        {
            // File joins dir and name so the separator between them is handled, then the path
            // overload does the work.
            ret = downloadFile(url, new File(localDownLoadDir, localFileName).getPath());
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }

    public static boolean downloadFile(String url, String filePath)
    {
        // Starts true; only the null-URL, non-200 and exception paths turn it false.
        boolean filedownloaded = true;
        if (url == null)
        {
        	filedownloaded = false;
        }
        else
        {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);            
            try
            {
                HttpResponse response = client.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                UiUtils.log(FileUtils.class.getSimpleName(), "downloadFile response statusCode = " + statusCode);
                // Any status but 200 returns false without creating the file.
                filedownloaded = (statusCode == HttpStatus.SC_OK);
                if (statusCode == HttpStatus.SC_OK)
                {
                    HttpEntity entity = response.getEntity();
                    InputStream instream = entity.getContent();
                    FileOutputStream out = new FileOutputStream(new File(filePath));

                    // Copies in 8 KB chunks until read returns -1 at end of stream, so the whole
                    // body is never held in memory at once.
                    byte[] buf = new byte[8192];
                    int len = 0;
                    while ((len = instream.read(buf)) > 0)
                    {
                        out.write(buf, 0, len);
                    }
                    out.close();
                }
            }
            catch (OutOfMemoryError oe)
            {
            	oe.printStackTrace();
            	filedownloaded = false;
            }
            catch (IOException e)
            {
                UiUtils.log(FileUtils.class.getSimpleName(), "Can't download file " + url);
            	filedownloaded = false;
            }
            catch (Exception e)
            {
            	UiUtils.log(FileUtils.class.getSimpleName(), "Can't download file " + url);
            	filedownloaded = false;
            }
        }
        
        return filedownloaded;
    }
    
    public static boolean downloadFile(String url, File localFile)
    {
        // Same flow as the path overload but writing into the given File; only IOException is
        // caught, so other exceptions from the request reach the caller.
        boolean filedownloaded = true;
        if (url == null)
        {
        	filedownloaded = false;
        }
        else
        {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);            
            try
            {
                HttpResponse response = client.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                UiUtils.log(FileUtils.class.getSimpleName(), "downloadFile response statusCode = " + statusCode);
                filedownloaded = (statusCode == HttpStatus.SC_OK);
                if (statusCode == HttpStatus.SC_OK)
                {
                    HttpEntity entity = response.getEntity();
                    InputStream instream = entity.getContent();
                    FileOutputStream out = new FileOutputStream(localFile);

                    byte[] buf = new byte[8192];
                    int len = 0;
                    while ((len = instream.read(buf)) > 0)
                    {
                        out.write(buf, 0, len);
                    }
                    out.close();
                }
            }
            catch (IOException e)
            {
                UiUtils.log(FileUtils.class.getSimpleName(), "Can't download file " + url);
            	filedownloaded = false;
            }
        }
        
        return filedownloaded;
    }
    
    public static String saveCrashFile(String info, Throwable ex)
    {
    	// get crash msg
    	StringBuffer sb = new StringBuffer();
    	// The optional info line comes first, then the throwable's trace.
    	if (info != null)
    	{
    		sb.append(info + "\n");
    	}
    	Writer writer = new StringWriter();
    	PrintWriter printWriter = new PrintWriter(writer);
    	ex.printStackTrace(printWriter);
    	Throwable cause = ex.getCause();
      
    	// Walks the cause chain, printing each cause's trace into the same writer.
    	while (cause != null)
    	{
    		cause.printStackTrace(printWriter);
    		cause = cause.getCause();
    	}
      
    	printWriter.close();
    	String result = writer.toString();
    	sb.append(result);
    	
        // save to SDCard
        String fileName = null;
        FileOutputStream fos = null;

        // write file if SDCard is usable
        try
        {
            long timestamp = System.currentTimeMillis();
            String time = formatter.format(new Date());
            
            // The millisecond timestamp keeps names distinct when two crashes fall in the same
            // second, giving "crash-<date_time>-<millis>.log".
            fileName = "crash-" + time + "-" + timestamp + ".log";
            // is SDCard can use
            if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED))
            {                
                String path = Environment.getExternalStorageDirectory().getPath() + "/sina/uc/crash/";
                File dir = new File(path);
                if(! dir.exists())
                {
                    dir.mkdirs();
                }
                fos = new FileOutputStream(path + fileName);
                fos.write(sb.toString().getBytes());
                fos.close();
            }
        }
        catch (Exception e)
        {
        	UiUtils.log(FileUtils.class.getSimpleName(), "an error occured while writing file..." + e);
        	// A failure while creating the folder or writing returns null instead of a name.
        	fileName = null;
        }

        return fileName;
    }
}
