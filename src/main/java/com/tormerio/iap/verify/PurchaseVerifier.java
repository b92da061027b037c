/*
 * Sends a completed store purchase to a verification server and turns the reply into a
 * BillingResult. uploadReceipt logs analytics events, then submitPurchase picks a path by product
 * type. In-app items go as a GET whose "data" query holds URL-encoded JSON, through a single-slot
 * RequestQueue. Other types go as a signed POST RequestTask that starts directly. Each path's
 * RequestCallback unpacks the JSON reply or the "code|text" failure into an UploadCallback, and
 * uploadReceipt maps those status codes to BillingResult values and analytics results.
 */
package com.tormerio.iap.verify;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.iap.googleplay.PurchaseRecord;
import com.tormerio.iap.http.BaseHttpRequest;
import com.tormerio.iap.http.JsonHttpRequest;
import com.tormerio.iap.http.RequestCallback;
import com.tormerio.iap.http.RequestQueue;
import com.tormerio.iap.service.BillingResult;
import com.tormerio.iap.service.ProductType;
import com.tormerio.net.request.HttpMethod;
import com.tormerio.net.request.ParamBuffer;
import com.tormerio.net.request.RequestTask;
import com.tormerio.net.request.ResultListener;
import com.tormerio.net.request.SignedQueryRequest;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifier {
	
	/**
	 * With capacity 1, in-app verifications run one at a time; later ones wait as pending.
	 */
	private static RequestQueue requestQueue = new RequestQueue(1);

	private static ParamBuffer postQueue = new ParamBuffer(1);

	/**
	 * Holds the latest in-app request; the callbacks set it back to null when a reply arrives.
	 */
	static BaseHttpRequest currentRequest;
	private static RequestTask currentPost;

	/**
	 * Builds JSON with platform, bundleId, uid, receipt-data and signature. The purchase data is
	 * URL-encoded before it goes into the JSON, and buildUrlRequest encodes the whole JSON again,
	 * so the receipt is encoded twice in the query. Returns null if encoding or JSON building
	 * fails.
	 */
	private static JsonHttpRequest buildGetRequest(String verifyConfigId,
			String url, PurchaseRecord purchase, Handler handler, RequestCallback listener) {
		JsonHttpRequest localBaseHttpRequest = null;

		JSONObject localJSONObject = null;
		try {
			localJSONObject = new JSONObject();
			localJSONObject.put("platform", "Android");
			localJSONObject.put("bundleId", verifyConfigId);
			localJSONObject.put("uid", purchase.getAccountId());
			String str = null;
			try {
				str = URLEncoder.encode(purchase.getPurchaseData(), "UTF-8");
			} catch (Exception e) {
				return localBaseHttpRequest;
			}
			localJSONObject.put("receipt-data", str);

			localJSONObject.put("signature", purchase.getSignature());
			SharpLog.log(url + "?data=" + localJSONObject.toString());
		} catch (JSONException localJSONException) {
			localJSONException.printStackTrace();
			return localBaseHttpRequest;
		}

		localBaseHttpRequest = buildUrlRequest(url, localJSONObject, handler, null,
				listener);
		localBaseHttpRequest.setMethod("GET");
		return localBaseHttpRequest;
	}

	private static JsonHttpRequest createGetRequest(String verifyConfigId,
			String url, PurchaseRecord purchase,
			final UploadCallback listener) {
		// Callbacks get a Handler bound to the main looper.
		return buildGetRequest(verifyConfigId, url, purchase, new Handler(
				Looper.getMainLooper()), new RequestCallback() {
			public void onSuccess(Object paramObject1, Object paramObject2) {
				currentRequest = null;
				JSONObject json = (JSONObject) paramObject1;
				SharpLog.log("update credits json :" + json);
				try {
					// A reply without "result" calls neither listener method.
					if (json.has("result")) {
						JSONObject json2 = json.getJSONObject("result");
						int statuscode = json2.optInt("statusCode");
						if (statuscode == 200) {
							// "balance" is read as a top-level sibling of "result". If it is
							// missing, getJSONObject throws and the catch reports -1000.
							JSONObject json3 = json.getJSONObject("balance");
							String uid = json3.optString("uid");

							String url = json3.optString("value");

							listener.onSuccess(uid, url, statuscode);
						} else {
							// A non-200 statusCode still goes to onSuccess, with empty uid and
							// value, so uploadReceipt can map the code.
							listener.onSuccess("", "", statuscode);
						}
					}
				} catch (Exception e) {
					// -1000 marks an error raised while reading the reply locally.
					listener.onFailure(-1000, e.getMessage());
					SharpLog.log("exception:"+ e.getMessage());
				}
			}

			public void onFailure(int responseCode, String errmsg,
					Object message) {
				currentRequest = null;
				int errCode = 0;
				String msg;
				// split takes a regex, so the pipe is escaped. Trailing empty parts are dropped,
				// so "0|" splits into just ["0"].
				String[] meta = errmsg.split("\\|");

				// "400|Bad receipt" sets errCode 400, which replaces responseCode, and msg becomes
				// "Bad receipt". "0|timeout" keeps the HTTP code and gives "timeout". Only the
				// first text segment is kept.
				if (meta.length > 1) {
					try {
						errCode = Integer.parseInt(meta[0]);
					} catch (Exception e) {
					}
					if (errCode != 0) {
						responseCode = errCode;
					}
					msg = meta[1];
				} else {
					// Takes a one-part failure such as "0|", which leaves msg as "0".
					msg = errmsg.replace("|", "");
				}

				listener.onFailure(responseCode, msg);
			}
		});
	}
	
	/**
	 * Appends "?data=" plus the URL-encoded JSON to url, so url "U" becomes
	 * "U?data=%7B%22platform...". Returns null if encoding fails.
	 */
	private static JsonHttpRequest buildUrlRequest(String url,
			JSONObject object, Handler handler, Object tag,
			RequestCallback listener) {
		String urlString = null;
		try {
			String encodedStr = URLEncoder.encode(object.toString(), "UTF-8");
			String str = "?data=";
			urlString = url + str + encodedStr;
		} catch (Exception localException) {
			localException.printStackTrace();
			return null;
		}
		return new JsonHttpRequest(urlString, handler, tag, listener);
	}
	
	/**
	 * Builds JSON with app_id, bundle_id, platform, mid, source and a nested receipt object
	 * holding product_id, receipt_signature and receipt_data. This JSON becomes a POST
	 * SignedQueryRequest, and a RequestTask adapts its ResultListener to the RequestCallback.
	 * Returns null if encoding or JSON building fails.
	 */
	private static RequestTask buildPostRequest(String publicId,
			String verifyConfigId, String url, PurchaseRecord purchase,
			Handler handler, final RequestCallback listener) {
		RequestTask localRequestTask = null;
		JSONObject localJSONObject = null;
		try {
			localJSONObject = new JSONObject();
			// publicId must be a decimal integer string. Otherwise NumberFormatException
			// propagates, since only JSONException is caught.
			localJSONObject.put("app_id", Integer.parseInt(publicId));
			localJSONObject.put("bundle_id", verifyConfigId);

			localJSONObject.put("platform", "Android");
			localJSONObject.put("mid", purchase.getAccountId());
			localJSONObject.put("source", "google");
			String sourcestr = null;
			try {
				sourcestr = URLEncoder.encode(purchase.getPurchaseData(), "UTF-8");
			} catch (Exception localException) {
				return localRequestTask;
			}
			JSONObject localJSONObject2 = new JSONObject();

			localJSONObject2.put("product_id", purchase.getProductId());

			localJSONObject2.put("receipt_signature", purchase.getSignature());
			localJSONObject2.put("receipt_data", sourcestr);
			// putOpt nests the receipt object under "receipt".
			localJSONObject.putOpt("receipt", localJSONObject2);
		} catch (JSONException localJSONException) {
			SharpLog.log(localJSONException.getLocalizedMessage());
			return localRequestTask;
		}
		SharpLog.log("post json:" + localJSONObject.toString());
		SharpLog.log("post getPurchaseData:" + purchase.getPurchaseData());
		SignedQueryRequest localSignedQueryRequest = new SignedQueryRequest(url,HttpMethod.POST, localJSONObject);

		RequestTask localRequestTask2 = new RequestTask(localSignedQueryRequest, handler,new ResultListener() {
			public void onSuccess(RequestTask task) {
				SharpLog.log("Succeeded:" + task.getResult().toString());
				final Object localObject = task.getResult();

				// The task result is passed on unchanged; the subscription callback casts it to
				// JSONObject.
				listener.onSuccess(localObject, null);
			}

			public void onFailure(RequestTask task, Exception error) {
				SharpLog.log("Failed");
				JSONObject localJSONObject = null;

				// A null error becomes the text "null". A message without a pipe splits into one
				// part, so the code stays 0.
				listener.onFailure(0, error == null ? "null" : error.getMessage(), localJSONObject);
			}
		});
		localRequestTask2.setTag("POST");


		return localRequestTask2;
	}
	
	/**
	 * Success needs meta code 200 and a success_type that matches neither of the two marker
	 * strings tested below, ignoring case. For example, code 200 with "NeedRetry" goes to
	 * onFailure(200, error_type). A reply without "meta" calls neither listener method.
	 */
	private static RequestTask buildSubscribeRequest(String publicId,
			String verifyConfigId, String url, PurchaseRecord purchase,
			final UploadCallback listener) {
		return buildPostRequest(publicId, verifyConfigId, url, purchase,
				new Handler(Looper.getMainLooper()), new RequestCallback() {

					public void onSuccess(Object paramObject1,
							Object paramObject2) {
						currentRequest = null;
						JSONObject localJSONObject = (JSONObject) paramObject1;
						SharpLog.log("getBuySubscribeConn json :"+localJSONObject);
						try {

							if (localJSONObject.has("meta")) {
								JSONObject localObject1 = localJSONObject
										.getJSONObject("meta");
								int code = localObject1.optInt("code");
								String success = localObject1.optString("success_type");
								String errorType = localObject1.optString("error_type");
								if(code == 200 && !success.equalsIgnoreCase("NeedRetry") && !success.equalsIgnoreCase("FortumoReceiptNotReady")){
									// Only code 200 reaches onSuccess here, so subscriptions never
									// hit uploadReceipt's 600, 4004 or default branches.
									listener.onSuccess(null, null, code);
								}else{
									listener.onFailure(code, errorType);
									SharpLog.log( "subs error: status code:" + code + " success_type:" + success + " error_type:" + errorType);
								
								}
								

							}
						} catch (Exception e) {
							listener.onFailure(-1000, e.getMessage());
							SharpLog.log("exception:"+ e.getMessage());
						}
					}

					// Unpacks "code|text" the same way as the GET path, with the same examples.
					public void onFailure(int responseCode, String errmsg, Object message) {
						currentRequest = null;
						int errCode = 0;
						String msg;
						String[] meta = errmsg.split("\\|");

						if (meta.length > 1) {
							try {
								errCode = Integer.parseInt(meta[0]);
							} catch (Exception e) {
							}
							if (errCode != 0) {
								responseCode = errCode;
							}
							msg = meta[1];
						} else {
							msg = errmsg.replace("|", "");
						}

						listener.onFailure(responseCode, msg);
					}
				});
	}
	
	/**
	 * In-app items go through requestQueue and start once the single slot is free;
	 * RequestQueue.add ignores a null request from a failed build. Every other type, including a
	 * null type, starts its POST at once without queueing, so several can be in flight.
	 */
	public static void submitPurchase(String publicId, String verifyConfigId,
			String url, PurchaseRecord purchase, UploadCallback listener) {
		if (purchase.getItemType() == ProductType.ITEM_TYPE_INAPP) {
			currentRequest = createGetRequest(verifyConfigId, url, purchase,
					listener);

			requestQueue.add(currentRequest);
		} else {
			currentPost = buildSubscribeRequest(publicId, verifyConfigId, url,
					purchase, listener);
			currentPost.start();
		}
	}
	
	/**
	 * The argument order differs from submitPurchase: here url comes before verifyConfigId. A
	 * purchaseCount above 0 also logs the "First" events, and the same count becomes each
	 * BillingResult's identifier.
	 */
	public static void uploadReceipt(final String publicId,
			String url, String verifyConfigId, final PurchaseRecord purchase,
			final int purchaseCount, final ResultCallback listener) {
		SharpLog.log("uploadToIHS ...");
		if (purchase.getItemType() == ProductType.ITEM_TYPE_INAPP) {
			if (purchaseCount > 0) {
				logFlurryEvent("Verify_Credits_Bill_To_IMS_First_Send");
			}
			logFlurryEvent("Verify_Credits_Bill_To_IMS_Send");
		} else {
			if (purchaseCount > 0) {
				logFlurryEvent("Verify_PA_Bill_To_IMS_First_Send");
			}
			logFlurryEvent("Verify_PA_Bill_To_IMS_Send");
		}
		submitPurchase(publicId, verifyConfigId, url, purchase,
				new UploadCallback() {
					public void onFailure(int errCode, String errMsg) {
						SharpLog.log("uploadToIHS Failed : errCode :"
								+ errCode + " errMsg:" + errMsg);
						if (listener != null) {
							// The failure code and message pass into BillingResult unchanged, and
							// the analytics result is logged after the listener is called.
							listener.onResult(
									new BillingResult(errCode, errMsg, purchaseCount), purchase);
						}
						if (purchase.getItemType() == ProductType.ITEM_TYPE_INAPP) {
							if (purchaseCount > 0) {
								logFlurryResult(
										"Verify_Credits_Bill_To_IMS_First_Result",
										"Failed code:" + errCode + ",msg:"
												+ errMsg);
							}
							logFlurryResult(
									"Verify_Credits_Bill_To_IMS_Result",
									"Failed code:" + errCode + ",msg:" + errMsg);
						} else {
							if (purchaseCount > 0) {
								logFlurryResult(
										"Verify_PA_Bill_To_IMS_First_Result",
										"Failed code:" + errCode + ",msg:"
												+ errMsg);
							}
							logFlurryResult(
									"Verify_PA_Bill_To_IMS_Result",
									"Failed code:" + errCode + ",msg:" + errMsg);
						}
						
					}

					// Maps the server status to a BillingResult: 200 gives 0 "IAP success", 600
					// gives 600 "Bad invoice", 4004 gives 4004 "User not exist", and any other
					// status gives 2000. Each mapping logs a matching analytics result.
					public void onSuccess(String uid, String url, int statusCode){
						BillingResult billResult;
						switch (statusCode) {
						case 200:
							// The url argument holds the "value" field from the reply's balance
							// object.
							purchase.setBalance(url);
							billResult = new BillingResult(
									0, "IAP success", purchaseCount);
							if (purchase.getItemType() == ProductType.ITEM_TYPE_INAPP) {
								if (purchaseCount > 0) {
									logFlurryResult(
											"Verify_Credits_Bill_To_IMS_First_Result",
											"Success");
								}
								logFlurryResult(
										"Verify_Credits_Bill_To_IMS_Result",
										"Success");
							} else {
								if (purchaseCount > 0) {
									logFlurryResult(
											"Verify_PA_Bill_To_IMS_First_Result",
											"Success");
								}
								logFlurryResult(
										"Verify_PA_Bill_To_IMS_Result",
										"Success");
							}
							
							SharpLog.log( "uploadToIHS success");
							break;
						case 600:
							billResult = new BillingResult(	600, "Bad invoice", purchaseCount);
							if (purchase.getItemType() == ProductType.ITEM_TYPE_INAPP) {
								if (purchaseCount > 0) {
									logFlurryResult(
											"Verify_Credits_Bill_To_IMS_First_Result",
											"Failed:Bad invoice" + ",statuscode:"
													+ statusCode);
								}
								logFlurryResult(
										"Verify_Credits_Bill_To_IMS_Result",
										"Failed:Bad invoice" + ",statuscode:"
												+ statusCode);
							} else {
								if (purchaseCount > 0) {
									logFlurryResult(
											"Verify_PA_Bill_To_IMS_First_Result",
											"Failed:Bad invoice" + ",statuscode:"
													+ statusCode);
								}
								logFlurryResult(
										"Verify_PA_Bill_To_IMS_Result",
										"Failed:Bad invoice" + ",statuscode:"
												+ statusCode);
							}
							SharpLog.log( "Bad invoice");
							break;
						case 4004:
							billResult = new BillingResult(4004, "User not exist", purchaseCount);
							if (purchase.getItemType() == ProductType.ITEM_TYPE_INAPP) {
								if (purchaseCount > 0) {
									// uid is used only in these messages; on the subscription path
									// it is null.
									logFlurryResult(
											"Verify_Credits_Bill_To_IMS_First_Result",
											"Failed:User " + uid + " not exist"
													+ ",statuscode:" + statusCode);
								}
								logFlurryResult(
										"Verify_Credits_Bill_To_IMS_Result",
										"Failed:User " + uid + " not exist"
												+ ",statuscode:" + statusCode);
							} else {
								if (purchaseCount > 0) {
									logFlurryResult(
											"Verify_PA_Bill_To_IMS_First_Result",
											"Failed:User " + uid + " not exist"
													+ ",statuscode:" + statusCode);
								}
								logFlurryResult(
										"Verify_PA_Bill_To_IMS_Result",
										"Failed:User " + uid + "not exist"
												+ ",statuscode:" + statusCode);
							}
							SharpLog.log("User not exist");
							break;
						default:
							billResult = new BillingResult(2000, "Unkown error", purchaseCount);
							if (purchase.getItemType() == ProductType.ITEM_TYPE_INAPP) {
								if (purchaseCount > 0) {
									logFlurryResult(
											"Verify_Credits_Bill_To_IMS_First_Result",
											"Failed:Unkown error" + ",statuscode:"
													+ statusCode);
								}
								logFlurryResult(
										"Verify_Credits_Bill_To_IMS_Result",
										"Failed:Unkown error" + ",statuscode:"
												+ statusCode);
							} else {
								if (purchaseCount > 0) {
									logFlurryResult(
											"Verify_PA_Bill_To_IMS_First_Result",
											"Failed:Unkown error" + ",statuscode:"
													+ statusCode);
								}
								logFlurryResult(
										"Verify_PA_Bill_To_IMS_Result",
										"Failed:Unkown error" + ",statuscode:"
												+ statusCode);
							}
							SharpLog.log( "Unkown error");
							break;
						}
						// A null listener is allowed; analytics has already been logged either
						// way.
						if (listener != null) {
							listener.onResult(billResult, purchase);
						}
					}
				});
	}
	
	/**
	 * Sends the event name to the analytics agent and writes it to the debug log.
	 */
	private static void logFlurryEvent(String paramString) {
		AnalyticsAgent.getInstance().logEvent(paramString);
		SharpLog.log("iapSetFlurry:" + paramString);
	}
	
	/**
	 * Logs the event with a single "Result" attribute that holds the outcome text.
	 */
	static void logFlurryResult(String paramString1, String paramString2) {
		Map<String, String> localHashMap = new HashMap<String,String>();
		localHashMap.put("Result", paramString2);
		AnalyticsAgent.getInstance().logEvent(paramString1, localHashMap);

		SharpLog.log("iapSetFlurry:" + paramString1 + "  Result:" + paramString2);
	}
}
