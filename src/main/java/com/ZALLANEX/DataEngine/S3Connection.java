/*
 * Runs one HSIMDataEngine bucket operation at a time and delivers its events to listeners through
 * the given Handler. The start methods pass this object to the engine together with callback
 * method names and JVM signatures that match the four callback methods here, and keep the
 * operation id the engine returns. Each callback posts a Runnable that calls the matching listener
 * unless the connection was canceled. Listeners must be set before starting an operation, because
 * the names and signatures are read at that moment.
 */
package com.ZALLANEX.DataEngine;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.tormerio.util.Logger;

import java.util.HashMap;

public class S3Connection
{
    public interface OnConnFailListener
    {
      public abstract void onConnFail(String message);
    }

    public interface OnConnFinishListener
    {
      public abstract void onConnFinish(String message);
    }

    @SuppressLint({"ParserError"})
    public interface OnDataReceiveListener
    {
      public abstract void onDataReceive(byte[] data);
    }

    public interface OnResponseReceiveListener
    {
      public abstract void onResponseReceive( HashMap headers, int statusCode);
    }

    /**
     * Id of the running engine operation; 0 means none, which makes cancel do nothing. Reset to 0
     * by cancel, dataDidFinished and dataDidFailed.
     */
    private long operationId;
    Handler handler;
    OnConnFailListener connFailListener;
    OnConnFinishListener connFinishListener;
    OnDataReceiveListener dataReceiveListener;
    OnResponseReceiveListener responseReceiveListener;
    /**
     * Set by cancel and never reset, so from then on every posted Runnable of this instance
     * returns without calling its listener.
     */
    boolean cancelled;
    // Callback method names and signatures handed to the native engine;
    // they stay empty while the matching listener is not set.
    private String responseCallbackName = "responseDidReceived";
    private String dataCallbackName = "dataDidReceived";
    private String finishCallbackName = "dataDidFinished";
    private String failCallbackName = "dataDidFailed";
    /**
     * JVM method descriptors: HashMap and int to void, byte array to void, and String to void,
     * matching responseDidReceived, dataDidReceived, dataDidFinished and dataDidFailed.
     */
    private String responseSignature = "(Ljava/util/HashMap;I)V";
    private String dataSignature = "([B)V";
    private String finishSignature = "(Ljava/lang/String;)V";
    private String failSignature = "(Ljava/lang/String;)V";
    /**
     * Setting a listener back to null does not clear these, so the engine would still call back
     * while the Java side drops the event.
     */
    private String responseCallback = "";
    private String dataCallback = "";
    private String finishCallback = "";
    private String failCallback = "";
    private String responseSigUsed = "";
    private String dataSigUsed = "";
    private String finishSigUsed = "";
    private String failSigUsed = "";

    public S3Connection(Handler handler)
	{
    	this.handler = handler;
	    this.cancelled = false;
	}

    /**
     * Acts only while an operation id is held: asks the engine to cancel it, marks the connection
     * canceled so queued Runnables are skipped, and forgets the id.
     */
    public void cancel()
    {
        if (this.operationId != 0L)
        {
        	HSIMDataEngine.cancelOperation(this.operationId, false);
            this.cancelled = true;
            this.operationId = 0L;
        }
    }

    /**
     * Clears the id first, so a later cancel does nothing for a failed operation. A Runnable is
     * posted only when both a Handler and a fail listener exist.
     */
    public void dataDidFailed(String errmsg) {
    	Logger.log("dataDidFailed", "sucess");
	    this.operationId = 0L;
	    if ((this.handler != null) && (this.connFailListener != null))
	    {
	      this.handler.post(new Runnable()
	      {
	        @Override
	        public void run()
	        {
	          // Checked when the Runnable runs, not when it is posted, so a cancel between the two
	          // still suppresses the listener call.
	          if (cancelled)
	            return;
	          connFailListener.onConnFail(errmsg);
	        }
	      });
	    }
    }

    /**
     * Same flow as dataDidFailed, passing the finished body through unchanged.
     */
    public void dataDidFinished(String finishedBody) {

	    this.operationId = 0L;
	    if ((this.handler != null) && (this.connFinishListener != null))
	    {
	      this.handler.post(new Runnable()
	      {
	        @Override
	        public void run()
	        {
	          if (cancelled)
	            return;
	          connFinishListener.onConnFinish(finishedBody);
	        }
	      });
	    }
    }

    /**
     * Leaves the id in place because more chunks can follow; each chunk is posted as its own
     * Runnable, and the Handler runs them in order.
     */
    public void dataDidReceived(byte[] data) {
    	Logger.log("dataDidReceived", "sucess");
	    if ((this.handler != null) && (this.dataReceiveListener != null))
	    {
	      this.handler.post(new Runnable()
	      {
	        @Override
	        public void run()
	        {
	          if (cancelled)
	            return;
	          dataReceiveListener.onDataReceive(data);
	        }
	      });
	    }
    }

    /**
     * Each start method replaces the stored id with the engine's new one, so cancel then targets
     * only the newest operation.
     */
    public void deleteObject(String bucketName, long timestamp, String accessId, String secretKey) {
    	this.operationId = HSIMDataEngine.deleteObject(this, bucketName, timestamp, accessId, secretKey, this.finishCallback, this.finishSigUsed, this.failCallback, this.failSigUsed, this.responseCallback, this.responseSigUsed, this.dataCallback, this.dataSigUsed);
    }

    public void getObject(String bucketName, long timestamp, String accessId, String secretKey, String objectName) {
    	this.operationId = HSIMDataEngine.getObject(this, bucketName, timestamp, accessId, secretKey, objectName, this.finishCallback, this.finishSigUsed, this.failCallback, this.failSigUsed, this.responseCallback, this.responseSigUsed, this.dataCallback, this.dataSigUsed);
    }

    public void listAndDeleteObjects(String bucketName, long timestamp, String accessId, String secretKey) {
    	this.operationId = HSIMDataEngine.listAndDeleteObjects(this, bucketName, timestamp, accessId, secretKey,
	        this.finishCallback, this.finishSigUsed, this.failCallback, this.failSigUsed, this.responseCallback, this.responseSigUsed, this.dataCallback, this.dataSigUsed);
    }

    public void putObject(String bucketName, long timestamp, String accessId, String secretKey, String objectName) {
    	this.operationId = HSIMDataEngine.putObject(this, bucketName, timestamp, accessId, secretKey, objectName, this.finishCallback, this.finishSigUsed, this.failCallback, this.failSigUsed, this.responseCallback, this.responseSigUsed, this.dataCallback, this.dataSigUsed);
    }

    /**
     * Leaves the operation id untouched, like dataDidReceived, since data and completion still
     * follow.
     */
    public void responseDidReceived(HashMap headers, int statusCode) {
    	Logger.log("responseDidReceived", "sucess");
	    if ((this.handler != null) && (this.responseReceiveListener != null))
	    {
	      this.handler.post(new Runnable()
	      {
	        @Override
	        public void run()
	        {
	          if (cancelled)
	            return;
	          responseReceiveListener.onResponseReceive(headers, statusCode);
	        }
	      });
	    }
    }

    /**
     * A non-null listener copies the callback name and signature into the fields that the next
     * start method sends to the engine.
     */
    public void setOnConnFailListener(OnConnFailListener listener)
    {
    	this.connFailListener = listener;
	    if (this.connFailListener != null)
	    {
	      this.failCallback = this.failCallbackName;
	      this.failSigUsed = this.failSignature;
	    }
    }

    public void setOnConnFinishListener(OnConnFinishListener listener)
    {
        this.connFinishListener = listener;
	    if (this.connFinishListener != null)
	    {
	      this.finishCallback = this.finishCallbackName;
	      this.finishSigUsed = this.finishSignature;
	    }
    }

    public void setOnDataReceiveListener(OnDataReceiveListener listener)
    {
    	this.dataReceiveListener = listener;
	    if(this.dataReceiveListener != null)
	    {
	      this.dataSigUsed = this.dataSignature;
	      this.dataCallback = this.dataCallbackName;
	    }
    }

    public void setOnResponseReceiveListener(OnResponseReceiveListener listener)
    {
    	this.responseReceiveListener = listener;
	    if (this.responseReceiveListener != null)
	    {
	      this.responseCallback = this.responseCallbackName;
	      this.responseSigUsed = this.responseSignature;
	    }
    }
}
