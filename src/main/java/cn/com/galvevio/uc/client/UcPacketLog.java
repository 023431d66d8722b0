/*
 * Logs the XMPP packets sent and received on a Smack connection to a text file named after its
 * creation time. A constructor picks the log directory, creates it and opens one output stream
 * that every later write shares. startRecord writes a header with time, host and uid, then
 * registers send and receive listeners that append each packet's XML with its direction and time.
 * endRecord sets the done flag after a delay and closes the stream under the same instance lock
 * that recordPacket holds, so a close cannot cut into a packet write.
 */
package cn.com.galvevio.uc.client;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

public class UcPacketLog {
	
    //记录的日期格式
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    
    /**日志记录存储的目录*/
    //1、设备内存的目录路径
    private String dir_Memory = "";
    
    //2、sdcard中的目录路径
    private String dir_SDCard = "";
    
    //记录Log保存的文件
    private FileOutputStream fos = null;
    
    //标识是否已经关闭,true：已经关闭，false:没有关闭
    private volatile boolean done = false;
    
    private StringBuffer sb = null;
	
	public UcPacketLog() {
		//sdcard中的目录路径
		this.dir_SDCard = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "sina" + File.separator + "uc" + File.separator
			+ "log" + File.separator;
	   
		//创建日志文件的目录
		createLogDir();
		
		//打开记录日志的文件
		openFile();
	}
	
    
	/**
	 * Both paths point to the app's internal files directory, so openFile writes there whichever
	 * branch it takes.
	 */
	public UcPacketLog(Context fContext) {
		//1、设备内存的目录路径
		this.dir_Memory = fContext.getFilesDir().getAbsolutePath() + File.separator
			+ "log" + File.separator; 
			
		//2、sdcard上的文件别的应用也能读，所以日志也写在设备内存的目录中
		this.dir_SDCard = this.dir_Memory;
	   
		//创建日志文件的目录
		createLogDir();
		
		//打开记录日志的文件
		openFile();
	}
	
	
	private void createLogDir(){
		//如果目录不存在，则进行创建
		File log_dir = new File(dir_Memory);
	 	// mkdirs runs only when the path is not already a directory, and is tried once more if it
	 	// reports failure.
	 	if(!log_dir.isDirectory()){
	 		boolean is_createOk = log_dir.mkdirs();
	 		
	 		if(!is_createOk){
	 			log_dir.mkdirs();
	 		}
	 	}
	 	
	 	
	 	//sdcard中的目录 
		String sdCardExist = Environment.getExternalStorageState();
		// External storage is touched only while it is mounted, the same test openFile uses to
		// choose its directory.
		if (sdCardExist.equals(Environment.MEDIA_MOUNTED)) {
    		File log_dir2 = new File(dir_SDCard);
    	 	if(!log_dir2.isDirectory()){
    	 		log_dir2.mkdirs();
    	 	}
		}
	}
	
	//初始化日志文件
	private void openFile(){
		long time = System.currentTimeMillis();
    	String file_time = sdf.format(new Date());
    	// The name joins the formatted time with epoch milliseconds, as in
    	// uc-<time>-1700000000000.log, so two logs opened within the same second still get
    	// distinct names.
    	String fileName = "uc-" + file_time + "-" + time + ".log";//日志文件名称
    	
		//创建输出流
		String sdCardExist = Environment.getExternalStorageState();
		
		//如果sdcard存在，则写到sdcard上，否则写到设备内存上
		if (sdCardExist.equals(Environment.MEDIA_MOUNTED)){
			try {
				System.out.println("this.dir_SDCard="+this.dir_SDCard);
				System.out.println("fileName="+fileName);
				// If opening fails, fos stays null, and every writer checks fos first, so logging
				// then writes nothing.
				fos = new FileOutputStream(this.dir_SDCard + fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				fos = new FileOutputStream(this.dir_Memory + fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	 /**
     * 记录日志头信息：时间、服务器地址和用户uid
     */
    private void recordTitle(XMPPConnection conn, String uid){
    	sb = new StringBuffer();
    	sb.append("\n");
    	// With a null connection, only the two surrounding newlines are written.
    	if (conn != null) {
    		sb.append("Time="+ sdf.format(new Date()) + "\n");
    		sb.append("Host="+conn.getHost()+"\n");
    		sb.append("Uid ="+uid+"\n");
    	}
    	sb.append("\n");
    	
    	if(fos != null){
    		try {
				fos.write(sb.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    
    //记录数据包
    private synchronized void recordPacket(Packet mPacket, boolean isSend){	
    	if(fos != null && mPacket != null){
    		//获取要记录的xml信息
			String mPacketInfo = mPacket.toXML();
			
			if(mPacketInfo != null){
	    		// Each entry is a blank line, then Send: or Receive:, then the time, then the
	    		// packet XML.
	    		sb = new StringBuffer();
	    		sb.append("\n");
	    		
	    		//类型
	    		if (isSend) {
	    			sb.append("Send:\n");
				} else {
					sb.append("Receive:\n");
				}
	    		//时间
	    		sb.append(sdf.format(new Date())+"\n");
	    		
	    		//具体的xml信息
	    		sb.append(mPacketInfo.toString());
	    		sb.append("\n");
	    		
	    		try {
	    			fos.write(sb.toString().getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    }
	
    /**
     * 将字符串写入日志文件，然后关闭文件输出流
     */
    public void recordStringtoFile(String str){
    	// The stream is closed after this write, so nothing written later reaches the file.
    	String record = str;
    	sb = new StringBuffer();
    	
    	if(fos != null){
    		try {
				fos.write(record.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	//关闭文件输出流
    	if(fos != null){
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    private class RecordThread extends Thread{
    	public RecordThread(final XMPPConnection conn, String uid){
    		// The header and the listener registration run here on the thread that calls
    		// startRecord, before start() is called.
    		recordTitle(conn, uid);
    		
            // 发送包监听器
            PacketListener sendListener = new PacketListener() {
                    @Override
                    public void processPacket(Packet packet) {
                    		//如果连接已经关闭，返回空，不再记录数据包
                    		if(done){
        						return;
        					}
                    		recordPacket(packet, true);
                    }
            };
            // 接收包监听器
            PacketListener receiveListener = new PacketListener() {
                    @Override
                    public void processPacket(Packet packet) {
                    	//如果连接已经关闭，返回空，不再记录数据包
                    	if(done){
    						return;
    					}
                    	recordPacket(packet, false);
                    }
            };
            if (conn != null) {
            	//添加监听接收到包的监听器
    	        conn.addPacketListener(receiveListener, null);
    	        //添加监听发送包的监听器
    	        conn.addPacketSendingListener(sendListener, null);
			}
    	}
    	@Override
    	public void run() {
    	}
    }
    
    public void startRecord(XMPPConnection conn, String uid) {
		//启动记录数据包的线程
		RecordThread recordThread = new RecordThread(conn, uid);
		recordThread.start();
	}
    
    
    public void endRecord(){
    	//进行定时停止记录
    	final Timer timer = new Timer();
    	// The flag is set and the stream closed 3000 ms after this call, on the timer's thread, so
    	// packets that arrive in that window are still logged.
    	timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				done = true;
				//关闭文件输出流，与recordPacket用同一把锁
				synchronized (UcPacketLog.this) {
					if(fos != null){
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// The timer ends its own thread once this single task has run.
				timer.cancel();
			}
		},3000);
    }
    
}
