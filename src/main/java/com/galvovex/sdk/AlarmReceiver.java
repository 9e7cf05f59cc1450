/*
 * Gathers stored event rows from the local database, groups them by event type into one JSON
 * payload, and uploads them in a single batch request. onReceive opens DBAdapter and walks the
 * cursor once for each AppEvents value. Each matching row becomes a map through
 * SetParamsListSend.Listsetmap, and that type's records are joined under a camel-case key. After
 * the cursor and database are closed, it posts appid, device id, timestamp, count and the wrapped
 * data through a Task on a single-thread executor, waiting up to five seconds. The ids collected
 * in sentIds are deleted only when that wait returns without an exception, so rows from a failed
 * or timed-out upload stay for the next call.
 */
package com.galvovex.sdk;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AlarmReceiver {
private static final String TAG = "REC";
	
	public static void onReceive(Context context) {
		Log.i(TAG, "收到发送事件数据的广播");
		Cursor c = null;
		// Incremented once for each row that gets through Listsetmap; it is sent as the count
		// field and decides whether any request is made.
		int count = 0;//当前有效事件记录条数
		String params_all = "";
		List<Long> sentIds = new ArrayList<Long>();//已放入本批的记录id，上传成功后才删除
		DBAdapter mDbHelper = new DBAdapter(context);
		mDbHelper.open();
		try{
			c = mDbHelper.getAllContacts();
			// The same cursor is rescanned for every event type, so the work is the number of
			// types times the number of rows.
			for (AppEvents appEvent : AppEvents.values())
		    {
				String eventName=String.valueOf(appEvent);
				String params = "";
				String row = "";
				String rtype = "";
				String rule = "";
				String rule_view = "";
				String param_view ="";
				String attrs ="";
				String separator ="";
				String debug = "";
		        while(c.moveToNext()){
		    		 // Matching is exact and case-sensitive against the enum's string. A row whose
		    		 // urlsign matches no enum value is never added to sentIds, so it is neither
		    		 // sent nor deleted here.
		    		 if(eventName.equals(c.getString(c.getColumnIndex("urlsign")))){
		    			 try{
		    				 Map<String, Object> datamap = new HashMap<String, Object>();
		    				 String id = c.getString(c.getColumnIndex("_id"));
		    				 String uid = c.getString(c.getColumnIndex("uid"));//用户id
		    				 String version = c.getString(c.getColumnIndex("v"));
		    				 String mainVersion = c.getString(c.getColumnIndex("mainVersion"));
		    				 String cname = c.getString(c.getColumnIndex("cname"));//频道名
		    				 String aid = c.getString(c.getColumnIndex("aid"));//频道aid
		    				 String eid = c.getString(c.getColumnIndex("bid"));
		    				 String refer = c.getString(c.getColumnIndex("rt"));
		    				 rule_view = c.getString(c.getColumnIndex("rule_view"));
		    				 param_view = c.getString(c.getColumnIndex("param_view"));
		    				 row = c.getString(c.getColumnIndex("row"));
		    				 rtype = c.getString(c.getColumnIndex("rtype"));
		    				 String etime = c.getString(c.getColumnIndex("etime"));//客户端时间
		    				 rule = c.getString(c.getColumnIndex("rule"));
		    				 attrs = c.getString(c.getColumnIndex("attrs"));
		    				 separator = c.getString(c.getColumnIndex("separator"));
		    				 debug = c.getString(c.getColumnIndex("debug"));
		    				 // Only the empty string is skipped. A null column value passes this
		    				 // test and is stored in the HashMap as a null value.
		    				 if(!"".equals(uid)){
									datamap.put("uid", uid);
								}//用户id
		    				 if(!"".equals(version)){
									datamap.put("v", version);
								}
		    				 if(!"".equals(mainVersion)){
									datamap.put("mainVersion", mainVersion);
								}
		    				 if(!"".equals(cname)){
									datamap.put("cname", cname);
								}//频道名
		    				 if(!"".equals(aid)){
									datamap.put("aid", aid);
								}//频道aid
		    				 if(!"".equals(refer)){
		    					 datamap.put("rt", refer);
		    				 } //事件发生来源
		    				 if(!"".equals(rule_view)){
		    					 datamap.put("rule_view", rule_view);
		    				 } //事件发生来源语义描述
		    				 if(!"".equals(param_view)){
		    					 datamap.put("param_view", param_view);
		    				 } //发生来源作用对象
		    				 if(!"".equals(row)){
		    					 // A null or non-numeric row throws. That row is then skipped and kept.
		    					 datamap.put("row", Integer.parseInt(row));
		    				 } //在列表中的第几条数据
		    				  if(!"".equals(rtype)){
		    					 datamap.put("rtype", rtype);
		    				 } //来源相关类型
		    				  if(!"".equals(rule)){
		    					 datamap.put("rule", rule);
		    				 } //事件产生规则
		    				 // For this event, compared in any case, attrs is parsed as JSON and
		    				 // sent under keywords. Malformed JSON throws, and the catch below
		    				 // skips the row and keeps it in the database.
		    				 if("nofavarticle".equalsIgnoreCase(eventName)){
		    					 if(!"".equals(attrs)){
		    						 JSONObject keywords = JSONObject.parseObject(attrs);
		    						 datamap.put("keywords", keywords);
		    					 }
		    				 }else{
		    					 if(!"".equals(attrs)){
		    						 datamap.put("attrs", attrs);
		    					 }
		    				 }
		    				  if(!"".equals(separator)){
		    					 datamap.put("separator", separator);
		    				 } //属性分隔符
		    				  if(!"".equals(debug)){
		    					 datamap.put("debug", debug);
		    				 } //是否debug模式
		    				 
		    				 SetParamsListSend setParamsSend = new SetParamsListSend();
		    				
		    				 Map<String, Object> map = setParamsSend.Listsetmap(context,eventName,etime,eid,datamap);
		    				 count = count+1;
		    				 String record = JSONObject.toJSONString(map);
		    				 // Records are comma-joined, so two rows give "{...},{...}", ready to
		    				 // be wrapped in brackets.
		    				 if(!"".equals(record)){
		    					 if(!"".equals(params)){
		    						 params = params+","+record;
		    					 }else{
		    						 params = record;
		    					 }
		    				 }
		    				 // Each row is deleted only once the upload has succeeded.
		    				 sentIds.add(Long.parseLong(id));
		    			 }catch(Exception e){
		    				 Log.e(TAG, e.toString());
		    			 }
		    			 }
		    	 }
		        //以驼峰形式的事件名作为键，包装该事件的全部记录
		        if(!"".equals(params)){
		        	// Maps the lower-case enum names to camel-case keys. For example, appinit with
		        	// two records ends up as "appInit":[{...},{...}]. The articleShow branch maps
		        	// the name to itself, and nofavArticle is matched in any case.
		        	if(eventName.equals("appinit")){
		        		eventName = "appInit";
		        	}
		        	if(eventName.equals("appclose")){
		        		eventName = "appClose";
		        	}
		        	if(eventName.equals("columnclick")){
		        		eventName = "columnClick";
		        	}
		        	if(eventName.equals("articleclick")){
		        		eventName = "articleClick";
		        	}
		        	if(eventName.equals("articleShow")){
		        		eventName = "articleShow";
		        	}
		        	if(eventName.equals("articlecomment")){
		        		eventName = "articleComment";
		        	}
		        	if(eventName.equals("articlefavorite")){
		        		eventName = "articleFavorite";
		        	}
		        	if(eventName.equals("articlereturn")){
		        		eventName = "articleReturn";
		        	}
		        	if(eventName.equals("recshow")){
		        		eventName = "recShow";
		        	}
		        	if(eventName.equals("articleshare")){
		        		eventName = "articleShare";
		        	}
		        	if(eventName.equals("articleview")){
		        		eventName = "articleView";
		        	}
		        	if(eventName.equalsIgnoreCase("nofavArticle")){
		        		eventName = "nofavArticle";
		        	}
		        	if(eventName.equals("articlelike")){
		        		eventName = "articleLike";
		        	}
		        	params = "\""+eventName+"\":["+params+"]";
		        }
		        //游标回到第一条之前，供下一个事件类型重新遍历
		        c.moveToPosition(-1);
		        if(!"".equals(params)){
		        	if(!"".equals(params_all)){
		        		params_all = params_all+","+params;
		        	}else{
		        		params_all = params;
		        	}
		        }
		    }
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG,e.getMessage());
		}finally{
			if(c != null){
				c.close();
			}
		}
		// Closed before the network call so the database is not held open during the wait. It is
		// reopened only for the deletes.
		mDbHelper.close();
		Log.i(TAG, "当前事件数量："+count);
		if(count>0){
			String appid = DataAnalySdkInit.appid;
			String t = String.valueOf(System.currentTimeMillis());
			
			List <NameValuePair> params = new ArrayList<NameValuePair>(); 
		    params.add(new BasicNameValuePair("appid", appid));
		    params.add(new BasicNameValuePair("dev", DeviceParam.newInstance(context).devId));
		    params.add(new BasicNameValuePair("t", t));
		    params.add(new BasicNameValuePair("count", String.valueOf(count)));
		    // The braces turn the joined groups into one object keyed by event name, for example
		    // {"appInit":[...],"articleClick":[...]}.
		    params.add(new BasicNameValuePair("data", "{"+params_all+"}"));
		    
		    Log.i(TAG, "请求url："+UrlContents.batchcommit);
			Log.i(TAG, "请求参数:"+params.toString());
			ExecutorService exec = Executors.newSingleThreadExecutor();  
			Future<String> future;
			String res = "";
			// The upload runs on its own thread, so the wait below can be bounded by get's
			// timeout.
			future = exec.submit(new Task(UrlContents.batchcommit, params));  
			try {  
				// If the Task has not finished within 5 seconds, a TimeoutException skips the
				// deletes, and the rows are sent again on a later call.
				res = future.get(5, TimeUnit.SECONDS); 
				mDbHelper.open();
				for (Long id : sentIds) {
					mDbHelper.deleteContact(id);
				}
				mDbHelper.close();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				Log.e(TAG, e1.toString());
			} catch (ExecutionException e1) {
				// A Task that threw lands here; the rows are kept and only the stack trace is
				// printed.
				e1.printStackTrace();
			} catch (TimeoutException e1) {  
				e1.printStackTrace();
				Log.e(TAG, e1.toString());
			}
			Log.i(TAG, "返回结果:"+res);
			// shutdown refuses new tasks but lets a Task still running after a timeout finish.
			exec.shutdown();
		}
	}
}
