/*
 * Builds the binary request body for a version-download call. From the response it reads a
 * version, a start position and a payload length, then writes the payload bytes to a fixed file in
 * the app's store directory, replacing any earlier copy. The first group of public fields holds
 * the request inputs that buildBodyBuffer serializes, and parseResultBuffer fills the second
 * group.
 */
package com.galnovia.yunzhai.networkapi;

import android.content.ContentProviderOperation;

import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.util.ByteUtils;
import com.galnovia.yunzhai.util.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

/*
 下载最新的yunzhai安装包
 */
public class ApiVerDown extends ApiHttpRequest
{
    /**
     * This path is resolved once, when the class loads, from the application's store directory, so
     * the application instance must exist before this class is first used.
     */
    private static final String saveFileName = YunzhaiProApplication.getInstance().getStoreDir()+"/yunzhai.apk";
    
    // ---------------------------------------------------------------
    public long latest_version;
    public byte[] FID = new byte[16];
    public int start_pos;
    public int length;

    // ---------------------------------------------------------------
    public long latestversion;
    public int startpos;
    public int payloadlen;
    public byte[] payloadBody;

    // ---------------------------------------------------------------
    public int status;

    public ApiVerDown() {
    }

    @Override public String getCommandUrl() {
        return "http://sync.example:80/verupgrade.so";
    }

    @Override public int getCommandId() {
        return ApiContract.DSTPCommandId.DSTP_CMD_VER_DOWN;
    }
    
    @Override public boolean parseResultBuffer(int status, ByteBuffer buffer) {
        
        boolean result = true;
        if(status!= 0){
            L.d(this, "API failed:" + status);
            result = false;
        }else{
            // The three header values must be read in this order, before the payload. They take 8,
            // 4 and 4 bytes, which leaves position() at the first payload byte.
            this.latestversion = buffer.getLong();
            this.startpos = buffer.getInt();
            this.payloadlen = buffer.getInt();

            FileOutputStream fos;
            try {
                File tmpFile = new File(saveFileName);
                if(tmpFile.isFile()){
                    tmpFile.delete();
                }
                fos = new FileOutputStream(new File(saveFileName));
                try {
                    // Writes payloadlen bytes from the backing array, using position() directly as
                    // the array index. The buffer's position does not move as a result.
                    fos.write(buffer.array(), buffer.position(), payloadlen);
                } finally {
                    fos.close();
                }
                
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = false;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
            
            L.d(this, "Saving "+saveFileName);
            
        }
        return result;
    }

    @Override public byte[] buildBodyBuffer() {
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);
        
        // The write order (long, FID bytes, int, int) sets the request's layout on the wire.
        ByteUtils.putLong(buffer, this.latest_version);
        ByteUtils.putByteArray(buffer, this.FID);
        ByteUtils.putInt(buffer, this.start_pos);
        ByteUtils.putInt(buffer, this.length);
        
        return buffer.toByteArray();
    }
    
        @Override public ArrayList<ContentProviderOperation> parse(ByteBuffer buffer) {
            return null;
        }

}
