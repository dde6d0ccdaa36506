/*
 * Sends HTTP requests through either the platform REST client or a pooled Apache HttpClient, and
 * returns every result as an IRWebResponse. URLs that start with the IR base URL but not its MRB
 * prefix go to invokeMethod, which uses RestClientUtil with a RestAdapter. All other URLs, MRB
 * ones included, become Apache requests run by execute, which retries on I/O errors and turns the
 * reply into an IRWebResponse through convert. Both paths add a JSON Content-Type and a generated
 * X-Request-Id when the caller gave none. The static block builds the MRB prefix and sets up SSL
 * once, at class load, before any request.
 */
package com.huawei.communicate.core;

import com.huawei.bsp.roa.util.clientsdk.RestClientUtil;
import com.huawei.bsp.roa.util.restclient.Restful;
import com.huawei.bsp.roa.util.restclient.RestfulFactory;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.RestAdapter;
import com.huawei.wrap.WrapUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.NoHttpResponseException;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.StatusLine;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.util.URIUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * http客户端工具类
 * 
 */
public class IRWebClient {
    
	private static Logger logger = LoggerFactory.getLogger(IRWebClient.class);
    
	public static final String REST_MRB_V1_PREFIX = "/rest/mrb/v1/";

	private static boolean isSSLInit = false;
	
	/**
	 * Fixed pause in milliseconds between retries in execute, with no backoff.
	 */
	private static int WAIT_TIME = 1000;
	
	/**
	 * Matched exactly against an IllegalStateException message to tell that the HttpClient's
	 * connection pool has been closed.
	 */
	private static final String CONECTION_POLL_SHUT_DOWN = "Connection pool shut down";
	
	/**
	 * IR base URL followed by REST_MRB_V1_PREFIX, fixed when the class loads; isIRMrbURL tests
	 * URLs against this prefix.
	 */
	private static String mrbIRUrl = "";
	
	static{
		if (!isSSLInit) {
			mrbIRUrl = WrapUtil.getIRBaseURL() + REST_MRB_V1_PREFIX;
			IRWebClientFactory.initSSL();
			isSSLInit = true;
		}
	}
	
	private static final String HTTP_SCHEME = "http";
	
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String X_REQUEST_ID = "X-Request-Id";
	
	/**
	 * Sequence counter shared by every thread, appended as the last part of each generated route
	 * ID.
	 */
	private static AtomicInteger sn = new AtomicInteger(1);
	
	/**
	 * Builds "RouteID-<PROCESS_INSTANCE_ID>-<yyMMddHHmmss>-<sequence>". When the environment
	 * variable is unset, StringBuilder appends the text "null" in its place.
	 */
	public static String genDefaultRouteID(){
		// Sets the counter back to 1 once it reaches Integer.MAX_VALUE, so getAndIncrement does
		// not wrap it to a negative value.
		if(sn.get() == Integer.MAX_VALUE){
			sn.set(1);
		}
		// SimpleDateFormat is not thread-safe, so each call creates its own instances instead of
		// sharing static ones.
		SimpleDateFormat dateFormate = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat timeFormate = new SimpleDateFormat("HHmmss");
		Date date = Calendar.getInstance().getTime();
		
		StringBuilder sb = new StringBuilder("RouteID-");
		sb.append(System.getenv("PROCESS_INSTANCE_ID"));
		sb.append("-");
		sb.append(dateFormate.format(date) + timeFormate.format(date));
		sb.append("-");
		sb.append(sn.getAndIncrement());
		
		return sb.toString();
	}

    /**
     * Fills in the default headers, sends the request with RestClientUtil and copies headers, body
     * and status code into a new IRWebResponse. Null parameters throw instead of sending.
     */
    private static IRWebResponse invokeMethod(String url, String method,RestfulParametes parameters)
        throws Exception {
        if (parameters == null) {
            logger.error("IRWebClient: invokeMethod parameters is null");
            throw new Exception("IRWebClient: invokeMethod parameters is null");
        }

        //遗留接口，默认Content-Type为application/json
        if(parameters.getHttpContextHeader(CONTENT_TYPE) == null){
            parameters.putHttpContextHeader(CONTENT_TYPE, "application/json");
        }
        
        //遗留接口，如果heads没有routeID，则自动生成
        if(parameters.getHttpContextHeader(X_REQUEST_ID) == null){
            parameters.putHttpContextHeader(X_REQUEST_ID , genDefaultRouteID());
        }

        RestfulResponse response;
        IRWebResponse irResponse = null;
        
        try{
        	Restful restful = RestfulFactory.getRestInstance();
        	// MRB URLs go to the plain Restful instance with the full URL. Other URLs go through
        	// RestAdapter with the path-only form made by formatUrl.
        	if (isIRMrbURL(url)) {//ir mrb address uses the restful instance directly
        		response = RestClientUtil.invokeMethod(method, url, parameters, restful);
        	} else {//otherwise wrap it with RestAdapter
				String newUrl = formatUrl(url);
        		response = RestClientUtil.invokeMethod(method, newUrl, parameters,
                new RestAdapter(restful));
        	}
        	
        	irResponse = new IRWebResponse();
            irResponse.setHeaders(response.getRespHeaderMap());
            irResponse.setContent(response.getResponseContent());
            irResponse.setStatusLine(response.getStatus());
            
            return irResponse;
        }catch(Exception e){
        	// Both catch blocks log with the method name and rethrow the same object, so callers
        	// see the original failure.
        	logger.error("IRWebClient: invokeMethod {} Exception.", method, e);
        	throw e;
        }catch(Throwable t){
        	logger.error("IRWebClient: invokeMethod {} error.", method, t);
        	throw t;
        }
    
    }
    
    private static String formatUrl(String urlParam) {
		// urls without the http scheme need no formatting
		if(!urlParam.startsWith(HTTP_SCHEME)) {
			return urlParam;
		}
		HttpURI httpUrl = new HttpURI(urlParam);
		String url;
		if (StringUtils.isEmpty(httpUrl.getQuery())) {
			url = httpUrl.getDecodedPath();
		} else {
			url = httpUrl.getDecodedPath() + "?" + httpUrl.getQuery();
		}
		return URIUtil.canonicalPath(url);
	}

	/**
	 * Copies the maps and the body into a RestfulParametes. A null argument leaves that part
	 * unset, and the defaults are added by the overload called below.
	 */
	private static IRWebResponse invokeMethod(String url, String method, Map<String,String> headers, 
    		Map<String,String> paras, String body) throws Exception{
    	RestfulParametes restfulParametes = new RestfulParametes();
    	if(headers != null){
    		restfulParametes.setHeaderMap(headers);
    	}
    	if(paras != null){
    		restfulParametes.setParamMap(paras);
    	}
    	if(body != null){
    		restfulParametes.setRawData(body);
    	}
    	return invokeMethod(url,method, restfulParametes);
    }
	
    /**
     * 通过Http请求进行交互
     * 
     * @param request    请求
     * @param headers    请求头
     * @return           响应
     * @throws Exception         通信异常
     */
    public static IRWebResponse execute(HttpUriRequest request, Map<String,String> headers) throws Exception{
        if (request == null) {
            logger.error("IRWebClient: request is null");
            throw new Exception("IRWebClient: request is null");
        }
        
        // Copies the caller's headers onto the request. A null map is replaced by an empty one, so
        // both default headers below get added.
        if (headers != null) {
            for (Map.Entry<String,String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        } else {
            headers = new HashMap<>(0);
        }
        
        //遗留接口，默认Content-Type为application/json
    	if(!headers.containsKey(CONTENT_TYPE)){
    		request.addHeader(CONTENT_TYPE, "application/json");
    	}
    	
    	//遗留接口，如果heads没有routeID，则自动生成
    	if(!headers.containsKey(X_REQUEST_ID)){
    	    request.addHeader(X_REQUEST_ID , genDefaultRouteID());
    	}
        
        // 无响应时最多重试5次，其他IO异常最多重试3次
        boolean retry = false;
        // Counts failed attempts across all exception kinds. A NoHttpResponseException retries
        // while the count before its increment is under 5, which gives up to 5 retries; other IO
        // or IllegalState errors stop after 3. Example: the fourth I/O failure sees count 3, 3 < 3
        // is false, and the loop ends.
        int retryCount = 0;
        do{
            // The client is fetched again on every attempt, so a retry after a factory shutdown
            // asks the factory afresh.
            CloseableHttpClient httpClient = IRWebClientFactory.getHttpClient();
            // Cleared on each pass so that only an exception that grants a retry keeps the loop
            // going.
            retry = false;
            if (null == httpClient) {
                return null;
            }
            // ClientProtocolException is a subclass of IOException, so its catch must come before
            // the IOException one, or protocol errors would be retried.
            try {
                ClassicHttpResponse response = httpClient.execute(request);
                // Any HTTP status, error codes included, counts as success here and is never
                // retried.
                return convert(response);
                
            } catch (ClientProtocolException e) {
                // 协议错误，不重试
                logger.error("{} ClientProtocolException {}", request.getMethod(), e.getMessage());
                
            } catch (IOException | IllegalStateException e) {
                
                if (e instanceof NoHttpResponseException) {
                    retry = retryCount++ < 5;
                } else {
                    retry = retryCount++ < 3;
                }
                
                //如果使用的httpclient关闭，则进行重试的时候会是这个异常，就立刻关闭httpClient重建连接池
                if(e instanceof IllegalStateException) {
                	// Only this exact message shuts the factory down. Other IllegalStateExceptions
                	// are just retried under the limit of 3.
                	if(CONECTION_POLL_SHUT_DOWN.equals(e.getMessage())) {
                		IRWebClientFactory.shutdown();
                		logger.error("{} IllegalStateException {}, IRWebClientFactory shutdown", request.getMethod(), e.getMessage());
                	}
                }
                
                if (retry) {
                    // 网络异常，每次sleep WAIT_TIME后重试
                    logger.error("{} IOException {}, retry times = {}",request.getMethod(), e.getMessage(),retryCount);
                    // An interruption while sleeping throws InterruptedException out to the
                    // caller, ending the retries.
                    Thread.sleep(WAIT_TIME);
                    //继续执行循环，进行重试
                }else{
                    //重试次数用完仍然异常，记录日志后返回null
                    logger.error("{} IOException {}", request.getMethod(), e.getMessage());
                }
                
            }catch (Exception e) {
                // Any other exception is logged and rethrown at once, with no retry.
                logger.error("{} Exception {}", request.getMethod(), e.getMessage());
                throw e;
            }
        }while(retry);
        
        // Reached after a protocol error or after the retries run out, so callers must handle a
        // null response.
        return null;
    }    
    
    /**
     * POST请求数据
     * 
     * @param url        请求地址
     * @param headers    请求头
     * @param entity     请求体
     * @return           响应
     */
    public static IRWebResponse post(String url, Map<String,String> headers, HttpEntity entity) throws Exception {
        // new URI throws URISyntaxException on a malformed URL before any request is built.
        HttpPost request = new HttpPost(new URI(url));
        request.setEntity(entity);
        return execute(request, headers);
    }
    
    public static IRWebResponse post(String url, Map<String,String> headers, String body) throws Exception{
    	// Plain IR URLs take the REST-client path with the body as raw data. Others get a UTF-8
    	// StringEntity, which is empty when the body is null or "".
    	if (isIRURL(url) && !isIRMrbURL(url)) {
    		return invokeMethod(url, "post", headers, null, body);
    	} else {
    		HttpEntity entity = null;
            if(body != null && body.length()>0){
                entity = new StringEntity(body, Charset.forName("UTF-8"));
            }else {
                entity = new StringEntity("", Charset.forName("UTF-8"));
            }
            return post(url, headers, entity);
    	}
    }
    
    public static IRWebResponse post(String url, Map<String,String> headers, List<NameValuePair> paras) throws Exception{
    	// On the REST path the pairs become a map, so repeated names keep only the last value. The
    	// form entity in the other branch keeps every pair.
    	if (isIRURL(url) && !isIRMrbURL(url)) {
    		Map<String, String> paramMap = null;
    		if(paras != null){
    			paramMap = new HashMap<String, String>(paras.size());
    			for(NameValuePair para : paras){
    				paramMap.put(para.getName(), para.getValue());
    			}
    		}
    		return invokeMethod(url, "post", headers, paramMap, null);
    	}else {
    		HttpEntity entity = null;
            if(paras != null){
                entity = new UrlEncodedFormEntity(paras, Charset.forName("UTF-8"));
            }else {
                entity = new StringEntity("", Charset.forName("UTF-8"));
            }
            return post(url, headers, entity);	
    	}
    }
    
    /**
     * PUT更新数据
     * 
     * @param url        请求地址
     * @param headers    请求头
     * @param entity     请求体
     * @return           响应
     */
    public static IRWebResponse put(String url, Map<String,String> headers, HttpEntity entity) throws Exception {
        HttpPut request = new HttpPut(new URI(url));
        request.setEntity(entity);
        return execute(request, headers);
    }
    
    public static IRWebResponse put(String url, Map<String,String> headers, List<NameValuePair> paras) throws Exception{
    	// Routes requests the same way as the post overloads, including the last-value-wins map
    	// for repeated parameter names.
    	if (isIRURL(url) && !isIRMrbURL(url)) {
    		Map<String, String> paramMap = null;
    		if(paras != null){
    			paramMap = new HashMap<String, String>(paras.size());
    			for(NameValuePair para : paras){
    				paramMap.put(para.getName(), para.getValue());
    			}
    		}
    		return invokeMethod(url, "put", headers, paramMap, null);
    	}else {
    		HttpEntity entity = null;
            if(paras != null){
                entity = new UrlEncodedFormEntity(paras, Charset.forName("UTF-8"));
            }else {
                entity = new StringEntity("", Charset.forName("UTF-8"));
            }
            return put(url, headers, entity);	
    	}
    }
    
    public static IRWebResponse put(String url, Map<String,String> headers, String body) throws Exception{
    	// A null or empty body becomes an empty UTF-8 entity on the Apache path.
    	if (isIRURL(url) && !isIRMrbURL(url)) {
    		return invokeMethod(url, "put", headers, null, body);
    	}else {
    		HttpEntity entity = null;
            if(body != null && body.length()>0){
                entity = new StringEntity(body, Charset.forName("UTF-8"));
            }else {
                entity = new StringEntity("", Charset.forName("UTF-8"));
            }
            return put(url, headers, entity);
    	}
    }
    
    /**
     * GET查询数据
     * 
     * @param url        请求地址
     * @param headers    请求头
     * @return           响应
     */
    public static IRWebResponse get(String url, Map<String,String> headers) throws Exception {
    	// Plain IR URLs go through the REST client with neither parameters nor body. Everything
    	// else becomes an HttpGet run by execute with its retry rules.
    	if (isIRURL(url) && !isIRMrbURL(url)) {
    		return invokeMethod(url, "get", headers, null, null);
    	}else {
    		HttpGet request = new HttpGet(new URI(url));
    		return execute(request, headers);
    	}
    }
    
    /**
     * Delete删除数据
     * 
     * @param url        请求地址
     * @param headers    请求头
     * @return           响应
     */
    public static IRWebResponse delete(String url, Map<String,String> headers) throws Exception {
    	// Routes requests the same way as get; only the HTTP method differs.
    	if (isIRURL(url) && !isIRMrbURL(url)) {
    		return invokeMethod(url, "delete", headers, null, null);
    	}else {
    		HttpDelete request = new HttpDelete(new URI(url));
    		return execute(request, headers);
    	}
    }
    
    /**
     * 转换返回结果
     * @param mResponse            http响应对象
     * @return IRWebResponse   IR响应对象
     */
    public static IRWebResponse convert(ClassicHttpResponse mResponse) {
        // Returns null for a null response and otherwise always gives an IRWebResponse, even when
        // reading the body fails.
        if (mResponse == null) {
            return null;
        }
        
        IRWebResponse xResponse = new IRWebResponse();
        
        Header[] headers = mResponse.getHeaders();
        if (headers != null) {
            
            // Repeated header names keep only the last value, because each put overwrites the one
            // before.
            Map<String,String> mapHeaders = new HashMap<>(headers.length);
            for (Header h : headers) {
                mapHeaders.put(h.getName(), h.getValue());
            }
            xResponse.setHeaders(mapHeaders);
        }
        
        BufferedReader bReader = null;
        
        try {
            if (mResponse.getEntity() == null) {
                xResponse.setContent("");
            } else {
                bReader = new BufferedReader(new InputStreamReader(
                    mResponse.getEntity().getContent(), Charset.forName("UTF8")));
                
                StringBuffer sb = new StringBuffer();
                String line = "";
                // Lines are joined with the platform line separator, so the server's line endings
                // are replaced and a final newline is dropped.
                String NL = System.getProperty("line.separator");
                
                int index = 0;
                line = bReader.readLine();
                while (line != null) {
                    if (index > 0) {
                        sb.append(NL);
                    }
                    sb.append(line);
                    index++;
                    line = bReader.readLine();
                }
                xResponse.setContent(sb.toString());
            }
        } catch (Exception e) {
            // A read failure is logged and leaves the content unset. The status code is still
            // filled in below.
            logger.error(e.getMessage(), e);
        } finally {
            try {
                
                if (bReader != null) {
                    // Closing the reader also closes the entity stream it wraps. The explicit
                    // close below covers the case where the reader was never made.
                    bReader.close();
                }
                if (mResponse.getEntity() != null) {
                	mResponse.getEntity().getContent().close();
                }
                
            } catch (Exception e) {
                logger.error("close response exception {}", e);
            }
        }
        // The status code is taken from the response itself and does not depend on whether the
        // body was read.
        xResponse.setStatusLine(new StatusLine(mResponse).getStatusCode());
        return xResponse;
    }
    
    private static boolean isIRMrbURL(String url) {
    	if(url == null){
    		return false;
    	}
    	// A prefix match, true only when the URL starts with the prefix fixed at class load.
    	if (url.indexOf(mrbIRUrl) == 0) {
    		return true;
    	}else {
    		return false;
    	}
    }
    
    private static boolean isIRURL(String url) {
    	if(url == null){
    		return false;
    	}
    	// Reads the IR base URL again on each call, unlike mrbIRUrl, which was fixed once in the
    	// static block.
    	if (url.indexOf(WrapUtil.getIRBaseURL()) == 0) {
    		return true;
    	}else {
    		return false;
    	}
    }
    
}
